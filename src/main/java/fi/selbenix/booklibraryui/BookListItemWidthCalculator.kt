/*
 * Supplies the list item width shared by BookListItemHelper. Horizontal lists keep the fixed small
 * width. Vertical lists start at the big width and, on each global layout, recompute it so two
 * items plus padding fit across the view, capped at the big width, and notify the listener when it
 * changes. onDestroy removes the layout observer.
 */
package fi.selbenix.booklibraryui

import android.view.View
import android.view.ViewTreeObserver

import fi.selbenix.booklibraryui.adapters.BookListAdapter

class BookListItemWidthCalculator(private val view: View, val listType: BookListAdapter.ListType) {

    interface Listener {
        fun onItemSizeChanged()
    }

    // Map width of entire view to width of list item, when we show two items and some padding
    private val padding = view.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_padding_side)
    private val maxWidth = view.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_big)
    private var viewWidth = 0
    var itemWidth = if (listType == BookListAdapter.ListType.VERTICAL) {
        view.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_big)
    } else {
        view.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_small)
    }
        private set
    /**
     * Computed once from the initial width and not updated when layoutUpdated changes itemWidth.
     */
    val itemWidthWithPadding = itemWidth + (2 * padding)

    var listener: Listener? = null

    // Vertical lists recalculate the item width when the layout changes
    private val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        layoutUpdated()
    }

    init {
        if (listType == BookListAdapter.ListType.VERTICAL) {
            view.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

    fun onDestroy() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    private fun layoutUpdated() {
        val width = view.width
        // Skips unchanged widths and widths that leave no positive space after four paddings.
        if (width != viewWidth && width > padding * 4 + 1) {
            val calculatedItemWidth = calculateItemWidth(width)
            if (calculatedItemWidth != itemWidth) {
                itemWidth = calculatedItemWidth
                listener?.onItemSizeChanged()
            }
            // Recorded even when the item width is unchanged, so the same view width is not
            // recalculated.
            viewWidth = width
        }
    }

    private fun calculateItemWidth(viewWidth: Int): Int {
        // Two items with padding on both sides, e.g. view width 1080 and padding 20 gives (1080 -
        // 80) / 2 = 500, then capped at maxWidth.
        val itemWidth = (viewWidth - (4 * padding)) / 2

        return when (itemWidth > maxWidth) {
            true -> maxWidth
            else -> itemWidth
        }
    }
}
