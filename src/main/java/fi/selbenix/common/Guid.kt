/*
 * Wraps an identifier string that newGuid lowercases and NFKD-normalizes, so equality and hashing
 * compare normalized text and "ABC" equals "abc". The value travels through a Parcel as that
 * single string.
 */
package fi.selbenix.common

import android.os.Parcel
import android.os.Parcelable
import java.text.Normalizer
import java.util.UUID

/**
 * A GUID used for identifying entities.
 */
class Guid private constructor(private val string: String) : Parcelable {

    override fun toString(): String {
        return string
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Guid) {
            return false
        }
        return string == other.string
    }

    override fun hashCode(): Int {
        return string.hashCode()
    }

    /**
     * UUID.fromString throws for text not in UUID form; the call goes through tryCatch and the
     * property is nullable.
     */
    val uuid: UUID? get() {
        return tryCatch<UUID> { UUID.fromString(string) }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(string)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Guid> = object : Parcelable.Creator<Guid> {
            override fun createFromParcel(source: Parcel): Guid {
                // Relies on writeToParcel having written a non-null string; a null read throws.
                return Guid(source.readString()!!)
            }

            override fun newArray(size: Int): Array<Guid?> {
                return kotlin.arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun newGuid(string: String): Guid? {
            if (!isValidGuidString(string)) {
                return null
            }
            return Guid(normalizedString(string))
        }

        /**
         * Accepts lengths 1 to 999; for the empty string or anything of 1000 characters or more,
         * newGuid returns null.
         */
        private fun isValidGuidString(string: String?): Boolean {
            return string != null && string.length > 0 && string.length < 1000
        }

        private fun normalizedString(string: String): String {
            return Normalizer.normalize(string.lowercase(), Normalizer.Form.NFKD)
        }
    }
}
