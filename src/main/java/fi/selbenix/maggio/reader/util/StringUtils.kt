package fi.selbenix.maggio.reader.util

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object StringUtils {
    const val AES_NO_PADDING = "AES/CBC/NoPadding"

    /**
     * Decrypts [data] with AES/CBC/NoPadding; [key] and [iv] are hex strings, so [data] must be a
     * whole number of 16-byte blocks.
     */
    @JvmStatic
    fun decryptBytes(data: ByteArray, key: String, iv: String): ByteArray {
        val cipher = Cipher.getInstance(AES_NO_PADDING)
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(hexStringToByteArray(key), "AES"),
            IvParameterSpec(hexStringToByteArray(iv))
        )
        return cipher.doFinal(data)
    }

    /**
     * "0a1B" gives [0x0a, 0x1b]. Either case is read; a string of odd length or with other
     * characters throws IllegalArgumentException.
     */
    @JvmStatic
    fun hexStringToByteArray(s: String): ByteArray {
        require(s.length % 2 == 0) { "hex string of odd length" }
        return ByteArray(s.length / 2) { i ->
            val hi = Character.digit(s[2 * i], 16)
            val lo = Character.digit(s[2 * i + 1], 16)
            require(hi >= 0 && lo >= 0) { "not a hex string" }
            ((hi shl 4) or lo).toByte()
        }
    }

    /** Lower-case hex, two digits a byte. */
    @JvmStatic
    fun byteArrayToHexString(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            sb.append(Character.forDigit((b.toInt() shr 4) and 0xf, 16))
            sb.append(Character.forDigit(b.toInt() and 0xf, 16))
        }
        return sb.toString()
    }
}
