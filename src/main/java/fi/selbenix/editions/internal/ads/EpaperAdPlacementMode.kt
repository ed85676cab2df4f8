package fi.selbenix.editions.internal.ads

/**
 * How ads are placed in e-paper issues: PREPLACED uses the ads placed in the issue data, DYNAMIC
 * lets the ad selector place them while reading.
 */
internal enum class EpaperAdPlacementMode {
    PREPLACED,
    DYNAMIC,
}

/**
 * Maps the appconfig's "epaper_ad_placement_mode"; a missing or unknown value is PREPLACED.
 */
internal fun getEpaperAdPlacementMode(value: String?): EpaperAdPlacementMode =
    EpaperAdPlacementMode.values().firstOrNull { it.name.equals(value, ignoreCase = true) }
        ?: EpaperAdPlacementMode.PREPLACED
