/*
 * Merges the audiobook, EPUB and edition download states of a library entry into one percentage
 * and animates a progress bar toward it. The tracker remembers each part's last expected size.
 * When a part's loading state later goes missing, that size still counts toward the total while
 * none of its downloaded bytes do. One instance therefore has to see the updates for a single
 * entry in order.
 */
package fi.selbenix.booklibraryui.fragments.details

import android.animation.ObjectAnimator
import android.view.View
import android.widget.ProgressBar
import fi.selbenix.booklibraryui.Edition
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.library.BookLibraryEntry

internal class DownloadProgressTracker {

    private var totalAudiobookByteLength: Long? = null
    private var totalEpubByteLength: Long? = null
    private var totalEditionProgress: Edition.LoadingState? = null

    fun updateDownloadProgress(view: View?, bookLibraryEntry: BookLibraryEntry) {
        val audiobookLoadingState = bookLibraryEntry.audiobookLoadingState
        val epubLoadingState = bookLibraryEntry.epubLoadingState
        val editionLoadingState = bookLibraryEntry.editionLoadingState

        // When all three states are absent, the remembered sizes are cleared so a later download
        // starts its total from scratch.
        if (audiobookLoadingState == null && epubLoadingState == null && editionLoadingState == null) {
            totalAudiobookByteLength = null
            totalEpubByteLength = null
            totalEditionProgress = null
        }

        var bytesDownloaded = 0L
        var byteLength = 0L

        audiobookLoadingState?.let {
            bytesDownloaded += it.totalBytesDownloaded
            byteLength += it.totalExpectedByteLength
            totalAudiobookByteLength = it.totalExpectedByteLength
        } ?: run {
            byteLength += totalAudiobookByteLength ?: 0L
        }

        epubLoadingState?.let {
            bytesDownloaded += it.bytesDownloaded.toLong()
            byteLength += it.expectedByteLength.toLong()
            totalEpubByteLength = it.expectedByteLength.toLong()
        } ?: run {
            byteLength += totalEpubByteLength ?: 0L
        }

        editionLoadingState?.let {
            // Edition bytes count only when a positive total is expected, but the state is
            // remembered either way.
            if (it.expectedTotalBytes > 0) {
                bytesDownloaded += it.downloadedBytes
                byteLength += it.expectedTotalBytes
            }
            totalEditionProgress = it
        } ?: run {
            byteLength += totalEditionProgress?.expectedTotalBytes ?: 0L
        }

        // A zero total is divided by 1 instead, giving 0. Example: 30 of 120 audiobook bytes plus
        // 10 of 80 EPUB bytes gives 40/200, which is 20.
        val progress = (bytesDownloaded.toDouble() / (if (byteLength == 0L) 1L else byteLength.toLong()) * 100.0).toInt()
        view?.findViewById<ProgressBar>(R.id.booklibraryui_detail_secondary_progress).also { progressBar ->
            if ((progressBar != null) && (progressBar.progress != progress)) {
                ObjectAnimator.ofInt(progressBar, "progress", progress)
                    .apply { duration = 500 }
                    .start()
            }
        }
    }
}
