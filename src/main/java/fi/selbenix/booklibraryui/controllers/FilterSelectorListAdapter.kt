/*
 * Recycler adapter for the filter picker. Each row shows a filter's icon, title and item count,
 * highlights the current selection and reports taps through onClickListener. Data arrives only
 * through setFilters, which replaces the whole list and rebinds every row.
 */
package fi.selbenix.booklibraryui.controllers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.BookLibraryListViewHolder

class FilterSelectorListAdapter(
    private val layoutInflater: LayoutInflater,
    private val onClickListener: (Filter) -> Unit,
) : RecyclerView.Adapter<BookLibraryListViewHolder>() {
    // First element the filter, second the count of items in that filter
    private var filters: List<Pair<Filter, Int>>? = null
    /**
     * Compared by equality with each row's filter to choose the selected background.
     */
    private var currentSelection: Filter? = null

    fun setFilters(filters: List<Pair<Filter, Int>>, currentSelection: Filter) {
        this.filters = filters
        this.currentSelection = currentSelection
        // Both the rows and the highlighted row may change, so every row is redrawn.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookLibraryListViewHolder {
        val view = layoutInflater.inflate(
            R.layout.booklibraryui_media_filter_picker_item,
            parent,
            false
        )
        return BookLibraryListViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookLibraryListViewHolder, position: Int) {
        // Only the first row shows its top divider; the else branch is needed because recycled
        // views keep their last visibility.
        if (position == 0) {
            holder.view.findViewById<LinearLayout>(R.id.booklibraryui_filter_item_top_divider).visibility = View.VISIBLE
        } else {
            holder.view.findViewById<LinearLayout>(R.id.booklibraryui_filter_item_top_divider).visibility = View.GONE
        }
        // filters is null until setFilters runs, and the item count is 0 until then.
        val filter = filters?.get(position) ?: return
        holder.view.findViewById<ImageView>(R.id.booklibraryuiFilterItemIcon)
            .setImageResource(filter.first.imageResourceId)
        holder.view.findViewById<TextView>(R.id.booklibraryuiFilterItem)
            .setText(filter.first.titleResourceId)
        val resources = holder.view.context?.resources ?: return
        // Both branches set a color, so a recycled row never keeps a previous highlight.
        if (filter.first == currentSelection) {
            holder.view.setBackgroundColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.booklibraryuiFilterListItemBackgroundSelected,
                    null
                )
            )
        } else {
            holder.view.setBackgroundColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.booklibraryuiFilterListItemBackground,
                    null
                )
            )
        }
        holder.view.findViewById<TextView>(R.id.booklibraryuiFilterItemCount).visibility =
            View.VISIBLE
        holder.view.findViewById<TextView>(R.id.booklibraryuiFilterItemCount).text =
            filter.second.toString()
        // Each bind sets a new listener, replacing the one from the row's previous position.
        holder.view.setOnClickListener { onClickListener(filter.first) }
    }

    override fun getItemCount(): Int {
        // No rows before setFilters.
        return filters?.size ?: 0
    }
}
