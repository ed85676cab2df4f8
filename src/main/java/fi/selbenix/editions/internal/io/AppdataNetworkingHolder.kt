package fi.selbenix.editions.internal.io

import fi.selbenix.ads.interfaces.IAppdataNetworking

/**
 * The networking (download factory and queue) that Editions uses everywhere.
 */
enum class AppdataNetworkingHolder {
    INSTANCE;

    lateinit var appdataNetworking: IAppdataNetworking
        private set

    fun configure(appdataNetworking: IAppdataNetworking) {
        this.appdataNetworking = appdataNetworking
    }
}
