package fi.selbenix.editions.internal.model

import android.content.SharedPreferences

/**
 * ETags of the issues feed: one for the whole (merged) feed and one per organization feed.
 */
class IssuesEtagStore(private val preferences: SharedPreferences) {
    var etag: String?
        get() = preferences.getString(KEY, null)
        set(value) = preferences.edit().putString(KEY, value).apply()

    fun etagForFeedId(feedId: String): String? = preferences.getString("$KEY.$feedId", null)

    fun saveEtagForFeedId(feedId: String, etag: String?) {
        preferences.edit().putString("$KEY.$feedId", etag).apply()
    }

    private companion object {
        const val KEY = "editions.issuesEtag"
    }
}
