/*
 * Wraps a RemoteIssue from the feed and forwards its catalog fields. It adds mutable on-disk state
 * that can change without touching the feed data.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.editions.internal.model.RemoteIssue
import java.util.Date
import java.util.UUID

/**
 * An issue of the feed together with its state on disk.
 */
class MaggioIssue(
    private val remoteIssue: RemoteIssue,
    var onDisk: Boolean,
    var isReadyToBePreparedForPresentation: Boolean,
    var downloadDate: Date?,
) : CatalogEntry {
    /**
     * Parsed once at construction, so a guid that is not a UUID string throws
     * IllegalArgumentException here. Guids normalised by IssuesJsonStreamParser pass.
     */
    val uuid: UUID = UUID.fromString(remoteIssue.guid)

    /**
     * These getters read remoteIssue on every access instead of holding their own fields.
     */
    override val guid: String get() = remoteIssue.guid
    override val productTag: String get() = remoteIssue.productTag
    override val publishDate: Date get() = remoteIssue.publishDate
    override val isAvailableFree: Boolean get() = remoteIssue.isAvailableFree

    val name: String get() = remoteIssue.name
    val product: String? get() = remoteIssue.product
    val productName: String get() = remoteIssue.productName
    val organizationTag: String? get() = remoteIssue.organizationTag
    val packageVersion: Int get() = remoteIssue.packageVersion
    val metadataVersion: Int get() = remoteIssue.metadataVersion

    /**
     * The chosen variant's cover, else the issue's own.
     */
    val coverUrl: String? get() = remoteIssue.variant?.coverUrl ?: remoteIssue.coverUrl

    /**
     * The text includes the mutable disk state, so two calls can give different strings for the
     * same issue.
     */
    override fun toString(): String = "MaggioIssue($guid, $name, onDisk=$onDisk, ready=$isReadyToBePreparedForPresentation)"
}
