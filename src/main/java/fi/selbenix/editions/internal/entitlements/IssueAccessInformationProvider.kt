/*
 * Defines a source of access answers and its listeners. Listeners hear when access information was
 * updated or failed to update. identifier tells LOGIN apart from IN_APP_PURCHASE.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * The listener of IssueAccessInformationProvider, by its short name.
 */
typealias Listener = IssueAccessInformationProvider.Listener

interface IssueAccessInformationProvider {
    interface Listener {
        /**
         * Both callbacks pass the provider itself, so one listener can serve several providers.
         */
        fun issueAccessInformationProviderDidUpdateAccessInformation(provider: IssueAccessInformationProvider)
        fun issueAccessInformationUpdateDidFailWithError(provider: IssueAccessInformationProvider, exception: Exception)
    }

    val identifier: EntitlementsSource

    fun accessToEverything(): IssueAccess
    fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess
    fun accessToProduct(productTag: String): IssueAccess
    fun addAccessInformationUpdatesListener(listener: Listener)
    fun removeAccessInformationUpdatesListener(listener: Listener)
}
