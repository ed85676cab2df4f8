/*
 * Groups a list of audio tracks with their total duration, as Gson parses them; both may be null.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName

data class AudioItems(
    @SerializedName("items")
    val items: List<AudioItem>?,
    /** Total length in seconds. */
    @SerializedName("duration")
    val duration: Int?,
)
