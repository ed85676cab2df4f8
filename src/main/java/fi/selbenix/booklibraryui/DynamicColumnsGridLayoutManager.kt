/*
 * Recomputes the grid's column count from its laid-out width and a maximum column width, both when
 * that maximum is set and before every layout pass.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid with as many columns as fit the width at the given maximum column width.
 */
class DynamicColumnsGridLayoutManager(context: Context?) : GridLayoutManager(context, 1) {
    /**
     * Zero until set; while zero the span count stays as it was, initially one.
     */
    private var maxColumnWidth: Int = 0

    fun setMaxColumnWidth(px: Int) {
        maxColumnWidth = px
        updateSpanCount()
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // The width is known here, so the count is corrected before children are placed.
        updateSpanCount()
        super.onLayoutChildren(recycler, state)
    }

    private fun updateSpanCount() {
        val availableWidth = width - paddingLeft - paddingRight
        // Skips the update before the first layout, when width is still zero.
        if (maxColumnWidth > 0 && availableWidth > 0) {
            // Example: 1000 px available with a 300 px maximum gives 1000 / 300 = 3 columns; a
            // width under one maximum still gives 1.
            val columns = maxOf(1, availableWidth / maxColumnWidth)
            if (columns != spanCount) {
                spanCount = columns
            }
        }
    }
}
