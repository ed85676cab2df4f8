/*
 * Holds one process-wide LibrarySync. configure builds it from the given collaborators plus the
 * DistributionServiceProvider object, and librarySync() hands it out.
 */
package fi.selbenix.editions.internal.service

import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import java.util.concurrent.Executor

internal object LibrarySyncHolder {
    /**
     * Calling librarySync() before configure throws UninitializedPropertyAccessException, because
     * this lateinit property stays unset until then.
     */
    private lateinit var librarySync: LibrarySync

    /**
     * Each call builds a new LibrarySync and replaces the held one; the previous instance's
     * requests are not cancelled here. onIssuesUpdatedCallback has a default, but required
     * parameters follow it, so callers that omit it must pass the later arguments by name.
     */
    fun configure(
        context: Context,
        issueCatalog: IssueCatalog,
        syncBroadcaster: SyncBroadcaster,
        isMaggioEnabledProvider: () -> Boolean,
        canSyncIssuesProvider: () -> Boolean,
        issuesEtagStore: IssuesEtagStore,
        storageLocationProvider: () -> StorageOption,
        errorReporter: ((String, Throwable?) -> Unit)?,
        onIssuesUpdatedCallback: ((issuesEtag: String?, success: Boolean) -> Unit)? = null,
        backgroundExecutor: Executor,
        editionsListProviderFactory: () -> EditionsListProvider?,
    ) {
        val distributionServiceProvider = DistributionServiceProvider
        librarySync = LibrarySync(
            context = context,
            distributionServiceProvider = distributionServiceProvider,
            backgroundExecutor = backgroundExecutor,
            issueCatalog = issueCatalog,
            syncBroadcaster = syncBroadcaster,
            isMaggioEnabledProvider = isMaggioEnabledProvider,
            canSyncIssuesProvider = canSyncIssuesProvider,
            issuesEtagStore = issuesEtagStore,
            storageLocationProvider = storageLocationProvider,
            errorReporter = errorReporter,
            editionsListProviderFactory = editionsListProviderFactory,
            onIssuesUpdatedCallback = onIssuesUpdatedCallback,
        )
    }

    fun librarySync(): LibrarySync = librarySync
}
