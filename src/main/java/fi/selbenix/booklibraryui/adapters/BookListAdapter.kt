/*
 * Feeds a RecyclerView with library entries and draws each one through BookListItemHelper,
 * together with any stored epub or audiobook position for that entry. Position tracking runs only
 * when the progress overlay resource is on and a DeleteDelegate is supplied. In that case setBooks
 * moves the position listeners from the old list to the new one and asks for current positions,
 * and each later position change updates the cached maps and redraws the matching row. All items
 * can share one height derived from the tallest cover ratio, recomputed whenever the width
 * calculator reports a size change. onDestroy releases the width calculator and the position
 * listeners.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookListItemHelper
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.controllers.PositionUpdate
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.common.Guid
import fi.selbenix.common.promise.ProviderSingleWrapper

class BookListAdapter(
    private val layoutInflater: LayoutInflater,
    private val itemWidthCalculator: BookListItemWidthCalculator,
    private val listType: BookCoverOverlayProvider.Type,
    private val deleteDelegate: DeleteDelegate? = null,
    private val shouldCalculateMaxHeightForUnifiedCoverContainerHeight: Boolean = false,
    private val iconAndTextColor: Int? = null,
    private val selectionListener: (LibraryEntry) -> Unit
) : RecyclerView.Adapter<BookLibraryListViewHolder>() {
    /**
     * Besides being passed to the item helper, a non-null delegate is also required for the
     * progress overlay and position tracking.
     */
    interface DeleteDelegate {
        fun isInDeleteMode(): Boolean
        fun isItemSelected(guid: Guid): Boolean
        fun onDidLongPressItem(guid: Guid)
        fun onDidSelectItem(guid: Guid)
    }

    enum class ListType {
        VERTICAL,
        HORIZONTAL
    }

    private val progressOverlayEnabled: Boolean = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_progress_overlay_enabled)
    private val coverInfoProvider: ProviderSingleWrapper<CoverInfoProvider> = Provider.coverInfoProvider
    private val bookPositions: ProviderSingleWrapper<BookPositions>?
    private val bookListItemHelper: BookListItemHelper
    private var books: List<LibraryEntry>? = null
    /**
     * Null until the first position request answers; until then the listener's put and remove
     * calls do nothing and rows draw without positions.
     */
    private var epubPositions: MutableMap<Guid, PositionMarker>? = null
    private var audiobookPositions: MutableMap<Guid, fi.selbenix.booklibraryui.audiobooks.Position>? = null

    /**
     * Called for each registered guid; a null position removes the stored one. The row is found by
     * guid in the current list, and only that row is redrawn, or nothing if the book is no longer
     * listed.
     */
    private val bookPositionListener = PositionUpdate(false) { guid: Guid, epubPosition: PositionMarker?, audiobookPosition: fi.selbenix.booklibraryui.audiobooks.Position? ->
        if (epubPosition != null) {
            epubPositions?.put(guid, epubPosition)
        } else {
            epubPositions?.remove(guid)
        }

        if (audiobookPosition != null) {
            audiobookPositions?.put(guid, audiobookPosition)
        } else {
            audiobookPositions?.remove(guid)
        }

        val books = this.books
        val index = books?.indexOfFirst { it.guid == guid } ?: -1
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    init {
        // Ids come from getItemId, which hashes the guid, so a row keeps its identity when the
        // list is reordered.
        setHasStableIds(true)
        itemWidthCalculator.listener = (object : BookListItemWidthCalculator.Listener {
            override fun onItemSizeChanged() {
                // A new item width changes the unified height, so it is recomputed before every
                // row is redrawn.
                setUnifiedMaxItemHeightIfNeeded(books)
                notifyDataSetChanged()
            }
        })

        // Both the resource flag and a DeleteDelegate are required; otherwise bookPositions stays
        // null and every position step is skipped.
        val progressOverlayEnabled = this.progressOverlayEnabled && deleteDelegate != null
        this.bookPositions = if (progressOverlayEnabled) Provider.bookPositions else null
        this.bookListItemHelper = BookListItemHelper(
            context = layoutInflater.context,
            itemWidthCalculator = itemWidthCalculator,
            listType = listType,
            deleteDelegate = deleteDelegate,
            progressOverlayEnabled = progressOverlayEnabled,
            selectionListener = selectionListener
        )
    }

    fun setBooks(books: List<LibraryEntry>?) {
        // Runs before this.books is replaced, because it needs the old list to unregister that
        // list's listeners.
        updateBookPositions(this.books, books)
        this.books = books
        setUnifiedMaxItemHeightIfNeeded(books)
        notifyDataSetChanged()
    }

    fun onDestroy() {
        itemWidthCalculator.onDestroy()
        // Unregisters the listener only for the books shown now; earlier lists were already
        // unregistered in setBooks.
        bookPositions?.get { positions ->
            books?.forEach { book ->
                positions.unregister(book.guid, bookPositionListener)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookLibraryListViewHolder {
        val itemView = layoutInflater.inflate(R.layout.booklibraryui_book_list_item, parent, false)
        return BookLibraryListViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BookLibraryListViewHolder, position: Int) {
        // Rows bind nothing while the list is null.
        val book = books?.get(position) ?: return
        val epubPosition = epubPositions?.get(book.guid)
        val audiobookPosition = audiobookPositions?.get(book.guid)
        val iconAndTextColorRes = iconAndTextColor
        bookListItemHelper.updateView(holder, book, epubPosition, audiobookPosition, iconAndTextColorRes)
    }

    override fun getItemCount(): Int = books?.size ?: 0

    override fun getItemId(position: Int): Long {
        return books?.get(position)?.guid?.hashCode()?.toLong() ?: RecyclerView.NO_ID
    }

    private fun updateBookPositions(oldBooks: List<LibraryEntry>?, newBooks: List<LibraryEntry>?) {
        bookPositions?.get { positions ->
            oldBooks?.forEach { book ->
                positions.unregister(book.guid, bookPositionListener)
            }
            newBooks?.forEach { book ->
                positions.register(book.guid, bookPositionListener)
            }
            newBooks?.let {
                val guids = ArrayList<Guid>(it.size)
                it.forEach { book ->
                    guids.add(book.guid)
                }
                // The answer replaces both caches and redraws every row.
                positions.requestUpdate(guids) { epubPositions, audiobookPositions ->
                    this.epubPositions = if (epubPositions is MutableMap<Guid, PositionMarker>) {
                        epubPositions
                    } else {
                        epubPositions.toMutableMap()
                    }
                    this.audiobookPositions = if (audiobookPositions is MutableMap<Guid, fi.selbenix.booklibraryui.audiobooks.Position>) {
                        audiobookPositions
                    } else {
                        audiobookPositions.toMutableMap()
                    }
                    notifyDataSetChanged()
                }
            }
        }
    }

    private fun setUnifiedMaxItemHeightIfNeeded(books: List<LibraryEntry>?) {
        books?.let {
            // With the option off, nothing is computed and the helper's height is left as it was.
            if (!shouldCalculateMaxHeightForUnifiedCoverContainerHeight) {
                return
            }

            var largestScaleFactor = -1f

            it.forEach { book ->
                val coverInfo: CoverInfo = coverInfoProvider.get()?.coverInfoForLibraryEntry(book) ?: CoverInfo.empty

                // Height-to-width ratio: a cover 400 wide and 600 high gives 1.5.
                val coverInfoScaleFactor = coverInfo.height.toFloat() / coverInfo.width.toFloat()
                if (coverInfoScaleFactor > largestScaleFactor) {
                    largestScaleFactor = coverInfoScaleFactor
                }
            }

            // If no cover gave a positive ratio, the previous unified height is kept. Otherwise,
            // with a ratio of 1.5 and an item width of 200, every item gets a height of 300.
            if (largestScaleFactor > 0f) {
                val viewWidth = itemWidthCalculator.itemWidth
                val largestBookHeight = (viewWidth * largestScaleFactor).toInt()
                bookListItemHelper.unifiedMaxItemHeight = largestBookHeight
            }
        }
    }
}
