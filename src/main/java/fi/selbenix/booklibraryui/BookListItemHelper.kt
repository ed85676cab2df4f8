/*
 * Binds one library entry into a book list item view: it sizes the cover from the entry's cover
 * dimensions and the list orientation, loads the image, fills title and author, then sets buttons,
 * selection overlay, clicks, optional tint, cover overlay, progress overlay and rating. Item width
 * and orientation come from the shared BookListItemWidthCalculator, while resource dimensions and
 * flags are read once at construction. unifiedMaxItemHeight is set from outside; when non-null it
 * changes how horizontal portrait covers are sized and how tall the cover container becomes.
 * Listeners and visibilities are reassigned on every updateView call, so each bind of a recycled
 * holder must go through it.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import fi.selbenix.booklibraryui.adapters.BookLibraryListViewHolder
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.extensions.setTintColorFromInt
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.booklibraryui.ratings.RatingViewHelper

/**
 * A null deleteDelegate means the list has no delete mode, so taps always go to selectionListener
 * and no long-press handler is installed.
 */
class BookListItemHelper(
    context: Context,
    private val itemWidthCalculator: BookListItemWidthCalculator,
    private val listType: BookCoverOverlayProvider.Type,
    private val deleteDelegate: BookListAdapter.DeleteDelegate? = null,
    private val progressOverlayEnabled: Boolean = false,
    private val selectionListener: (LibraryEntry) -> Unit
) {

    private val coverImageHeightBig = context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_height_big)
    private val coverImageHeightSmall = context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_height_small)
    private val fillCoverImages = context.resources.getBoolean(R.bool.booklibraryui_fill_book_list_cover_images)
    /**
     * True only for horizontal lists whose resources also enable the flag; only then does
     * updateView resize the cover positioning container.
     */
    private val useUnifiedCoverContainerHeight = itemWidthCalculator.listType == BookListAdapter.ListType.HORIZONTAL && context.resources.getBoolean(
        R.bool.booklibraryui_use_horizontal_book_list_unified_cover_container_height
    )

    /**
     * Any non-vertical list type gets the small height. This is the container height used when
     * unifiedMaxItemHeight is null.
     */
    private val defaultMaxCoverImageHeight = when (itemWidthCalculator.listType != BookListAdapter.ListType.VERTICAL) {
        true -> coverImageHeightSmall
        else -> coverImageHeightBig
    }

    private val ratingsProvider = Provider.ratingsProvider
    private val readBooksListStore = Provider.readBooksListStore
    private val coverInfoProvider = Provider.coverInfoProvider
    /**
     * Set from outside the class. When non-null, horizontal portrait covers scale to the item
     * width, and the container uses this height instead of defaultMaxCoverImageHeight.
     */
    var unifiedMaxItemHeight: Int? = null

    /**
     * Built only when progress overlays are enabled; a null value makes the later update call a
     * no-op.
     */
    private val bookProgressOverlay = when (progressOverlayEnabled) {
        true -> BookProgressOverlay(context)
        else -> null
    }

    fun updateView(holder: BookLibraryListViewHolder, libraryEntry: LibraryEntry, epubPosition: PositionMarker? = null, audiobookPosition: Position? = null, iconAndTextColor: Int? = null) {
        // Falls back to CoverInfo.empty when the provider or its lookup yields null.
        val coverInfo = coverInfoProvider.get()?.coverInfoForLibraryEntry(libraryEntry) ?: CoverInfo.empty
        val coverLayoutParams = holder.view.findViewById<ImageView>(R.id.bookListItemCover).layoutParams

        var width = itemWidthCalculator.itemWidth
        // The item view always takes the calculator width. Later changes to the local width affect
        // only the cover and the image request.
        holder.view.layoutParams.width = width

        var height: Int
        when (itemWidthCalculator.listType == BookListAdapter.ListType.VERTICAL) {
            true -> {
                // Vertical items, we show all the cover images with the same width, the size of the container
                if (coverInfo.height > coverInfo.width) {
                    // Portrait image; scale and fill the maximum height
                    val maxHeight = when (fillCoverImages) {
                        // Fill mode uses the fixed big height; otherwise the cover keeps its
                        // aspect ratio at the item width, e.g. width 300 and a 200x400 cover gives
                        // 300/200*400 = 600.
                        true -> coverImageHeightBig
                        else -> (width.toFloat() / coverInfo.width * coverInfo.height).toInt()
                    }

                    height = maxHeight
                    coverLayoutParams.height = height
                } else {
                    // Landscape (or square) image; scale to the item width
                    height = setWideCoverParams(width, coverInfo, coverLayoutParams)
                }
            } else -> {
            // Horizontal items; we adjust the item width, and fill the height
            if (coverInfo.height > coverInfo.width) {
                // Portrait image; with a unified height, scale to the item width, otherwise fill the fixed height
                val unifiedMaxHeight = (if (unifiedMaxItemHeight != null) {
                    // Unified mode keeps the aspect ratio at the item width, e.g. width 200 and a
                    // 300x450 cover gives height 300.
                    coverLayoutParams.width = width
                    coverLayoutParams.height = (width.toFloat() / coverInfo.width * coverInfo.height).toInt()
                    true
                } else {
                    false
                })

                if (!unifiedMaxHeight) {
                    val maxHeight = coverImageHeightSmall
                    if (!fillCoverImages) {
                        // Without fill, the width shrinks to keep the aspect ratio at the small
                        // height, e.g. height 240 and a 300x600 cover gives factor 0.4 and width
                        // 120. Fill mode keeps the item width and stretches.
                        val scaleFactor = maxHeight.toFloat() / coverInfo.height
                        width = (coverInfo.width * scaleFactor).toInt()
                    }
                    coverLayoutParams.width = width
                    coverLayoutParams.height = maxHeight
                }
            } else {
                // Landscape (or square) image; scale to the item width
                setWideCoverParams(width, coverInfo, coverLayoutParams)
            }
            // Both horizontal branches leave the final size in the layout params, so it is read
            // back here for the image request.
            height = coverLayoutParams.height
            width = coverLayoutParams.width
        }
        }
        val coverImageURL = coverInfo.url
        // The computed width and height are passed so the loaded image matches the cover slot.
        CoverImageLoading.loadCover(coverImageURL, holder.view.findViewById<ImageView>(R.id.bookListItemCover), width, height)
        holder.view.findViewById<TextView>(R.id.bookListItemTitle).text = libraryEntry.title
        holder.view.findViewById<TextView>(R.id.bookListItemAuthor).text = libraryEntry.authorOrArtist

        // Show the read and listen buttons that apply to this entry
        setBookListItemButtonStates(libraryEntry, holder.view)

        val overlayView = holder.view.findViewById<View>(R.id.booklibraryuiBookListItemCoverSelectedOverlay)
        // The delegate call is null when there is no delegate, which, like false, hides the
        // overlay.
        overlayView.visibility = when (deleteDelegate?.isItemSelected(libraryEntry.guid)) {
            true -> View.VISIBLE
            else -> View.GONE
        }

        // In delete mode a tap toggles the entry's selection through the delegate instead of
        // opening it.
        holder.view.setOnClickListener {
            deleteDelegate?.let {
                if (it.isInDeleteMode()) {
                    it.onDidSelectItem(libraryEntry.guid)
                } else {
                    selectionListener(libraryEntry)
                }
            } ?: run {
                selectionListener(libraryEntry)
            }
        }
        deleteDelegate?.let { delegate ->
            holder.view.setOnLongClickListener {
                // Returning true consumes the long press so it does not also fire the click
                // listener.
                delegate.onDidLongPressItem(libraryEntry.guid)
                true
            }
        }

        if (useUnifiedCoverContainerHeight) {
            val layoutParams = holder.view.findViewById<View>(R.id.booklibraryuiBookListItemCoverPositioningContainer).layoutParams
            // Falls back to the list-type default height when no unified height has been supplied.
            layoutParams.height = unifiedMaxItemHeight ?: defaultMaxCoverImageHeight
        }

        // Only applied when a colour is given; otherwise the views keep whatever tint and text
        // colour they already have.
        iconAndTextColor?.let { color ->
            holder.view.findViewById<ImageView>(R.id.bookListReadButton).setTintColorFromInt(color)
            holder.view.findViewById<ImageView>(R.id.bookListReadDiskButton).setTintColorFromInt(color)
            holder.view.findViewById<ImageView>(R.id.bookListListenButton).setTintColorFromInt(color)
            holder.view.findViewById<ImageView>(R.id.bookListListenDiskButton).setTintColorFromInt(color)
            holder.view.findViewById<TextView>(R.id.bookListItemTitle).setTextColor(color)
            holder.view.findViewById<TextView>(R.id.bookListItemAuthor).setTextColor(color)
        }

        BookCoverOverlayHandler.updateCoverOverlay(libraryEntry, holder.view, listType)

        // Completion defaults to false when the store or its value is null, and music entries
        // always hide the overlay.
        bookProgressOverlay?.update(
            containerView = holder.view.findViewById(R.id.booklibraryui_progress_overlay),
            progressView = holder.view.findViewById(R.id.booklibraryui_progress_overlay_text),
            epubPosition = epubPosition,
            audiobookPosition = audiobookPosition,
            isCompleted = readBooksListStore.get()?.value?.isCompleted(libraryEntry.guid) ?: false,
            alwaysHide = libraryEntry.isMusic
        )

        RatingViewHelper.setImagesAndResourcesIfNeeded(
            ratingsProvider,
            libraryEntry.guid,
            RatingViewHelper.Type.LIST_ITEM,
            holder.view.findViewById<LinearLayout>(R.id.booklibraryuiBookListItemRatingContainer),
            holder.view.findViewById<TextView>(R.id.booklibraryuiBookListItemRatingLabel),
            holder.view.findViewById<ImageView>(R.id.booklibraryuiBookListItemRatingIcon)
        )
    }

    /**
     * Scales the cover to the given width with its aspect ratio, e.g. width 300 and a 400x300
     * cover gives factor 0.75 and height 225. The vertical branch uses the returned height; the
     * horizontal branch reads it back from the params.
     */
    private fun setWideCoverParams(width: Int, coverInfo: CoverInfo, coverLayoutParams: ViewGroup.LayoutParams): Int {
        val scaleFactor = width.toFloat() / coverInfo.width
        coverLayoutParams.width = width
        val height = (coverInfo.height * scaleFactor).toInt()
        coverLayoutParams.height = height
        return height
    }
}
