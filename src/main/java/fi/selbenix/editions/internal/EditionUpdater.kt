package fi.selbenix.editions.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.editions.internal.service.SyncBroadcaster

/**
 * Runs issue syncs and tells each caller when the sync it asked for has ended. The catalog is
 * loaded from disk once at creation, so downloaded issues are known before the first sync.
 * Must be used on the main thread.
 */
internal class EditionUpdater(
    context: Context,
    private val librarySync: LibrarySync,
    issueCatalog: IssueCatalog,
) {
    private val waitingCompletions = mutableListOf<(Boolean) -> Unit>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val success = intent.getBooleanExtra(SyncBroadcaster.EXTRA_SUCCESS, false)
            val completions = waitingCompletions.toList()
            waitingCompletions.clear()
            completions.forEach { it(success) }
        }
    }

    init {
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(receiver, SyncBroadcaster.endSyncFilter)
        issueCatalog.updateIssues()
    }

    fun updateEditions(completion: (success: Boolean) -> Unit) {
        waitingCompletions.add(completion)
        librarySync.syncIssues()
    }
}
