package fi.selbenix.booklibraryui.audiobooks

/**
 * The entry of newToc that stands for current, found by guid (the same index first). With no
 * current entry, the first entry of the new toc; null when the entry is no longer in it.
 */
internal fun findOldEntryFromUpdatedToc(oldToc: Toc?, newToc: Toc, current: TocEntry?): TocEntry? {
    if (current == null) {
        return newToc.entries.firstOrNull()
    }
    return newToc.entries.getOrNull(current.index)?.takeIf { it.guid == current.guid }
        ?: newToc.entries.firstOrNull { it.guid == current.guid }
}
