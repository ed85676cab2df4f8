package fi.selbenix.maggio.reader.loading

import java.io.IOException
import java.io.InputStream

/**
 * Turns the bytes of a downloaded issue file (archive or metadata) into the bytes that are unpacked,
 * e.g. by decrypting them. The returned stream is read to its end and then closed, which closes
 * [input] too.
 */
interface DataProcessor {
    @Throws(IOException::class)
    fun process(input: InputStream): InputStream
}
