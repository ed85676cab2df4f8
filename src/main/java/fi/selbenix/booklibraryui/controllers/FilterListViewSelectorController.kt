package fi.selbenix.booklibraryui.controllers

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.R
import java.util.UUID

/**
 * Keeps the filter selection of a filter view in a static map, keyed by a unique id per caller,
 * so that the selection made in a [FilterSelectorFragment] opened in the current
 * [BookLibraryController] tab is preserved.
 *
 * Note, the selections are kept only in memory and don't survive process death!
 */
class FilterListViewSelectorController(
    private val filterView: View,
    private val uuid: UUID
) : FilterSelector {

    companion object {
        /**
         * Shared by all instances, so a new controller with the same uuid sees the selection made
         * earlier.
         */
        val selections: MutableMap<UUID, Filter> = mutableMapOf()
    }

    /**
     * Falls back to Filter.ALL when nothing has been chosen for this uuid.
     */
    override val currentSelection
        get() = selections[uuid] ?: Filter.ALL

    fun updateView() {
        filterView.findViewById<ImageView>(R.id.booklibraryuiFilterItemIcon).setImageResource(currentSelection.imageResourceId)
        filterView.findViewById<TextView>(R.id.booklibraryuiFilterItem).setText(currentSelection.titleResourceId)
    }

    fun showSelectorView(filters: List<Filter>) {
        BookLibraryController.openFragmentInCurrentTab(FilterSelectorFragment.create(filters, uuid, currentSelection))
    }
}
