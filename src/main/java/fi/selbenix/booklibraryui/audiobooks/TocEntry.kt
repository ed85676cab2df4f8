/*
 * Describes one table-of-contents entry. Its fields are written to a parcel in a fixed order, and
 * createFromParcel reads them back in that same order.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.Guid

data class TocEntry(
    val duration: Int,
    val title: String?,
    val artist: String?,
    val index: Int,
    val guid: Guid,
    val isAvailableOffline: Boolean,
) : Parcelable {

    fun isSameEntry(other: TocEntry?): Boolean {
        // Compares only guid, duration and index. Title, artist and offline availability are
        // ignored, and null never matches.
        return other != null && guid == other.guid && duration == other.duration && index == other.index
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(duration)
        parcel.writeString(title)
        parcel.writeString(artist)
        parcel.writeInt(index)
        parcel.writeParcelable(guid, flags)
        // The flag is stored as 1 or 0 and read back as true for any non-zero value.
        parcel.writeInt(if (isAvailableOffline) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TocEntry> = object : Parcelable.Creator<TocEntry> {
            override fun createFromParcel(parcel: Parcel): TocEntry = TocEntry(
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readParcelable<Guid>(TocEntry::class.java.classLoader)!!,
                parcel.readInt() != 0,
            )

            override fun newArray(size: Int): Array<TocEntry?> {
                return arrayOfNulls(size)
            }
        }
    }
}
