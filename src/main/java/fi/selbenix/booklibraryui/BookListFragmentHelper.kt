/*
 * Drives a grid of library entries together with its filter selector and a multi-select delete
 * mode. The owner calls setupView to build the layout manager, adapter and selector, then passes
 * per-filter lists to onBookListShouldUpdate. Filter changes come back through
 * onSelectionDidChange, which swaps the adapter's books. A long press enters delete mode, taps
 * toggle GUIDs in itemsToDelete, and select-all and delete report to the DeleteDelegate. onDestroy
 * resets delete mode and drops every view reference.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.controllers.FilterListViewSelectorController
import fi.selbenix.booklibraryui.controllers.FilterRadioGroupSelectorController
import fi.selbenix.booklibraryui.controllers.FilterSelector
import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.booklibraryui.fragments.PlaylistFragment
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import java.util.UUID

/**
 * When deleteDelegate is null the adapter gets no delete delegate, so adapter taps and long
 * presses never reach the edit-mode callbacks below.
 */
internal class BookListFragmentHelper(
    private val context: Context,
    private val listType: BookCoverOverlayProvider.Type,
    private val deleteDelegate: DeleteDelegate? = null,
    private val selectionDidChangeListener: (() -> Unit)? = null,
) : FilterSelector.SelectionListener, BookListAdapter.DeleteDelegate {

    /**
     * Null until onBookListShouldUpdate runs. Index 0 is read as the mixed list by setupView and
     * hideFilterSelectorIfNeeded.
     */
    private var bookLists: List<Pair<Filter, List<LibraryEntry>>>? = null
    var inDeleteMode: Boolean = false
        set(value) {
            // Only real changes notify. Leaving the mode empties the selection before telling the
            // delegate, then rebinds the adapter so no item still shows as selected.
            if (field != value) {
                field = value
                if (value) {
                    deleteDelegate?.onDidEnterDeleteMode()
                } else {
                    // Clear the selection
                    itemsToDelete.clear()

                    deleteDelegate?.onDidExitDeleteMode()
                    listViewAdapter?.notifyDataSetChanged()
                }
            }
        }
    private var listViewManager: RecyclerView.LayoutManager? = null
    private var listViewAdapter: BookListAdapter? = null
    private var bookTypeSelectorController: FilterSelector? = null
    private var segmentedControl: View? = null

    /**
     * A set, so select-all over already selected items adds no duplicates; it is kept across
     * filter switches.
     */
    private val itemsToDelete: MutableSet<Guid> = mutableSetOf()

    val selectedItemCount: Int
        get() = itemsToDelete.size

    val currentFilter: Filter?
        get() = bookTypeSelectorController?.currentSelection

    fun setupView(
        bookListView: RecyclerView,
        segmentedControl: RadioGroup,
        filters: List<Filter>,
        filterView: View? = null,
        filterUuid: UUID? = null,
    ) {

        // The calculator's padded item width caps the column width, so the column count follows
        // the list's width.
        val bookListItemWidthCalculator = BookListItemWidthCalculator(bookListView, BookListAdapter.ListType.VERTICAL)

        val gridLayoutManager = DynamicColumnsGridLayoutManager(context)
        gridLayoutManager.setMaxColumnWidth(bookListItemWidthCalculator.itemWidthWithPadding)
        listViewManager = gridLayoutManager
        this.segmentedControl = segmentedControl

        listViewAdapter = BookListAdapter(
            layoutInflater = LayoutInflater.from(context),
            itemWidthCalculator = bookListItemWidthCalculator,
            listType = listType,
            deleteDelegate = if (deleteDelegate != null) this else null,
            selectionListener = this::onLibraryEntrySelected
        )
        // Shows the first list if data arrived before setup; otherwise the adapter gets null until
        // onBookListShouldUpdate.
        listViewAdapter?.setBooks(bookLists?.get(0)?.second)
        bookListView.layoutManager = listViewManager
        bookListView.adapter = listViewAdapter

        // With no item animator, book swaps and selection refreshes redraw without change
        // animations.
        bookListView.itemAnimator = null

        var selector: FilterSelector? = null
        // More than three filters use the list-view selector, which needs filterView and
        // filterUuid; checkNotNull throws IllegalStateException if either is null. With exactly
        // one filter no selector exists, so currentFilter stays null.
        if (filters.size > 3) {
            checkNotNull(filterView)
            checkNotNull(filterUuid)
            segmentedControl.isVisible = false
            filterView.isVisible = true
            val listFilterController = FilterListViewSelectorController(filterView, filterUuid)
            listFilterController.updateView()
            selector = listFilterController

            filterView.setOnClickListener {
                listFilterController.showSelectorView(filters)
            }
        } else if (filters.size == 1) {
            segmentedControl.isVisible = false
            filterView?.isVisible = false
        } else {
            segmentedControl.isVisible = true
            filterView?.isVisible = false
            // currentFilter still reads the previous selector here (null on first setup), so a
            // re-setup can keep its old selection.
            selector = FilterRadioGroupSelectorController(segmentedControl, this, filters, currentFilter)
        }

        bookTypeSelectorController = selector
    }

    /**
     * Re-applies the current filter without scrolling; does nothing when no selector exists.
     */
    fun setFilter() {
        currentFilter?.let {
            updateBookListViewForFilter(it, false)
        }
    }
    fun onBookListShouldUpdate(bookLists: List<Pair<Filter, List<LibraryEntry>>>) {
        RAssert.assert(bookLists.size >= 2)

        this.bookLists = bookLists

        // With no selector it falls back to Filter.ALL; the scroll position is kept on data
        // refresh.
        updateBookListViewForFilter(currentFilter ?: Filter.ALL, false)
    }

    fun listForFilter(filter: Filter): List<LibraryEntry>? {
        // Returns the first pair whose filter matches, or null if none matches or no lists have
        // arrived.
        return bookLists?.find { it.first == filter }?.second
    }

    fun didPressSelectAllButton() {
        if (!inDeleteMode) {
            Log.warn { "Select all button pressed despite not being in edit mode." }
            return
        }

        Log.debug { "" }

        // Adds the current filter's entries to any existing selection. With no selector
        // currentFilter is null, so nothing is selected.
        currentFilter?.let { filter ->
            listForFilter(filter)?.let { selectedArray ->
                selectedArray.forEach {
                    itemsToDelete.add(it.guid)
                }
                notifyDidUpdateSelection()
            }
        }
    }

    fun didPressDeleteButton() {
        if (!inDeleteMode) {
            Log.warn { "Delete button pressed despite not being in edit mode." }
            return
        }

        Log.debug { "" }

        // Sends a copy of the selection; delete mode stays on until the owner sets inDeleteMode to
        // false.
        deleteDelegate?.onDeleteItems(itemsToDelete.toList())
    }

    fun onDestroy() {
        listViewAdapter?.onDestroy()
        // Runs while the adapter is still set, so a pending exit clears the selection, notifies
        // the delegate and rebinds before the references are dropped.
        inDeleteMode = false

        listViewManager = null
        listViewAdapter = null
        bookTypeSelectorController = null
        segmentedControl = null
    }

    private fun updateBookListViewForFilter(filter: Filter, scrollToTop: Boolean) {
        // When the selector is hidden because every entry is one type, the ALL list is shown
        // whatever filter was asked for.
        listViewAdapter?.setBooks(listForFilter(if (hideFilterSelectorIfNeeded()) Filter.ALL else filter))

        if (scrollToTop) {
            listViewManager?.scrollToPosition(0)
        }
    }
    // If a list with a single type is shown, hide the segmented control because there is nothing to select
    private fun hideFilterSelectorIfNeeded(): Boolean {
        // Applies only with the default filters on a radio group. An empty mixed list leaves
        // visibility as it is and returns false. Example: three entries each with audio and no
        // epub make audioOnly true, so the control hides and true is returned; one entry with both
        // formats keeps it visible.
        val books = bookLists ?: return false
        var segmentedControlHidden = false
        if (isUsingDefaultFilters()) {
            val mixedBooks = books[0].second
            if (mixedBooks.isNotEmpty()) {
                val epubOnly = mixedBooks.all { it.hasEpub && !it.hasAudio }
                val audioOnly = mixedBooks.all { it.hasAudio && !it.hasEpub }
                if (audioOnly || epubOnly) {
                    segmentedControlHidden = true
                    segmentedControl?.isVisible = false
                } else {
                    segmentedControl?.isVisible = true
                }
            }
        }
        return segmentedControlHidden
    }

    private fun isUsingDefaultFilters(): Boolean {
        // The filter order must match exactly, and the list-view selector never counts as default.
        return bookLists?.map { it.first } == bookListFilters && bookTypeSelectorController is FilterRadioGroupSelectorController
    }

    private fun onLibraryEntrySelected(libraryEntry: LibraryEntry) {
        // The entry's runtime type picks the details screen; any other type is logged and ignored.
        val fragment: ActionBarUpdatingFragment = when (libraryEntry) {
            is BookLibraryEntry -> BookDetailsFragment.createBookDetailsFragment(libraryEntry)
            is PlaylistResponse -> PlaylistFragment.create(libraryEntry)
            else -> {
                Log.warn { "Unknown library entry type: $libraryEntry" }
                return
            }
        }

        BookLibraryController.openFragmentInCurrentTab(fragment)
    }

    private fun notifyDidUpdateSelection() {
        // Passes the count after the change, then rebinds every item so selection marks redraw.
        deleteDelegate?.onDidUpdateSelection(itemsToDelete.size)
        listViewAdapter?.notifyDataSetChanged()
    }

    //
    // Select Cell
    //
    override fun onSelectionDidChange(filter: Filter) {
        Log.debug { "$filter" }
        // Only user-driven filter changes scroll back to the top and notify the listener.
        updateBookListViewForFilter(filter, true)
        selectionDidChangeListener?.invoke()
    }

    //
    // Edit Mode
    //
    override fun onDidSelectItem(guid: Guid) {
        Log.debug { "$guid" }
        // Toggles membership; it does not check delete mode itself.
        if (itemsToDelete.contains(guid)) {
            itemsToDelete.remove(guid)
        } else {
            itemsToDelete.add(guid)
        }
        notifyDidUpdateSelection()
    }

    override fun onDidLongPressItem(guid: Guid) {
        Log.debug { "$guid" }

        if (!inDeleteMode) {
            // A long press enters delete mode and then toggles the item, so a long press on an
            // item that is already selected deselects it.
            inDeleteMode = true
        }

        onDidSelectItem(guid)
    }

    override fun isInDeleteMode(): Boolean {
        return inDeleteMode
    }

    override fun isItemSelected(guid: Guid): Boolean {
        // Outside delete mode no item reports as selected.
        return inDeleteMode && itemsToDelete.contains(guid)
    }

    interface DeleteDelegate {
        fun onDeleteItems(guids: List<Guid>)
        fun onDidEnterDeleteMode()
        fun onDidExitDeleteMode()
        fun onDidUpdateSelection(selectedItemCount: Int)
    }

    companion object {
        /**
         * Order matters: index 0 is the mixed list and index 1 the audiobook subset.
         */
        private val bookListFilters = listOf(Filter.ALL, Filter.AUDIOBOOKS)

        fun getBookListFilters(): List<Filter> {
            return bookListFilters
        }

        fun bookListFilteredBooks(books: List<BookLibraryEntry>?): List<Pair<Filter, List<BookLibraryEntry>>> {
            // Null input gives two empty lists. Example: A with an audiobook and B without give
            // ALL [A, B] and AUDIOBOOKS [A].
            val filtered = books ?: emptyList()
            return listOf(
                getBookListFilters()[0] to filtered,
                getBookListFilters()[1] to filtered.filter { it.remoteBook.hasAudiobook },
            )
        }
    }
}
