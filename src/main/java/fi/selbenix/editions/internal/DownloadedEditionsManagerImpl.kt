/*
 * Deletes downloaded editions through the IssueDownloader singleton, cleans their download
 * directories with the current ad manager, then refreshes the IssueCatalog. Bulk deletion runs
 * entirely on the caller's thread. Single deletion hops to the background executor, then back to
 * the main executor.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import java.util.concurrent.Executor

internal class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val issueCatalog: IssueCatalog,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor,
) : DownloadedEditionsManager {
    override fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit) {
        IssueDownloader.INSTANCE.deleteAllIssues()

        // Ids come from the provider after deleteAllIssues has run. Each directory clean gets a
        // null callback, so the loop never waits for a cleanup signal before reporting the id.
        for (id in downloadedEditionsProvider.downloadedEditions()) {
            IssueDownloader.INSTANCE.cleanIssueDownloadDir(context, id.toString(), AdManagerHolder.adManager(), null)
            onDeletedEdition.invoke(id)
        }
        issueCatalog.updateIssues { completion() }
    }

    override fun deleteEdition(editionId: UUID, completion: () -> Unit) {
        backgroundExecutor.execute {
            IssueDownloader.INSTANCE.deleteIssue(editionId)

            IssueDownloader.INSTANCE.cleanIssueDownloadDir(context, editionId.toString(), AdManagerHolder.adManager()) {
                // The catalog refresh starts only after the directory cleanup calls back.
                // Completion is posted to mainThreadExecutor again, so it runs there whatever
                // thread updateIssues calls back on.
                mainThreadExecutor.execute {
                    issueCatalog.updateIssues {
                        mainThreadExecutor.execute {
                            completion()
                        }
                    }
                }
            }
        }
    }
}
