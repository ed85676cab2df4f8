package fi.selbenix.ads.interfaces

/**
 * Picks the ad for each slot; ads and state cross as JSON strings.
 */
interface ISlotAdSelector {
    fun release()

    fun setState(state: String)

    fun enableAd(identifier: String)

    fun getAdList(): String?

    fun getAd(slot: String): String?

    fun adDidDisplay(adIdentifier: String, slotName: String)

    fun adDidNotDisplay(adIdentifier: String, slotName: String)

    fun getState(): String?
}
