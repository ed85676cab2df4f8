package fi.selbenix.editions.internal.model

import android.content.SharedPreferences

/**
 * The "issues_hash" of each organization feed, which the diff requests name.
 */
class IssuesHashStore(private val preferences: SharedPreferences) {
    fun issuesHashForFeedId(feedId: String): String? = preferences.getString("$KEY.$feedId", null)

    fun saveIssuesHashForFeedId(feedId: String, hash: String?) {
        preferences.edit().putString("$KEY.$feedId", hash).apply()
    }

    private companion object {
        const val KEY = "editions.issuesHash"
    }
}
