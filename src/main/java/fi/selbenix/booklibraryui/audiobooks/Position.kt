/*
 * Parcelable playback spot: file index, offset within that file, and overall progress.
 * writeToParcel and createFromParcel must keep the same field order (int, long, double).
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcel
import android.os.Parcelable

data class Position(val fileIndex: Int, val positionInFile: Long, val progress: Double) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(fileIndex)
            writeLong(positionInFile)
            writeDouble(progress)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Position> = object : Parcelable.Creator<Position> {
            override fun createFromParcel(parcel: Parcel) = Position(parcel.readInt(), parcel.readLong(), parcel.readDouble())
            override fun newArray(size: Int) = arrayOfNulls<Position>(size)
        }
        /**
         * A shared starting point: first file, zero offset, zero progress.
         */
        val beginning = Position(0, 0, 0.0)
    }
}
