/*
 * Gson model of a JSON reply whose "url" field holds one URL.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.gson.annotations.SerializedName
import java.net.URL

internal data class ProtectedUrlResponse(
    @SerializedName("url")
    val url: URL,
)
