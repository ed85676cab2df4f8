/*
 * Loads the stored issues list on a background executor and hands the result to a callback on the
 * main executor. loadIssues stream-parses the saved JSON into RemoteIssue objects. It then checks
 * the issues cache directory for a subdirectory named after each guid, and for a marker file
 * inside it, and combines these into MaggioIssue values with an optional last-modified date. Any
 * exception while parsing or mapping calls the error handler and is delivered with an empty list.
 * A missing JSON file also gives an empty list, with no error.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import androidx.core.util.AtomicFile
import com.google.gson.stream.JsonReader
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.IssueResourceSelector
import java.io.File
import java.util.Date
import java.util.concurrent.Executor

internal class AllIssuesLoader(
    private val context: Context,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption,
    private val issuesParsingErrorHandler: () -> Unit,
) {
    /**
     * Resolved once, with the storage option current at construction, while the cache directory is
     * resolved again on each load. A later storage change therefore moves only the cache directory
     * lookup.
     */
    private val issuesJsonFile = DataStorage.issuesJsonFile(context, storageLocationProvider())

    fun loadIssues(result: (issues: List<MaggioIssue>, error: Exception?) -> Unit) {
        // A new list for each call, filled by the parser callback before the mapping step reads
        // it.
        val remoteIssues = mutableListOf<RemoteIssue>()
        val issuesJsonStreamParser =
            object : IssuesJsonStreamParser(IssueResourceSelector.from(context)) {
                override fun onRemoteIssue(reader: JsonReader, remoteIssue: RemoteIssue?) {
                    // Entries the parser reports as null are dropped.
                    remoteIssue?.let(remoteIssues::add)
                }
            }

        backgroundExecutor.execute {
            val issuesCacheDir = DataStorage.issuesCacheDir(context, storageLocationProvider())
            var maggioIssues: List<MaggioIssue> = emptyList()
            var exception: Exception? = null
            // When there is no file, parsing is skipped and the callback still runs with an empty
            // list and a null error.
            if (issuesJsonFile != null && issuesJsonFile.exists()) {
                // Reading through AtomicFile lets a backup left by an interrupted write take the
                // place of a partial file.
                val issuesFile = AtomicFile(issuesJsonFile)
                val t = System.currentTimeMillis()
                try {
                    issuesJsonStreamParser.parse(issuesFile.openRead())

                    // A guid counts as on disk only when a directory of that exact name sits
                    // directly in the cache directory; a plain file of that name does not count.
                    val onDiskIssueGuids = onDiskIssueGuids(issuesCacheDir)
                    val preparedIssueGuids = readyToBePreparedForPresentationGuids(issuesCacheDir)
                    maggioIssues = remoteIssues.map { remoteIssue: RemoteIssue ->
                        val onDisk = onDiskIssueGuids.contains(remoteIssue.guid)
                        val preparedForPresentation = preparedIssueGuids.contains(remoteIssue.guid)
                        val lastModifiedDate =
                            if (onDisk) {
                                val file = File(issuesCacheDir, remoteIssue.guid)
                                // This is the directory's own timestamp, not the newest file
                                // inside it.
                                Date(file.lastModified())
                            } else {
                                null
                            }

                        MaggioIssue(
                            remoteIssue,
                            onDisk,
                            preparedForPresentation,
                            lastModifiedDate,
                        )
                    }
                } catch (e: Exception) {
                    Log.debug("Error parsing issues: $e")
                    // maggioIssues is assigned only after the whole map succeeds, so any failure
                    // leaves it as the empty list.
                    issuesParsingErrorHandler()
                    exception = e
                }
                val t2 = System.currentTimeMillis()
                // Logged after both success and failure; for example, 1500 ms logs as 1.5 seconds.
                Log.debug { "Parsing duration: " + ((t2 - t) / 1000.0) + " seconds" }
            }
            mainExecutor.execute { result(maggioIssues, exception) }
        }
    }

    private fun onDiskIssueGuids(issuesDir: File?): List<String> {
        // A null or missing directory, or a null listFiles result, gives an empty list instead of
        // an error.
        if (issuesDir == null || !issuesDir.exists()) {
            return emptyList()
        }
        return issuesDir.listFiles()
            ?.filter { it.isDirectory }
            ?.map { it.name }
            ?: emptyList()
    }

    private fun readyToBePreparedForPresentationGuids(issuesDir: File?): List<String> {
        if (issuesDir == null || !issuesDir.exists()) {
            return emptyList()
        }
        return issuesDir.listFiles()
            ?.filter {
                // The marker is just a file of this fixed name; its contents are not read.
                it.isDirectory && File(it, "readyToBePreparedForPresentation").exists()
            }
            ?.map { it.name }
            ?: emptyList()
    }
}
