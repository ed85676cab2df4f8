/*
 * Receives download broadcasts, ignores those for other issues and maps each action to a
 * DownloadProgressListener call. Progress arrives as a percent with float byte counts and is
 * turned into a 0..1 fraction and longs. progressFilter lists the actions to register the receiver
 * for.
 */
package fi.selbenix.editions.internal.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

/**
 * Turns IssueDownloader's broadcasts for one issue into listener calls. onFinished runs once the
 * issue is ready or has failed.
 */
internal class ProgressChangeHandler(
    private val issueId: UUID,
    private val listener: IssueDownloadCoordinator.DownloadProgressListener,
    private val onFinished: () -> Unit,
) : BroadcastReceiver() {
    /**
     * Set once a failure has been reported, so the listener hears of it only once.
     */
    var notifiedError = false

    override fun onReceive(context: Context, intent: Intent) {
        // The issue UUID travels as a string extra. An intent without that extra, or for another
        // issue, is dropped before any action is looked at.
        if (intent.getStringExtra(IssueDownloader.EXTRA_UUID) != issueId.toString()) {
            return
        }
        when (intent.action) {
            IssueDownloader.ACTION_DOWNLOAD_STARTING -> listener.editionWillStartDownload(issueId)
            IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE -> {
                // A missing progress extra gives -1, which is passed on as -1f; otherwise 45
                // becomes 0.45f. Byte counts come as floats, are truncated to Long and default to
                // 0.
                val percent = intent.getIntExtra(IssueDownloader.EXTRA_PROGRESS, -1)
                listener.editionDownloadProgress(
                    issueId,
                    if (percent < 0) -1f else percent / 100f,
                    intent.getFloatExtra(IssueDownloader.EXTRA_PROGRESS_DOWNLOADED_BYTES, 0f).toLong(),
                    intent.getFloatExtra(IssueDownloader.EXTRA_PROGRESS_EXPECTED_BYTES, 0f).toLong(),
                    intent.getBooleanExtra(IssueDownloader.EXTRA_PREPARED_FOR_PRESENTATION, false),
                )
            }
            IssueDownloader.ACTION_ISSUE_READY -> {
                listener.editionDidDownload(issueId)
                onFinished()
            }
            IssueDownloader.ACTION_ERROR -> {
                // Only the error branch has this guard. ACTION_ISSUE_READY calls
                // editionDidDownload and onFinished each time it arrives.
                if (!notifiedError) {
                    notifiedError = true
                    val message = intent.getStringExtra(IssueDownloader.EXTRA_MESSAGE) ?: "Download failed"
                    listener.editionDidFailDownload(issueId, Exception(message))
                    onFinished()
                }
            }
        }
    }

    companion object {
        /**
         * This is a getter, so each access builds a new IntentFilter.
         */
        val progressFilter: IntentFilter
            get() = IntentFilter().apply {
                addAction(IssueDownloader.ACTION_DOWNLOAD_STARTING)
                addAction(IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE)
                // ACTION_DOWNLOAD_COMPLETED and ACTION_PAUSE match the filter but fall through the
                // when in onReceive without a listener call.
                addAction(IssueDownloader.ACTION_DOWNLOAD_COMPLETED)
                addAction(IssueDownloader.ACTION_ISSUE_READY)
                addAction(IssueDownloader.ACTION_ERROR)
                addAction(IssueDownloader.ACTION_PAUSE)
            }
    }
}
