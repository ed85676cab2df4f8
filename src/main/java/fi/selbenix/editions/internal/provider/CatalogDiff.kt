package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * A change to one feed since the catalog with a known hash:
 * `{"issues_hash": new hash, "added": [issue objects, new or changed], "removed": [guids]}`.
 */
class CatalogDiff(
    val issuesHash: String,
    val added: JSONArray,
    val removed: List<String>,
) {
    companion object {
        fun fromData(data: String?): CatalogDiff? {
            if (data.isNullOrEmpty()) return null
            return try {
                val json = JSONObject(data)
                val hash = json.optString("issues_hash")
                if (hash.isEmpty()) return null
                val removed = json.optJSONArray("removed") ?: JSONArray()
                CatalogDiff(hash, json.optJSONArray("added") ?: JSONArray(), (0 until removed.length()).map { removed.getString(it) })
            } catch (e: Exception) {
                Log.warn(e)
                null
            }
        }
    }
}
