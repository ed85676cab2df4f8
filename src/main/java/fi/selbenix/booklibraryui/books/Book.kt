package fi.selbenix.booklibraryui.books

import android.content.Context
import android.content.Intent
import fi.selbenix.common.Guid
import java.net.URL

/**
 * An e-book of the reader library: its files on disk, its download and its reading screen.
 */
interface Book {
    interface Listener {
        fun onChangedDiskState()
        fun onChangedPresentationState()
        fun onChangedLoadingState()
        fun onSucceededLoading()
        fun onStoppedLoading()
        fun onFailedLoading(error: Exception)
    }

    enum class DiskState {
        UNDOWNLOADED,
        PARTIALLY_DOWNLOADED,
        DOWNLOADED,
    }

    enum class PresentationState {
        NOT_PRESENTABLE,
        PRESENTABLE,
    }

    class LoadingState(
        val bytesDownloaded: Long,
        val expectedByteLength: Long,
    )

    val guid: Guid
    /** The version of the content on disk; null before a download has started. */
    val version: Int?
    var listener: Listener?
    val diskState: DiskState
    val presentationState: PresentationState
    /** Non-null while loading. */
    val loadingState: LoadingState?

    fun startDownload(url: URL?, version: Int, key: String, iv: String)
    fun continueDownload(key: String, iv: String)
    fun stopLoading()
    fun intentForReadingActivity(context: Context): Intent?
}
