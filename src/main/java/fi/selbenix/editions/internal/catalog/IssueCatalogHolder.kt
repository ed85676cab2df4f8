/*
 * Keeps the single IssueCatalog built by configure. getIssueCatalog returns null until then, and
 * each configure replaces it.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.editions.internal.io.AllIssuesLoader

internal object IssueCatalogHolder {
    private var issueCatalog: IssueCatalog? = null

    fun configure(loader: AllIssuesLoader): IssueCatalog =
        IssueCatalog(loader).also { issueCatalog = it }

    fun getIssueCatalog(): IssueCatalog? = issueCatalog
}
