/*
 * Holds one gradient stop, a position paired with a list of color strings.
 */
package fi.selbenix.common.appconfig.n3k

public data class GradientColor(
    val position: Double,
    val color: List<String>,
)
