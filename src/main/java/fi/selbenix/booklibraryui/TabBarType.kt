/*
 * Two positions for the tab bar: TOP or BOTTOM.
 */
package fi.selbenix.booklibraryui

enum class TabBarType {
    TOP,
    BOTTOM,
}
