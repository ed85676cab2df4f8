package fi.selbenix.editions.internal.provider

import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * A stable, file-name-safe id for a feed URL (hex of its SHA-256).
 */
fun urlToId(url: String): String =
    MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * Applies the diff to the catalog JSON: removed guids go, added issues replace those with the same
 * guid or are appended, and the catalog takes the diff's hash. Fails when the catalog does not
 * parse.
 */
fun applyDiffToCatalog(catalogJson: String, download: URLDownload, diff: CatalogDiff): Single<String> =
    Single.fromCallable {
        val catalog = JSONObject(catalogJson)
        val issues = catalog.getJSONArray("issues")
        val byGuid = LinkedHashMap<String, JSONObject>()
        for (i in 0 until issues.length()) {
            val issue = issues.getJSONObject(i)
            byGuid[issue.optString("guid").lowercase()] = issue
        }
        diff.removed.forEach { byGuid.remove(it.lowercase()) }
        for (i in 0 until diff.added.length()) {
            val issue = diff.added.getJSONObject(i)
            byGuid[issue.optString("guid").lowercase()] = issue
        }
        catalog.put("issues", JSONArray(byGuid.values))
        catalog.put("issues_hash", diff.issuesHash)
        catalog.toString()
    }.onErrorResumeNext { e: Throwable ->
        Single.error(Exception("Unable to apply diff from ${download.url}", e))
    }
