package fi.selbenix.editions.internal.model

import fi.selbenix.editions.internal.entitlements.IssueAccessEntitlements

/**
 * The product access of the signed-in user, as the last authorization gave it.
 */
object ProductAccessInformationProvider {
    private var productAccessInformation: IssueAccessEntitlements? = null

    fun setProductAccessInformation(information: IssueAccessEntitlements?) {
        productAccessInformation = information
    }

    fun productAccessInformation(): IssueAccessEntitlements? = productAccessInformation
}
