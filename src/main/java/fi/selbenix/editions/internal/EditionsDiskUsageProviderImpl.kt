/*
 * Sums the sizes of the regular files under the issues cache directory for the current storage
 * option. The walk runs on the background executor and the total is delivered on the main-thread
 * executor; a missing directory gives 0.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.concurrent.Executor

internal class EditionsDiskUsageProviderImpl(
    private val context: Context,
    private val storageOptionProvider: () -> StorageOption,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor,
) : EditionsDiskUsageProvider {
    override fun diskUsage(completion: (bytes: Long) -> Unit) {
        backgroundExecutor.execute {
            // The storage option is read when the job runs, not when diskUsage is called.
            val dir = DataStorage.issuesCacheDir(context, storageOptionProvider())
            val bytes = dir?.walkBottomUp()?.filter(File::isFile)?.sumOf { it.length() } ?: 0L
            mainThreadExecutor.execute { completion(bytes) }
        }
    }
}
