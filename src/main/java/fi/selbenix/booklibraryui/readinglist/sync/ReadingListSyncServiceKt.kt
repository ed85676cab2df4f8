@file:JvmName("ReadingListSyncServiceKt")

package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.booklibraryui.model.ReadingList

// Applies pending edits on top of the server items; results are unique per guid and sorted by guid
fun mergeReadingListEdits(edits: List<IdentifiedReadingListEdit>?, readingList: ReadingList?): List<ReadingListItem> {
    val addedGuids = edits?.filter { edit ->
        edit.edit.newState == ReadingListEdit.NewState.ACTIVE
    }?.map { edit ->
        ReadingListItem(edit.edit.contentGuid, edit.edit.changedAt)
    } ?: emptyList()

    val removedGuids = edits?.filter { edit ->
        edit.edit.newState == ReadingListEdit.NewState.REMOVED
    }?.map { edit ->
        edit.edit.contentGuid
    } ?: emptyList()

    // Without a server list only the pending edits are applied.
    val serverGuids = readingList?.items
        ?: emptyList()

    // Removals also drop added guids, and distinctBy keeps the server item. Example: server [b],
    // add a and b, remove c gives [a, b], with b taken from the server.
    return serverGuids.plus(addedGuids).filter { guid ->
        !removedGuids.contains(guid.guid)
    }.distinctBy { it.guid }.sortedBy { it.guid.toString() }
}
