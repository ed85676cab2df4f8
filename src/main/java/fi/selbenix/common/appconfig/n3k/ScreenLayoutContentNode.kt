package fi.selbenix.common.appconfig.n3k

/**
 * A layout specification node describing a number of child components.
 *
 * @property columns The columns that compose this layout
 */
data class ScreenLayoutContentNode (
    val columns: ScreenColumns?,
    val rootWidth: Double?,
)
