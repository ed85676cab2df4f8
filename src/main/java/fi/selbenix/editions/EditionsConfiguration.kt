/*
 * Holds editions settings; maxZoomFactor defaults to 1.0 when it is not given.
 */
package fi.selbenix.editions

data class EditionsConfiguration(
    val maxZoomFactor: Float = 1.0f
)
