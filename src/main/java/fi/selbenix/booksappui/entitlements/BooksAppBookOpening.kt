/*
 * Decides whether a book may open by taking the policy the library proposes and handing a final
 * policy to the callback. Policies other than DENY pass through unchanged. Denials for missing
 * access or entitlements show a matching alert and pass through. A network-error denial is
 * reconsidered: the user information is fetched asynchronously, and the open is allowed only if
 * its token data has an offline grace period end date still in the future. When that end date has
 * passed, an alert is shown and the denial stands.
 */
package fi.selbenix.booksappui.entitlements

import android.content.Context
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.library.Book
import fi.selbenix.booksappui.AlertBroadcaster
import fi.selbenix.booksappui.BooksAppProvider
import fi.selbenix.common.Log
import java.util.Date

class BooksAppBookOpening(private val context: Context) :
    BookOpening {

    /**
     * Shared user-information source from BooksAppProvider, read only when a denial was caused by
     * a network error.
     */
    private val alpoUserInformation = BooksAppProvider.alpoUserInformation

    override fun onWillOpenBook(
        book: Book,
        currentPolicy: BookOpeningPolicy,
        callback: (BookOpeningPolicy) -> Unit
    ) {
        if (currentPolicy == BookOpeningPolicy.DENY) {
            // The denial reason is only inspected for DENY, so other policies never reach this
            // branch.
            when (currentPolicy.denialReason) {

                BookOpeningPolicy.DenialReason.NO_ACCESS -> {
                    AlertBroadcaster.noAccessErrorAlert(context)
                    callback(currentPolicy)
                }

                BookOpeningPolicy.DenialReason.NO_ENTITLEMENTS -> {
                    AlertBroadcaster.bookOpeningEntitlementsErrorAlert(context)
                    callback(currentPolicy)
                }

                BookOpeningPolicy.DenialReason.NETWORK_ERROR -> {

                    // The lookup is asynchronous, so the callback for this case runs from inside
                    // the lookup's completion rather than before onWillOpenBook returns.
                    alpoUserInformation.get { alpoUserInformationOptional ->

                        // Without a grace period end date the denial stands.
                        val offlineGracePeriodEndDate =
                            alpoUserInformationOptional.value?.tokenData?.offlineGracePeriodEndDate

                        if (offlineGracePeriodEndDate != null) {
                            val updatedBookOpeningPolicy = verifyOfflineGracePeriod(
                                offlineGracePeriodEndDate = offlineGracePeriodEndDate,
                                currentPolicy = currentPolicy
                            )
                            callback(updatedBookOpeningPolicy)
                        } else {
                            callback(currentPolicy)
                        }
                    }
                }

                else -> {
                    // Any other denial reason is passed through without an alert.
                    callback(currentPolicy)
                }
            }
        } else {
            // Keep the current policy for all other open requests.
            callback(currentPolicy)
        }
    }

    override fun onDidOpenBook(book: Book, mediaType: BookType) {
        // no-op
    }

    /**
     * Compares the device clock with the end date; before() is strict, so a time equal to the end
     * date is already outside the period. For example, an end date of 12:00 and a clock at 11:59
     * gives ALLOW, while 12:00 keeps the denial and shows the alert.
     */
    private fun verifyOfflineGracePeriod(offlineGracePeriodEndDate: Date, currentPolicy: BookOpeningPolicy): BookOpeningPolicy {
        val now = Date()
        return if (now.before(offlineGracePeriodEndDate)) {
            Log.debug { "Within offline grace period, allowing open. (current: $now, offline grace period end date: $offlineGracePeriodEndDate" }
            BookOpeningPolicy.ALLOW
        } else {
            Log.debug { "Not within offline grace period, denying open. (current: $now, offline grace period end date: $offlineGracePeriodEndDate" }
            AlertBroadcaster.offlineGracePeriodErrorAlert(context)
            currentPolicy
        }
    }
}
