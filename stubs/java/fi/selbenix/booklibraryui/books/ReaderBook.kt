// Stand-in for the e-book reader SDK's book: downloads the content it is handed into its
// directory (resuming a partial file), keeps version, key and iv beside it, and the reading position.
package fi.selbenix.booklibraryui.books

import android.content.Context
import android.content.Intent
import fi.selbenix.common.Guid
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class ReaderBook(
    private val library: ReaderLibrary,
    override val guid: Guid,
    val directory: File,
) : Book {
    private val metadataFile = File(directory, "book.json")
    private val positionFile = File(directory, "position.json")
    val contentFile = File(directory, "content.bin")
    private val partialFile = File(directory, "content.part")

    private var url: URL? = null
    var key: String? = null
        private set
    var iv: String? = null
        private set
    @Volatile
    private var isCancelled = false

    override var version: Int? = null
        private set
    override var listener: Book.Listener? = null
    override var loadingState: Book.LoadingState? = null
        private set
    var position: PositionMarker? = null
        private set

    override val diskState: Book.DiskState
        get() = when {
            contentFile.exists() -> Book.DiskState.DOWNLOADED
            partialFile.exists() -> Book.DiskState.PARTIALLY_DOWNLOADED
            else -> Book.DiskState.UNDOWNLOADED
        }

    override val presentationState: Book.PresentationState
        get() = if (contentFile.exists()) Book.PresentationState.PRESENTABLE else Book.PresentationState.NOT_PRESENTABLE

    fun loadFromDisk() {
        if (metadataFile.exists()) {
            val json = JSONObject(metadataFile.readText())
            version = if (json.has("version")) json.getInt("version") else null
            url = json.optString("url").takeIf { it.isNotEmpty() }?.let { URL(it) }
            key = json.optString("key").takeIf { it.isNotEmpty() }
            iv = json.optString("iv").takeIf { it.isNotEmpty() }
        }
        if (positionFile.exists()) {
            val json = JSONObject(positionFile.readText())
            position = PositionMarker(json.getInt("page_index"), json.getDouble("progress"))
        }
    }

    fun savePosition(marker: PositionMarker) {
        position = marker
        val json = JSONObject().put("page_index", marker.pageIndex).put("progress", marker.progress)
        library.executor.execute { positionFile.writeText(json.toString()) }
    }

    override fun startDownload(url: URL?, version: Int, key: String, iv: String) {
        this.url = url
        this.version = version
        this.key = key
        this.iv = iv
        val json = JSONObject().put("version", version).put("url", url?.toString() ?: "").put("key", key).put("iv", iv)
        directory.mkdirs()
        metadataFile.writeText(json.toString())
        partialFile.delete()
        contentFile.delete()
        load()
    }

    override fun continueDownload(key: String, iv: String) {
        this.key = key
        this.iv = iv
        load()
    }

    override fun stopLoading() {
        isCancelled = true
    }

    override fun intentForReadingActivity(context: Context): Intent? {
        if (!contentFile.exists()) return null
        return Intent(context, ReaderActivity::class.java).putExtra(ReaderActivity.EXTRA_GUID, guid.toString())
    }

    private fun load() {
        val url = url ?: run {
            listener?.onFailedLoading(IllegalStateException("No content URL for $guid"))
            return
        }
        isCancelled = false
        loadingState = Book.LoadingState(partialFile.length(), 0)
        listener?.onChangedLoadingState()
        library.executor.execute {
            try {
                val connection = url.openConnection() as HttpURLConnection
                val offset = partialFile.length()
                if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
                val status = connection.responseCode
                if (status / 100 != 2) throw IllegalStateException("HTTP $status for $url")
                val append = status == 206
                var received = if (append) offset else 0L
                val expected = received + connection.contentLengthLong.coerceAtLeast(0)
                connection.inputStream.use { input ->
                    FileOutputStream(partialFile, append).use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (!isCancelled) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            received += count
                            val state = Book.LoadingState(received, expected)
                            library.mainHandler.post {
                                loadingState = state
                                listener?.onChangedLoadingState()
                            }
                        }
                    }
                }
                connection.disconnect()
                if (isCancelled) {
                    library.mainHandler.post {
                        loadingState = null
                        listener?.onChangedDiskState()
                        listener?.onStoppedLoading()
                    }
                } else {
                    partialFile.renameTo(contentFile)
                    library.mainHandler.post {
                        loadingState = null
                        listener?.onChangedDiskState()
                        listener?.onChangedPresentationState()
                        listener?.onSucceededLoading()
                    }
                }
            } catch (e: Exception) {
                library.mainHandler.post {
                    loadingState = null
                    listener?.onChangedDiskState()
                    listener?.onFailedLoading(e)
                }
            }
        }
    }
}
