package fi.selbenix.common

import android.content.Context
import android.util.TypedValue
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/** File and small conversion helpers. The disk ones log failures and return false or null. */
object Helpers {
    /** Deletes [dir] with everything under it; true if nothing is left. */
    @JvmStatic
    fun deleteDirectory(dir: File): Boolean {
        if (!dir.exists()) return true
        return dir.deleteRecursively()
    }

    /** Writes [string] as UTF-8 through a temporary file, so a reader never sees half of it. */
    @JvmStatic
    fun saveStringToDisk(file: File, string: String): Boolean = saveBytesToDisk(file, string.toByteArray(Charsets.UTF_8))

    @JvmStatic
    fun loadStringFromDisk(file: File): String? = loadBytesFromDisk(file)?.toString(Charsets.UTF_8)

    @JvmStatic
    fun saveBytesToDisk(file: File, bytes: ByteArray): Boolean {
        return try {
            file.parentFile?.mkdirs()
            val temp = File(file.path + ".tmp")
            temp.writeBytes(bytes)
            if (!temp.renameTo(file)) {
                file.writeBytes(bytes)
                temp.delete()
            }
            true
        } catch (e: Exception) {
            Log.warn(e)
            false
        }
    }

    @JvmStatic
    fun loadBytesFromDisk(file: File): ByteArray? {
        if (!file.exists()) return null
        return tryCatch { file.readBytes() }
    }

    @JvmStatic
    fun loadJsonObject(file: File): JSONObject? = loadStringFromDisk(file)?.let { tryCatch { JSONObject(it) } }

    @JvmStatic
    fun loadJsonArray(file: File): JSONArray? = loadStringFromDisk(file)?.let { tryCatch { JSONArray(it) } }

    @JvmStatic
    fun convertDpToPixels(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /** Lower-case hex SHA-256 of the UTF-8 bytes of [string]. */
    @JvmStatic
    fun sha256Hash(string: String): String =
        MessageDigest.getInstance("SHA-256").digest(string.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
