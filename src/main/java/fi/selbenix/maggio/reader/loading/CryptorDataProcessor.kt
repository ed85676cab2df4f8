package fi.selbenix.maggio.reader.loading

import fi.selbenix.maggio.reader.util.StringUtils
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts a file while it is read. Key and IV are hex strings; a new cipher is set up for every
 * file, so one processor can be used for several files.
 */
class CryptorDataProcessor private constructor(
    private val transformation: String,
    private val key: ByteArray,
    private val iv: ByteArray
) : DataProcessor {

    override fun process(input: InputStream): InputStream {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return CipherInputStream(input, cipher)
    }

    companion object {
        /**
         * AES in CBC mode without padding: the encrypted data is a whole number of 16-byte blocks,
         * and whatever filled the last block comes out as it went in.
         */
        @JvmStatic
        fun newAESNoPaddingDecryptor(iv: String, key: String): DataProcessor =
            CryptorDataProcessor(
                StringUtils.AES_NO_PADDING,
                StringUtils.hexStringToByteArray(key),
                StringUtils.hexStringToByteArray(iv)
            )
    }
}
