package fi.selbenix.editions.internal.provider

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.always
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.util.DataStorage
import io.reactivex.Single
import java.util.concurrent.Executor

/**
 * [EditionsProvider] that updates the issue lists of all edition organizations
 * through a [MultiListProvider].
 */
class EditionsListProvider(
        val context: Context,
        editionsIssueListUrlTemplate: String,
        private val editionOrgs: List<String>,
        private val downloadQueue: IUrlDownloadQueue,
        issuesEtagStore: IssuesEtagStore,
        issuesHashStore: IssuesHashStore,
        backgroundExecutor: Executor,
        private val storageLocationProvider: () -> StorageOption) : EditionsProvider {
  private val provider: EditionsProvider

  /**
   * Main constructor
   *
   * @param context Context
   * @param editionsIssueListUrlTemplate Issue feed URL template for a single organization feed,
   * `{{org}}` is replaced with the organization feed
   * @param editionOrgs List of organization feed identifiers
   * @param downloadQueue Download queue
   * @param issuesEtagStore [IssuesEtagStore]
   * @param issuesHashStore [IssuesHashStore]
   * @param backgroundExecutor [Executor] for background processing
   * @param storageLocationProvider Provides the current storage location
   */
  init {
    // Only logged: construction continues, and the template is applied to no organization at all.
    if (editionOrgs.isEmpty()) {
      Log.error("'editions_orgs' can't be empty")
    }

    // The storage lambdas call storageLocationProvider on every use, so a storage location change
    // applies to later file lookups.
    provider = MultiListProvider(
            editionOrgs.map { editionsIssueListUrlTemplate.replace("{{org}}", it) },
            downloadQueue,
            issuesEtagStore,
            issuesHashStore, backgroundExecutor,
            { DataStorage.issuesJsonFile(context, storageLocationProvider()) },
            { feedId: String -> DataStorage.issuesJsonFile(context, feedId, storageLocationProvider()) }
    )
  }

  private var single: Single<Boolean>? = null

  override fun update(): Single<Boolean> {
    // While an update is running, callers share the same Single instead of starting a parallel
    // download.
    single?.let {
      return it
    }

    return provider.update().also {
      // Clears the shared Single on success or error, so the next call starts a new update. Set
      // first, so an update that ends at once is cleared too.
      single = it
      it.always { _, _ -> single = null }
    }
  }

}
