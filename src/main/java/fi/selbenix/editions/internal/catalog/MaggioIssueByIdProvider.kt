/*
 * Finds an issue by UUID, or returns null when it is not known.
 */
package fi.selbenix.editions.internal.catalog

import java.util.UUID

interface MaggioIssueByIdProvider {
    fun issue(issueId: UUID): MaggioIssue?
}
