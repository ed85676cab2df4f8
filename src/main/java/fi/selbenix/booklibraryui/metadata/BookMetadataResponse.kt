/*
 * Wraps one BookMetadata under the metadata key; the value is null when the key is missing.
 */
package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName

data class BookMetadataResponse(
    @SerializedName("metadata")
    val metadata: BookMetadata?,
)
