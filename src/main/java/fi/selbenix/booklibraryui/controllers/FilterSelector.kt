/*
 * A source of the current Filter, with a listener for selection changes.
 */
package fi.selbenix.booklibraryui.controllers

interface FilterSelector {
    interface SelectionListener {
        fun onSelectionDidChange(filter: Filter)
    }

    val currentSelection: Filter
}
