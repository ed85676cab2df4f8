/*
 * Carries a book's title, author and music flag across a Parcel; createFromParcel must read the
 * fields in the order writeToParcel writes them.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcel
import android.os.Parcelable

data class AudiobookInfo(
    val title: String,
    val author: String,
    val isMusic: Boolean,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(author)
        // The flag goes as an Int; any non-zero value reads back as true.
        dest.writeInt(if (isMusic) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudiobookInfo> = object : Parcelable.Creator<AudiobookInfo> {
            override fun createFromParcel(source: Parcel) =
                AudiobookInfo(source.readString()!!, source.readString()!!, source.readInt() != 0)

            override fun newArray(size: Int): Array<AudiobookInfo?> = arrayOfNulls(size)
        }
    }
}
