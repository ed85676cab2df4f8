package fi.selbenix.editions.internal.entitlements

import org.json.JSONObject

/**
 * Where and how to download one issue: `{"archive_url", "metadata_url", "archive_version",
 * "metadata_version", "variant", "iv", "key", "data_iv"}`. key is the issue key (hex), encrypted
 * with the app key and iv when iv is given; data_iv is the IV of the data itself.
 */
class DistDownloadInfo(
    val archiveUrl: String,
    val metadataUrl: String,
    val archiveVersion: Int,
    val metadataVersion: Int,
    val variantName: String?,
    val iv: String?,
    val decryptKey: String?,
    val dataIv: String?,
) {
    override fun toString(): String = "DistDownloadInfo($archiveUrl, $metadataUrl, $variantName)"

    companion object {
        fun fromJson(json: JSONObject): DistDownloadInfo? {
            val archiveUrl = json.optString("archive_url")
            val metadataUrl = json.optString("metadata_url")
            if (archiveUrl.isEmpty() || metadataUrl.isEmpty()) return null
            fun opt(name: String) = if (json.isNull(name)) null else json.optString(name).ifEmpty { null }
            return DistDownloadInfo(
                archiveUrl,
                metadataUrl,
                json.optInt("archive_version"),
                json.optInt("metadata_version"),
                opt("variant"),
                opt("iv"),
                opt("key"),
                opt("data_iv"),
            )
        }
    }
}
