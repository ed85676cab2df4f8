/*
 * Holds an ordered list of table-of-contents entries. It parcels the list as a count followed by
 * each entry, and the creator reads them back in the same order.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcel
import android.os.Parcelable

data class Toc(val entries: List<TocEntry>) : Parcelable {
    fun nextTocEntry(tocEntry: TocEntry): TocEntry? {
        // Uses the entry's index field as a list position. It gives null after the last entry, and
        // it depends on index matching the entry's place in entries.
        return entries.getOrNull(tocEntry.index + 1)
    }

    fun indexOf(tocEntry: TocEntry?): Int {
        // Gives -1 for a null argument or when no entry matches by isSameEntry.
        return entries.indexOfFirst { otherTocEntry -> otherTocEntry.isSameEntry(tocEntry) }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(entries.size)
        for (entry in entries) {
            entry.writeToParcel(parcel, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Toc> = object : Parcelable.Creator<Toc> {
            override fun createFromParcel(parcel: Parcel): Toc {
                val entriesSize = parcel.readInt()
                val entries = ArrayList<TocEntry>(entriesSize)
                // For example, a count of 3 reads three entries, each by calling TocEntry.CREATOR
                // on the same parcel.
                repeat(entriesSize) {
                    entries.add(TocEntry.CREATOR.createFromParcel(parcel))
                }
                return Toc(entries)
            }

            override fun newArray(size: Int): Array<Toc?> {
                return arrayOfNulls(size)
            }
        }
    }
}
