/*
 * Deletes downloaded editions, one or all, reporting each deletion and completion through
 * callbacks.
 */
package fi.selbenix.editions

import java.util.UUID

interface DownloadedEditionsManager {
    fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit)
    fun deleteEdition(editionId: UUID, completion: () -> Unit)
}
