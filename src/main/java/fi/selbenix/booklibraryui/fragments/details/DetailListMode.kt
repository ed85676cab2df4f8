package fi.selbenix.booklibraryui.fragments.details

/**
 * How the detail rows are laid out: one per row, or two side by side.
 */
enum class DetailListMode {
    SINGLE,
    DOUBLE
}
