package fi.selbenix.editions.internal.util

import fi.selbenix.maggio.reader.LibraryIssue
import fi.selbenix.maggio.reader.loading.DataProcessor

/**
 * A LibraryIssue load delegate that ignores every event; subclasses override the ones they need.
 * Data is passed through unchanged unless dataProcessorForLibraryIssue is overridden.
 */
abstract class LoadDelegateSupport : LibraryIssue.LoadDelegate {
    override fun dataProcessorForLibraryIssue(libraryIssue: LibraryIssue, isArchive: Boolean): DataProcessor = NoOpDataProcessor
    override fun libraryIssueStartedDownload(libraryIssue: LibraryIssue) {}
    override fun libraryIssueResumedDownload(libraryIssue: LibraryIssue) {}
    override fun libraryIssueDownloadProgressed(libraryIssue: LibraryIssue, byteCount: Long, expectedByteCount: Long) {}
    override fun libraryIssueDownloadCompleted(libraryIssue: LibraryIssue) {}
    override fun libraryIssueFinishedProcessing(libraryIssue: LibraryIssue) {}
    override fun libraryIssueReadyForPresentationPreparation(libraryIssue: LibraryIssue) {}
    override fun libraryIssueLoadFailed(libraryIssue: LibraryIssue, error: Exception?) {}
}
