/*
 * Drives a RecyclerView inside a DrawerLayout. Adapter position 0 is a progress header, and
 * position n (from 1) shows toc entry n-1. State sits in three fields: toc, selected and header.
 * Each setter rebinds the adapter, so callers push the toc with setToc, the selection with
 * selectEntry or updateProgress, and the header text with updateProgressHeader. Row taps go out
 * through onEntrySelected.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.graphics.Typeface
import android.support.v4.media.session.PlaybackStateCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The table of contents in the player's side drawer: a header with the book's progress, then one
 * row per toc entry, the current one in bold. Tapping a row selects it and closes the drawer.
 */
class TocViewManager(
    private val drawerView: RecyclerView,
    private val drawerLayout: DrawerLayout,
    private val onEntrySelected: (TocEntry) -> Unit,
) {
    /**
     * Null until setToc is called; until then the list shows only the header.
     */
    private var toc: Toc? = null
    /**
     * Checked against each row with isSameEntry to pick the bold row.
     */
    private var selected: TocEntry? = null
    /**
     * Last header text shown, kept so an unchanged text causes no rebind.
     */
    private var header = ""
    private val adapter = Adapter()

    init {
        drawerView.layoutManager = LinearLayoutManager(drawerView.context)
        drawerView.adapter = adapter
    }

    fun setToc(toc: Toc) {
        this.toc = toc
        // The whole list is rebound, since the entry count and every row may change.
        adapter.notifyDataSetChanged()
    }

    fun selectEntry(entry: TocEntry?) {
        selected = entry
        // Every row is rebound because both the old and the new bold row must change.
        adapter.notifyDataSetChanged()
    }

    fun updateProgressHeader(totalProgress: Int, totalRemainingDuration: Int) {
        // The remaining duration is negated before formatting, e.g. 120 s left is passed as -120;
        // how the sign shows depends on DurationFormatter.
        val text = DurationFormatter.formatSeconds(totalProgress) + " / " +
            DurationFormatter.formatSeconds(-totalRemainingDuration)
        if (text != header) {
            header = text
            // Only the header row, position 0, is rebound.
            adapter.notifyItemChanged(0)
        }
    }

    fun updateProgress(state: PlaybackStateCompat?, entry: TocEntry?) {
        // Reselects when the entry differs from the selection or is null, but only once a playback
        // state exists; a null entry with a state clears the selection.
        if (entry?.isSameEntry(selected) != true && state != null) {
            selectEntry(entry)
        }
    }

    fun isDrawerOpen(): Boolean = drawerLayout.isDrawerOpen(drawerView)

    fun closeDrawer() = drawerLayout.closeDrawer(drawerView)

    fun openDrawer(current: TocEntry?) {
        // A null toc counts as not found, like an entry missing from it.
        val index = toc?.indexOf(current) ?: -1
        if (index >= 0) {
            // Shifted by one for the header row, e.g. entry index 3 scrolls to position 4.
            drawerView.scrollToPosition(index + 1)
        }
        drawerLayout.openDrawer(drawerView)
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * One extra item for the header, so a missing toc still gives a count of 1.
         */
        override fun getItemCount() = (toc?.entries?.size ?: 0) + 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // 12 dp of padding converted to pixels for the screen density.
            val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, parent.resources.displayMetrics).toInt()
            val view = TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(padding, padding, padding, padding)
                gravity = Gravity.CENTER_VERTICAL
            }
            // Rows are plain TextViews, so the holder needs no fields.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView as TextView
            if (position == 0) {
                view.text = header
                view.setTypeface(null, Typeface.BOLD)
                // With one view type, a recycled row view can become the header, so its click
                // listener is cleared.
                view.setOnClickListener(null)
                return
            }
            // A position with no matching entry keeps whatever it showed before.
            val entry = toc?.entries?.getOrNull(position - 1) ?: return
            // Shows a 1-based number, e.g. index 0 as "1. ", an empty title when null, then the
            // duration.
            view.text = "${entry.index + 1}. ${entry.title ?: ""}  ${DurationFormatter.formatSeconds(entry.duration)}"
            // The typeface is set on every bind because the recycled view may still be bold from
            // another row.
            view.setTypeface(null, if (entry.isSameEntry(selected)) Typeface.BOLD else Typeface.NORMAL)
            view.setOnClickListener {
                onEntrySelected(entry)
                closeDrawer()
            }
        }
    }
}
