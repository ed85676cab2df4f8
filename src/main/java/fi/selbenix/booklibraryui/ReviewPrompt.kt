/*
 * Decides whether now is a good time to show a review prompt, from a stored last-prompt date, the
 * user's read-books list and thresholds in reviewPromptConfig. The preference date is checked
 * synchronously first, and only if it allows a prompt is the read-books store awaited. A true
 * result also stores today as the last prompt date, so each true answer counts as a prompt shown.
 */
package fi.selbenix.booklibraryui

import android.content.SharedPreferences
import fi.selbenix.ads.NormalClock
import fi.selbenix.ads.interfaces.Clock
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Optional
import fi.selbenix.common.getDate
import fi.selbenix.common.putDate
import fi.selbenix.common.promise.ProviderSingleWrapper
import io.reactivex.Single
import java.util.Calendar
import java.util.concurrent.TimeUnit

class ReviewPrompt(
    var reviewPromptConfig: BookLibraryAppconfig.ReviewPrompt,
    private val preferences: SharedPreferences,
    private val clock: Clock = NormalClock()
) {
    private val readBooksListStore: ProviderSingleWrapper<Optional<ReadBooksListStore>> =
        Provider.readBooksListStore

    fun opportuneMomentForReviewPrompt(): Single<Boolean> {
        val minimumDaysBetweenPrompts = reviewPromptConfig.minimumDaysBetweenPrompts
        val lastReviewDate = preferences.getDate(PREFERENCE_LAST_PROMPT_DATE)
        val today = clock.currentDate
        // With minimumDaysBetweenPrompts 30, the cutoff is today minus 30 days; a prompt stored 20
        // days ago lies after it and blocks, one 31 days ago allows.
        if (lastReviewDate != null) {
            val promptAllowedDate = Calendar.getInstance().also {
                it.time = today
                it.add(Calendar.DAY_OF_YEAR, -minimumDaysBetweenPrompts)
            }.let { it.time }
            if (lastReviewDate > promptAllowedDate) {
                return Single.just(false)
            }
        }

        return readBooksListStore.single.map { store ->
            val readBooks = store?.value?.serverReadBooksList?.items ?: emptyList()
            if (readBooks.size < reviewPromptConfig.minimumBooksRead) {
                return@map false
            }

            // With no read books (a minimum of 0), the user counts no days yet.
            val firstReadBookDate = readBooks.minOfOrNull { it.addDate } ?: today
            // Whole days are counted by truncation, so 47 hours since the first added book counts
            // as 1 day.
            val passedDays = TimeUnit.DAYS.convert(
                today.time - firstReadBookDate.time,
                TimeUnit.MILLISECONDS
            )
            if (passedDays < reviewPromptConfig.minimumDaysAsUser) {
                return@map false
            }

            preferences.edit().putDate(PREFERENCE_LAST_PROMPT_DATE, today).apply()
            return@map true
        }
    }

    companion object {
        private const val PREFERENCE_LAST_PROMPT_DATE = "lastpromptdate"
    }
}
