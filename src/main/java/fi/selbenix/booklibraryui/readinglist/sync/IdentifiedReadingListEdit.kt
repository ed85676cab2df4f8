package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * An edit waiting to be sent, told apart from equal edits by its id.
 */
data class IdentifiedReadingListEdit(
    @SerializedName("edit")
    val edit: ReadingListEdit,
    @SerializedName("id")
    val id: String = UUID.randomUUID().toString(),
)

data class IdentifiedReadingListEdits(
    @SerializedName("edits")
    val edits: List<IdentifiedReadingListEdit>,
)
