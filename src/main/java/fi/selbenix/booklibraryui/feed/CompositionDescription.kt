/*
 * Names a composition and lists its members, as the feed's compositions array gives them.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName

data class CompositionDescription(
    @SerializedName("name")
    val name: String,
    @SerializedName("members")
    val members: List<CompositionMember>,
)
