/*
 * Keeps an in-memory catalog of issues fetched through AllIssuesLoader and answers lookups by
 * UUID, by product tag and by filter. A successful load replaces the whole list and rebuilds two
 * indexes from it: one by UUID and one by product tag. A failed load keeps the previous data.
 * updateOnDiskStateForIssue changes download fields of an indexed issue in place. Listeners hear
 * about each kind of change through a separate callback.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.Assertions
import fi.selbenix.editions.internal.io.AllIssuesLoader
import java.util.Date
import java.util.UUID

internal class IssueCatalog(private val allIssuesLoader: AllIssuesLoader) : MaggioIssueByIdProvider {

    // region Listener

    interface Listener {
        fun onCatalogUpdated()
        fun onIssuesInformationUpdated()
    }

    // endregion

    private var loadedIssues: List<MaggioIssue>? = null

    /**
     * If two loaded issues share a UUID, the later one in the list wins.
     */
    private val issues =
        mutableMapOf<UUID, MaggioIssue>() // fastest access for catalog.issue(uuid)
    /**
     * Maps each product tag to the UUIDs of its issues, in list order; it is rebuilt only on a
     * successful load.
     */
    private val issuesByProduct = mutableMapOf<String, Array<UUID>>()
    private val listeners = mutableSetOf<Listener>()

    @JvmOverloads
    fun updateIssues(completion: ((success: Boolean) -> Unit)? = null) {
        Assertions.assertMainThread()

        allIssuesLoader.loadIssues { issues, exception ->
            if (exception == null) {
                loadedIssues = issues

                this.issues.clear()
                this.issuesByProduct.clear()

                loadedIssues?.forEach { issue ->
                    this.issues[issue.uuid] = issue
                }

                // This must run after loadedIssues is assigned, because allProductTags reads it to
                // find the tags.
                allProductTags().forEach { productTag ->
                    val issues = loadedIssues?.filter { it.productTag == productTag }
                        ?.map { issue -> issue.uuid }?.toTypedArray() ?: emptyArray()
                    this.issuesByProduct[productTag] = issues
                }
            }
            // Completion also runs on failure, with false, and listeners are notified in both
            // cases, so they may see unchanged data.
            completion?.invoke(exception == null)
            notifyListenersCatalogUpdated()
        }
    }

    fun updateOnDiskStateForIssue(
        issueId: UUID,
        isOnDisk: Boolean,
        isReadyToBePreparedForPresentation: Boolean,
        downloadDate: Date?
    ) {
        val issue = issues[issueId]

        issue?.onDisk = isOnDisk

        // A new date is stored only when the issue has none yet, or when the new value is null,
        // which clears it. For example, stored D1 with incoming D2 keeps D1. An unknown ID changes
        // nothing, but listeners are still notified.
        if ((issue?.downloadDate == null && downloadDate != null) || downloadDate == null) {
            issue?.downloadDate = downloadDate
        }

        issue?.isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation

        notifyListenersIssuesInformationUpdated()
    }

    fun allIssues(): List<MaggioIssue> = loadedIssues ?: emptyList()
    fun filteredIssues(predicate: (MaggioIssue) -> Boolean): Array<MaggioIssue> =
        loadedIssues?.filter(predicate)?.toTypedArray() ?: emptyArray()

    fun latestIssueForProductTag(productTag: String): MaggioIssue? {
        return loadedIssues?.filter { it.productTag == productTag }
            ?.sortedByDescending { it.publishDate }?.firstOrNull()
    }

    /**
     * Gives distinct tags in order of first appearance, since toSet keeps insertion order.
     */
    fun allProductTags(): List<String> = (loadedIssues ?: emptyList()).map { it.productTag }.toSet().toList()

    override fun issue(issueId: UUID): MaggioIssue? = issues[issueId]

    fun issuesForProduct(productTag: String): Array<UUID> = issuesByProduct[productTag] ?: emptyArray()

    fun allIssueUuids(): Array<UUID> = allIssues().map { issue -> issue.uuid }.toTypedArray()

    // region Listener functionality

    fun addListener(listener: Listener) {
        this.listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        this.listeners.remove(listener)
    }

    private fun notifyListenersCatalogUpdated() {
        // Iterating a copy lets a listener add or remove listeners from inside its callback.
        for (listener in this.listeners.toSet()) {
            listener.onCatalogUpdated()
        }
    }

    private fun notifyListenersIssuesInformationUpdated() {
        for (listener in this.listeners.toSet()) {
            listener.onIssuesInformationUpdated()
        }
    }

    // endregion
}
