package fi.selbenix.editions.internal.ads

import fi.selbenix.ads.AdManager

/**
 * The AdManager Editions uses; set by Editions.initialize before anything reads it.
 */
internal object AdManagerHolder {
    private var adManager: AdManager? = null

    fun configure(adManager: AdManager) {
        this.adManager = adManager
    }

    fun adManager(): AdManager = checkNotNull(adManager) { "AdManagerHolder is not configured" }
}
