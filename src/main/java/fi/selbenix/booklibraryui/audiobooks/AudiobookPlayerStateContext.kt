/*
 * Explains in the playback state's extras why a state was published around a track change or book
 * end, and travels inside a Bundle as a Parcelable. Each value is written as its name and read
 * back with valueOf, so renaming a constant breaks reading parcels written under the old name.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcel
import android.os.Parcelable

enum class AudiobookPlayerStateContext: Parcelable {
    TRACK_WILL_CHANGE,
    TRACK_DID_CHANGE,
    BOOK_WILL_COMPLETE,
    BOOK_DID_COMPLETE;

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<AudiobookPlayerStateContext> = object : Parcelable.Creator<AudiobookPlayerStateContext> {
            override fun createFromParcel(source: Parcel) = AudiobookPlayerStateContext.valueOf(source.readString()!!)
            override fun newArray(size: Int): Array<AudiobookPlayerStateContext?> = arrayOfNulls(size)
        }
    }
}
