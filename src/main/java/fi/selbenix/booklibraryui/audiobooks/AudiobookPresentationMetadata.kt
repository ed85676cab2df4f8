/*
 * Carries a book's guid, cover file and URL, and info through Bundles between controllers and the
 * player service.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcel
import android.os.Parcelable
import java.io.File
import java.net.URL

data class AudiobookPresentationMetadata(
        internal val guidString: String,
        internal val coverImageFile: File,
        internal val coverImageUrl: URL?,
        internal val info: AudiobookInfo
): Parcelable {
    /**
     * The write order must match the read order in createFromParcel; the info part is written and
     * read by AudiobookInfo's own parcel methods.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(guidString)
        dest.writeSerializable(coverImageFile)
        dest.writeSerializable(coverImageUrl)
        info.writeToParcel(dest, flags)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudiobookPresentationMetadata> = object : Parcelable.Creator<AudiobookPresentationMetadata> {
            override fun createFromParcel(source: Parcel) = AudiobookPresentationMetadata(
                    source.readString()!!,
                    source.readSerializable() as File,
                    source.readSerializable() as URL?,
                    AudiobookInfo.CREATOR.createFromParcel(source)
            )

            override fun newArray(size: Int): Array<AudiobookPresentationMetadata?> = arrayOfNulls(size)
        }
    }

}
