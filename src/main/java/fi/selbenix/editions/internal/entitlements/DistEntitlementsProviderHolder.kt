/*
 * Holds the shared DistEntitlementsProvider. The getter returns null until one is set, and each
 * later set replaces it.
 */
package fi.selbenix.editions.internal.entitlements

internal object DistEntitlementsProviderHolder {
    private var distEntitlementsProvider: DistEntitlementsProvider? = null

    fun setDistEntitlementsProvider(provider: DistEntitlementsProvider) {
        distEntitlementsProvider = provider
    }

    fun getDistEntitlementsProvider(): DistEntitlementsProvider? = distEntitlementsProvider
}
