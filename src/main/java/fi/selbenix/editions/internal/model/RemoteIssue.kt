package fi.selbenix.editions.internal.model

import java.util.Date

/**
 * One issue of the issues feed, as IssuesJsonStreamParser reads it. guid is the issue's UUID in
 * lower case; variant is the one IssueResourceSelector picked for this device.
 */
class RemoteIssue(
    val guid: String,
    val name: String,
    val product: String?,
    val productName: String,
    val productTag: String,
    val organizationTag: String?,
    val publishDate: Date,
    val isAvailableFree: Boolean,
    val packageVersion: Int,
    val metadataVersion: Int,
    val coverUrl: String?,
) {
    var variant: Variant? = null

    class Variant(val name: String, val coverUrl: String?) {
        constructor(other: Variant) : this(other.name, other.coverUrl)
    }
}
