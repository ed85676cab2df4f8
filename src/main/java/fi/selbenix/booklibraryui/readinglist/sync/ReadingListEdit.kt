/*
 * One reading list change: a content guid set to active or removed.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import java.util.Date

/**
 * changedAt defaults to the time the edit is constructed.
 */
data class ReadingListEdit(
    @SerializedName("contentGuid")
    val contentGuid: Guid,
    @SerializedName("newState")
    val newState: NewState,
    @SerializedName("changedAt")
    val changedAt: Date = Date(),
) {
    enum class NewState {
        ACTIVE,
        REMOVED,
    }
}
