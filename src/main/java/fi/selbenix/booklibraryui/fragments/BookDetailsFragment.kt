/*
 * Shows the detail page for one library book, or for one audio track of it, as chosen by the
 * fragment's arguments bundle. onCreate starts the metadata and ratings loads. onViewCreated
 * applies the current library, wires the actions button and subscribes to the related-items and
 * song-list streams. Every library update re-registers the per-format download listeners and
 * redraws through updateAllViews, which ends in updateDynamicViews; download events feed back into
 * updateDynamicViews alone. When the book, or the requested track, is missing from the library,
 * the fragment pops itself off the back stack. Teardown is split: onDestroyView clears the view
 * subscriptions, and onDestroy sets viewClosed and unregisters every listener.
 */
package fi.selbenix.booklibraryui.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import fi.selbenix.booklibraryui.BookCoverOverlayHandler
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookProgressOverlay
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.RelatedItemsHelper
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.controllers.BookActionsMenuController
import fi.selbenix.booklibraryui.controllers.DetailSongListController
import fi.selbenix.booklibraryui.controllers.PositionUpdate
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.LibraryContentFeedHolder
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.fragments.details.DetailListMode
import fi.selbenix.booklibraryui.fragments.details.DownloadProgressTracker
import fi.selbenix.booklibraryui.fragments.details.configureBookActionsButton
import fi.selbenix.booklibraryui.fragments.details.detailViewStrings
import fi.selbenix.booklibraryui.fragments.details.populateDetails
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.ratings.RateViewPresenter
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readinglist.ReadingListViewController
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.tryCatch
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.common.utils.postDelayed
import io.reactivex.disposables.CompositeDisposable
import java.net.URL
import kotlin.jvm.internal.Ref

/**
 * Everything the fragment shows comes from its arguments bundle, read again on each access. book,
 * bookMetadata and rateViewPresenter start as null and are filled in asynchronously, so every
 * reader must cope with null.
 */
class BookDetailsFragment : ActionBarUpdatingFragment() {
    /**
     * There is one listener per BookType, created once, so that the same instances can later be
     * passed to unregister. Each listener keeps its type for startOpeningBookIfPending.
     */
    private val epubListener = libraryEntryListener(BookType.EPUB)
    private val audiobookListener = libraryEntryListener(BookType.AUDIOBOOK)
    private val editionListener = libraryEntryListener(BookType.EDITION)

    /**
     * These Provider values are read once, when the fragment is constructed. articleOpener,
     * bookLoadingController and analytics below are getters instead, so they read Provider again
     * on every use.
     */
    private val metadataProvider = Provider.bookMetadataProvider
    private val bookPositions = Provider.bookPositions
    private val bookEventLogger = Provider.bookEventLogger
    private val ratingsProvider = Provider.ratingsProvider
    private val positionSyncService = Provider.positionSyncService
    private val readBooksListStore = Provider.readBooksListStore

    private val relatedItemsHelper = RelatedItemsHelper()
    private val disposeBag = CompositeDisposable()

    /**
     * Stays null until onBookLibraryUpdated finds the guid in the library. It is internal so that
     * the callback classes in this module can read it.
     */
    internal var book: BookLibraryEntry? = null
    internal var bookMetadata: BookMetadata? = null
    internal var rateViewPresenter: RateViewPresenter? = null

    /**
     * Set to true only in onDestroy. Most of the download listener callbacks check it, so that
     * they skip UI work once the fragment is destroyed.
     */
    private var viewClosed = false
    /**
     * Filled from a dimen resource in onCreate. While it is null, coverDimensions returns null,
     * and cover sizing, song population and the blurred background are all skipped.
     */
    private var coverImageWidth: Int? = null
    private val songListController = DetailSongListController()
    private val downloadProgressTracker = DownloadProgressTracker()
    private var bookActionsButton: View? = null
    /**
     * Holds a value only while the actions menu is open: it is set in openBookActionsMenu and
     * cleared in onDidCloseDialog. updateDynamicViews refreshes the menu only while it holds a
     * value.
     */
    internal var bookActionsMenuController: BookActionsMenuController? = null
    internal var progressOverlay: BookProgressOverlay? = null
    private var readingListController: ReadingListViewController? = null

    // used to not reload cover if not needed
    private var loadedBackgroundCoverUrl: URL? = null

    private var actionBarId: Int? = null

    override fun getActionBarId(): Int? = actionBarId

    /**
     * Returns null for a transparent bar, so that the cover shows through with no title. Otherwise
     * it returns the remote title, which is also null before book is set.
     */
    override fun getActionBarTitle(): String? {
        return if (getHasTransparentActionBar()) {
            null
        } else {
            book?.remoteBook?.title
        }
    }

    /**
     * A null context, such as when the fragment is detached, makes the comparison with true yield
     * false, so each of these config flags then reads as off.
     */
    private fun getHasTransparentActionBar(): Boolean {
        return context?.resources?.getBoolean(R.bool.booklibraryui_book_detail_view_transparent_action_bar) == true
    }

    internal fun getShowReviewCount(): Boolean {
        return context?.resources?.getBoolean(R.bool.booklibraryui_show_review_count_container) == true
    }

    private fun getShowSecondaryGradient(): Boolean {
        return context?.resources?.getBoolean(R.bool.booklibraryui_show_secondary_gradient) == true
    }

    private fun getProgressOverlayEnabled(): Boolean {
        return context?.resources?.getBoolean(R.bool.booklibraryui_progress_overlay_enabled) == true
    }

    private val articleOpener
        get() = Provider.articleOpener

    private val bookLoadingController
        get() = Provider.bookLoadingController

    private val analytics
        get() = Provider.analyticsLogger

    /**
     * Parsed from the arguments on every access. It is null when there are no arguments or no
     * EXTRA_GUID key, and most methods then do nothing.
     */
    private val guid
        get() = arguments?.getString(EXTRA_GUID)?.let { Guid.newGuid(it) }

    /**
     * Bundle.getInt returns 0 for a missing key, so whenever arguments exist the result is
     * values()[stored]. For example, stored 2 gives values()[2], and a missing key gives
     * values()[0]. The book kind and the BOOK fallback are used only when there are no arguments
     * at all.
     */
    private val mediaKind
        get() = arguments?.getInt(EXTRA_MEDIAKIND)?.let { MediaKind.values()[it] }
            ?: book?.kind ?: MediaKind.BOOK

    /**
     * Same Bundle rule as mediaKind: a missing key gives ordinal 0, which is BOOK.
     */
    private val viewMode
        get() = arguments?.getInt(EXTRA_DETAILMODE)?.let { ViewMode.values()[it] } ?: ViewMode.BOOK

    /**
     * Only createTrackDetailsFragment stores this key, so it is non-null exactly in track mode.
     */
    private val trackGuid
        get() = arguments?.getString(EXTRA_TRACK_GUID)?.let { Guid.newGuid(it) }

    /**
     * Drops position updates that arrive while there is no view. Otherwise it forwards the guid,
     * marker and position, together with the live view, to a read-books-list callback.
     */
    internal val bookPositionListener = PositionUpdate(true) { guid, bookPositionMarker, position ->
        val fragmentView = view ?: return@PositionUpdate
        readBooksListStore.get(BookDetailsPositionOverlayCallback(guid, this, fragmentView, bookPositionMarker, position))
    }

    /**
     * Under a transparent action bar, the scroll view gets no top margin and the custom bar
     * container is made transparent, so content draws beneath the bar. Otherwise the margin equals
     * the bar height. The cast requires the scroll view's parent to be a FrameLayout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.booklibraryui_fragment_book_details, container, false)
        (view.findViewById<ScrollView>(R.id.booklibraryui_detail_scroll_view).layoutParams as FrameLayout.LayoutParams).apply {
            if (getHasTransparentActionBar()) {
                topMargin = 0
                view.findViewById<LinearLayout>(R.id.booklibraryui_custom_action_bar_container).setBackgroundColor(Color.TRANSPARENT)
            } else {
                topMargin = resources.getDimensionPixelSize(R.dimen.booklibraryui_action_bar_height)
            }
        }
        inflateTitleAuthorView(inflater, view)
        if (getShowReviewCount()) {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailReviewCountContainer).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailReviewCountContainer).visibility = View.GONE
        }
        if (getShowSecondaryGradient()) {
            view.findViewById<FrameLayout>(R.id.booklibraryuiSecondaryGradient).visibility = View.VISIBLE
        } else {
            view.findViewById<FrameLayout>(R.id.booklibraryuiSecondaryGradient).visibility = View.GONE
        }
        // The overlay exists only when the config flag is on; otherwise progressOverlay stays null
        // for its users.
        if (getProgressOverlayEnabled()) {
            progressOverlay = BookProgressOverlay(view.context)
        }
        return view
    }

    /**
     * The analytics call is posted with zero delay, so it runs on a later pass of the current
     * looper, after onCreate has returned. guid is read again at that point.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AndroidVersionUtils.currentLooperHandler().postDelayed(0L) {
            guid?.let { analytics.didOpenBookDetailsView(activity, it) }
        }

        loadMetadata { metadata ->
            bookEventLogger.get(BookDetailsOpenedLogCallback(metadata))
        }
        // Singles.all returns results in list order, so index 0 is the ratings provider and index
        // 1 is the event logger. The presenter is built only when both ratings and guid exist; a
        // null logger is passed through as is.
        Singles.all(listOf(ratingsProvider.single, bookEventLogger.single)) {
            val ratings = (it[0] as Optional<*>).value as RatingsProvider?
            val guid = guid
            val bookEventLogger = (it[1] as Optional<*>).value as BookEventLogger?
            if (ratings != null && guid != null) {
                rateViewPresenter = RateViewPresenter(ratings, guid, bookEventLogger, Provider.tokenProvider)
            }
        }

        // Read here, before any view exists, so that coverDimensions already works when
        // onViewCreated triggers the first updateAllViews.
        coverImageWidth = context?.resources?.getDimensionPixelSize(R.dimen.booklibraryui_book_detail_cover_width)
        bookLoadingController.clearPromptState()
    }

    /**
     * When a content feed exists, the current library is applied at once, so the page fills in
     * without waiting for the next library update.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (LibraryContentFeedHolder.hasLibraryContentFeed) {
            BookLibraryHolder.bookLibrary?.let { onBookLibraryUpdated(it) }
        }
        // Returns the button view; a click opens the actions menu.
        bookActionsButton = configureBookActionsButton(view, viewMode) {
            openBookActionsMenu()
        }
        // Registers this fragment for position updates. onDestroy sends the matching unregister
        // callback for the same guid.
        guid?.let { bookPositions.get(BookDetailsRegisterPositionCallback(it, this)) }
        // These subscriptions go into disposeBag. onDestroyView clears it, so each recreated view
        // subscribes again.
        disposeBag.addAll(
            relatedItemsHelper.bookSelected.subscribe { onBookSelected(it) },
            songListController.didClickCover.subscribe { openAudiobook(it) },
            songListController.didClickItem.subscribe { showDetailsForTrack(it) }
        )
    }

    override fun onResume() {
        super.onResume()

        // let returns the Boolean from closeFragmentIfBookNotAvailable, which is never null, so
        // the elvis branch runs only when guid is null. The call with no arguments then finds no
        // book and pops the fragment.
        guid?.let {
            bookPositions.get(BookDetailsRequestUpdateCallback(it))

            closeFragmentIfBookNotAvailable(it, trackGuid)
        } ?: closeFragmentIfBookNotAvailable()

        positionSyncService.get(BookDetailsUploadPositionsCallback)
    }

    /**
     * Runs on library changes and once from onViewCreated. It returns early when the guid is
     * missing, when the fragment closed itself, or when the library lacks the book.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        val guid = guid ?: return

        if (closeFragmentIfBookNotAvailable(guid, trackGuid)) return
        val book = bookLibrary.book(guid) ?: return

        // Unregistering before this.book is reassigned removes the listeners from the previous
        // entry, which is null the first time. Registration is then moved to the new entry, so
        // events are never delivered twice.
        bookLoadingController.unregister(this.book, epubListener, audiobookListener, editionListener)
        bookLoadingController.register(book, epubListener, audiobookListener, editionListener)

        // Removing before adding keeps the song list controller registered once, even though this
        // method runs many times.
        bookLibrary.removeAudiobookPlayerEventListener(songListController)
        bookLibrary.addAudiobookPlayerEventListener(songListController)

        this.book = book
        updateAllViews(book)
    }

    /**
     * A book is looked up only for a non-null bookGuid, and a track only for a non-null trackGuid;
     * a missing library makes both null. The fragment pops and returns true when the book is
     * missing, or when a track was asked for and is missing. For example, a known book with
     * trackGuid null returns false.
     */
    private fun closeFragmentIfBookNotAvailable(bookGuid: Guid? = null, trackGuid: Guid? = null): Boolean {
        val book = bookGuid?.let { BookLibraryHolder.bookLibrary }?.let { bookLibrary -> bookGuid?.let { bookLibrary.book(bookGuid) } }
        val track = trackGuid?.let { BookLibraryHolder.bookLibrary }?.let { bookLibrary -> trackGuid?.let { bookLibrary.albumTrack(trackGuid) } }

        return if (book == null || (trackGuid != null && track == null)) {
            tryCatch {
                CompatUtils.getCompatFragmentManager(this)?.popBackStack()
            }
            true
        } else {
            false
        }
    }

    /**
     * clear, rather than dispose, leaves disposeBag usable for the subscriptions of the next view.
     */
    override fun onDestroyView() {
        relatedItemsHelper.onDestroyView()
        disposeBag.clear()
        super.onDestroyView()
    }

    /**
     * viewClosed is set first, so listener callbacks that are still delivered become no-ops. After
     * this, dispose makes disposeBag unusable.
     */
    override fun onDestroy() {
        viewClosed = true
        bookLoadingController.unregister(book, epubListener, audiobookListener, editionListener)
        BookLibraryHolder.bookLibrary?.removeAudiobookPlayerEventListener(songListController)

        guid?.let { bookPositions.get(BookDetailsUnregisterPositionCallback(it, this)) }
        disposeBag.dispose()
        super.onDestroy()
    }

    /**
     * Returns without loading when there is no guid. Each call creates its own BooleanRef, false
     * at first, and passes it with firstLoadCallback to the metadata callback, which shares this
     * fragment for later redraws.
     */
    private fun loadMetadata(firstLoadCallback: (BookMetadata) -> Unit) {
        val guid = guid ?: return
        val mediaKind = mediaKind

        val firstLoadDone = Ref.BooleanRef()
        metadataProvider.get(BookDetailsMetadataProviderCallback(guid, mediaKind, this, firstLoadDone, firstLoadCallback))
    }

    /**
     * Builds the controller at most once per fragment. When book is not set yet, the method
     * returns without building it, so a later updateAllViews tries again.
     */
    private fun configureReadingList(view: View) {
        if (readingListController != null) {
            return
        }
        val book = book ?: return
        val provider = Provider.tokenProvider
        val button = view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryReadingListButton)
        readingListController = ReadingListViewController(button, book, provider)
    }

    /**
     * Track mode reuses the reading-list button: it clears the selection, relabels the button, and
     * on click opens the playlist picker. The click does nothing unless both the book guid and the
     * track guid are present.
     */
    private fun configureAddToPlaylist(view: View) {
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryReadingListButton).isSelected = false
        view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryReadingListButtonLabel).text =
            getString(R.string.booklibraryui_secondary_add_to_playlist)
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryReadingListButton).setOnClickListener {
            val bookGuid = guid
            val trackGuid = trackGuid
            if (bookGuid != null && trackGuid != null) {
                val fragment = AddToPlaylistFragment.create(bookGuid, trackGuid)
                BookLibraryController.openFragmentInCurrentTab(fragment)
            }
        }
    }

    /**
     * Returns null when there is no entry or the width resource has not been read. Otherwise it
     * computes a size from the configured width and the remote cover's own width and height.
     */
    private fun coverDimensions(bookLibraryEntry: BookLibraryEntry?): IntSize? {
        val coverImageWidth = coverImageWidth

        return if (bookLibraryEntry == null || coverImageWidth == null) {
            null
        } else {
            CoverImageLoading.coverDimensions(
                coverImageWidth,
                bookLibraryEntry.remoteBook.coverWidth,
                bookLibraryEntry.remoteBook.coverHeight
            )
        }
    }

    /**
     * This is the full redraw. It does nothing when detached or without a view. metadataUpdated is
     * passed only to the related-content population, to tell a metadata refresh apart from a
     * library refresh.
     */
    internal fun updateAllViews(bookLibraryEntry: BookLibraryEntry, metadataUpdated: Boolean = false) {
        if (context == null) {
            return
        }
        val fragmentView = view ?: return

        // BOOK mode gets the reading-list button and TRACK mode the add-to-playlist button; both
        // use the same layout view.
        when (viewMode) {
            ViewMode.BOOK -> configureReadingList(fragmentView)
            ViewMode.TRACK -> configureAddToPlaylist(fragmentView)
        }

        val coverDimensions = coverDimensions(bookLibraryEntry)
        // The ImageView is sized to the computed dimensions before loading, so the layout does not
        // jump when the image arrives.
        if (coverDimensions != null) {
            fragmentView.findViewById<ImageView>(R.id.bookDetailsCover).layoutParams.width = coverDimensions.width
            fragmentView.findViewById<ImageView>(R.id.bookDetailsCover).layoutParams.height = coverDimensions.height
            CoverImageLoading.loadCover(
                bookLibraryEntry.remoteBook.coverUrl, fragmentView.findViewById(R.id.bookDetailsCover),
                coverDimensions.width,
                coverDimensions.height
            )
        }

        if (bookLibraryEntry.remoteBook.hasAudio) {
            fragmentView.findViewById<LinearLayout>(R.id.bookDetailsListenButton).visibility = View.VISIBLE
        } else {
            fragmentView.findViewById<LinearLayout>(R.id.bookDetailsListenButton).visibility = View.GONE
        }

        if (bookLibraryEntry.remoteBook.hasEpub) {
            fragmentView.findViewById<LinearLayout>(R.id.bookDetailsReadButton).visibility = View.VISIBLE
        } else {
            fragmentView.findViewById<LinearLayout>(R.id.bookDetailsReadButton).visibility = View.GONE
        }

        // When an epub also exists, the edition button uses the read-edition label to tell the two
        // apart; otherwise it uses the plain read label.
        if (bookLibraryEntry.remoteBook.hasEdition) {
            fragmentView.findViewById<LinearLayout>(R.id.bookDetailsEditionButton).visibility = View.VISIBLE
            if (bookLibraryEntry.remoteBook.hasEpub) {
                fragmentView.findViewById<TextView>(R.id.bookDetailsEditionButtonText).setText(R.string.booklibraryui_read_edition)
            } else {
                fragmentView.findViewById<TextView>(R.id.bookDetailsEditionButtonText).setText(R.string.booklibraryui_read)
            }
        } else {
            fragmentView.findViewById<LinearLayout>(R.id.bookDetailsEditionButton).visibility = View.GONE
        }

        // The secondary download button is shown only in book mode and only when the remote book
        // has something to download.
        fragmentView.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).visibility =
            if (bookLibraryEntry.remoteBook.hasAnyDownloads && viewMode == ViewMode.BOOK) View.VISIBLE else View.GONE

        val detailViewStrings = detailViewStrings(viewMode, bookLibraryEntry, bookMetadata, trackGuid)
        setTitleAuthorStrings(fragmentView, detailViewStrings.mainTitle, detailViewStrings.subtitle)
        fragmentView.findViewById<TextView>(R.id.bookDetailsDescription).text = detailViewStrings.description

        // There are three cases. Review text shows the review container and its own article button
        // when an article exists. An article with no review shows the button under the
        // description. Neither case hides both.
        if (detailViewStrings.bookReview != null) {
            fragmentView.findViewById<TextView>(R.id.bookDetailsReview).text = detailViewStrings.bookReview
            fragmentView.findViewById<LinearLayout>(R.id.bookDetailsReviewContainer).visibility = View.VISIBLE

            if (detailViewStrings.articleId != null) {
                fragmentView.findViewById<Button>(R.id.bookDetailReviewReviewButton).visibility = View.VISIBLE
                fragmentView.findViewById<Button>(R.id.bookDetailReviewReviewButton).setOnClickListener {
                    articleOpener.openArticle(detailViewStrings.articleId)
                }
            } else {
                fragmentView.findViewById<Button>(R.id.bookDetailReviewReviewButton).visibility = View.GONE
            }
        } else if (detailViewStrings.articleId != null) {
            fragmentView.findViewById<Button>(R.id.bookDetailDescriptionReviewButton).visibility = View.VISIBLE
            fragmentView.findViewById<Button>(R.id.bookDetailDescriptionReviewButton).setOnClickListener {
                articleOpener.openArticle(detailViewStrings.articleId)
            }
        } else {
            fragmentView.findViewById<Button>(R.id.bookDetailDescriptionReviewButton).visibility = View.GONE
            fragmentView.findViewById<LinearLayout>(R.id.bookDetailsReviewContainer).visibility = View.GONE
        }

        // The song list, details and related items need metadata, so they appear only after the
        // metadata has loaded. Track mode shows a single-column detail list.
        bookMetadata?.let { bookMetadata ->
            populateSongs(fragmentView, bookMetadata)

            val detailMode = when (viewMode) {
                ViewMode.BOOK -> DetailListMode.DOUBLE
                ViewMode.TRACK -> DetailListMode.SINGLE
            }
            val detailsContainer = fragmentView.findViewById<LinearLayout>(R.id.bookDetailsDetailContainer)
            populateDetails(detailsContainer, bookMetadata, trackGuid, detailMode)
            relatedItemsHelper.populateRelatedContent(fragmentView, bookMetadata.guid, bookMetadata.related, metadataUpdated)
        }

        // Position and rating views are filled in asynchronously through provider callbacks that
        // receive the current entry.
        bookPositions.get(BookDetailsEntryUpdateCallback(bookLibraryEntry))
        ratingsProvider.get(BookDetailsRatingCallback(bookLibraryEntry, fragmentView, this))

        fragmentView.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryContainer).visibility = View.VISIBLE
        BookCoverOverlayHandler.updateCoverOverlay(bookLibraryEntry, fragmentView, BookCoverOverlayProvider.Type.BOOK_DETAILS)
        readingListController?.update()
        // Runs last, so that the download state and buttons reflect the entry after all the static
        // parts are set.
        updateDynamicViews(bookLibraryEntry)
        updateBackgroundCover(fragmentView, bookLibraryEntry)
    }

    /**
     * This is the light redraw that every download event triggers: progress, button states, the
     * secondary download button, and the actions menu when it is open.
     */
    private fun updateDynamicViews(bookLibraryEntry: BookLibraryEntry) {
        val fragmentView = view ?: return
        downloadProgressTracker.updateDownloadProgress(fragmentView, bookLibraryEntry)
        setButtonStates(fragmentView, bookLibraryEntry)
        updateSecondaryButtons(fragmentView, bookLibraryEntry)
        bookActionsMenuController?.let { readBooksListStore.get(BookDetailsUpdateMenuCallback(bookLibraryEntry, it)) }
    }

    /**
     * The click listener is set again on each call, so it always captures the latest entry. Fully
     * downloaded ignores clicks, downloading stops every load, and otherwise each available format
     * starts loading.
     */
    private fun updateSecondaryButtons(v: View, entry: BookLibraryEntry) {
        v.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).setOnClickListener {
            if (entry.isFullyDownloaded()) {
                return@setOnClickListener
            } else if (entry.isAnythingDownloading()) {
                entry.stopLoading()
                updateDynamicViews(entry)
            } else {
                loadEpubIfAvailable(entry)
                loadAudiobookIfAvailable(entry)
                loadEditionIfAvailable(entry)
            }
        }

        // The visual state matches the click behaviour: selected when fully downloaded, activated
        // while downloading, and neither when idle.
        if (entry.isFullyDownloaded()) {
            v.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isSelected = true
            v.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isActivated = false
            v.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryDownloadButtonLabel).text =
                resources.getString(R.string.booklibraryui_detail_secondary_download_selected)
        } else if (entry.isAnythingDownloading()) {
            v.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isSelected = false
            v.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isActivated = true
            v.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryDownloadButtonLabel).text =
                resources.getString(R.string.booklibraryui_detail_secondary_cancel_download)
        } else {
            v.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isSelected = false
            v.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isActivated = false
            v.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryDownloadButtonLabel).text =
                resources.getString(R.string.booklibraryui_detail_secondary_download_unselected)
        }
    }

    /**
     * Skipped when the config flag is off, when this cover URL matches loadedBackgroundCoverUrl,
     * or when no dimensions can be computed. The gradient and the blurred image become visible
     * only after the load starts.
     */
    private fun updateBackgroundCover(view: View, bookLibraryEntry: BookLibraryEntry) {
        // the blurred background is enabled by a config resource
        if (resources.getBoolean(R.bool.booklibraryui_blurred_background_cover_enabled) == false) {
            return
        }
        val coverUrl = bookLibraryEntry.remoteBook.coverUrl
        if (coverUrl == loadedBackgroundCoverUrl) {
            // return if the same cover is already loaded
            return
        }
        val dimensions = coverDimensions(bookLibraryEntry) ?: return
        CoverImageLoading.loadBlurredCover(context, coverUrl,
            view.findViewById(R.id.bookDetailsBlurredCover),
            dimensions.width,
            dimensions.height)
        view.findViewById<FrameLayout>(R.id.bookDetailsCoverGradient).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.bookDetailsBlurredCover).visibility = View.VISIBLE
    }

    /**
     * For each format, the button is disabled only while that format is downloading and not yet
     * presentable. For example, an audiobook that is DOWNLOADING and PRESENTABLE stays enabled,
     * while DOWNLOADING without PRESENTABLE disables it.
     */
    private fun setButtonStates(view: View, bookLibraryEntry: BookLibraryEntry) {
        val isAudiobookDownloading = bookLibraryEntry.audiobookState == BookLibraryEntry.State.DOWNLOADING
        val presentableAudiobook = bookLibraryEntry.audiobookPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE

        view.findViewById<LinearLayout>(R.id.bookDetailsListenButton).let { button ->
            button.setOnClickListener {
                if (viewMode == ViewMode.BOOK) {
                    openAudiobook(bookLibraryEntry)
                } else {
                    // In track mode the audiobook opens at the selected track. A missing trackGuid
                    // only logs a warning.
                    trackGuid?.let { openAudiobook(it) } ?: run { Log.warn { "Track id not available" } }
                }
            }
            if (isAudiobookDownloading) {
                button.isEnabled = presentableAudiobook
            } else {
                button.isEnabled = true
            }
        }

        val isEpubDownloading = bookLibraryEntry.epubState == BookLibraryEntry.State.DOWNLOADING
        val presentableEpub = bookLibraryEntry.epubPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
        view.findViewById<LinearLayout>(R.id.bookDetailsReadButton).let { button ->
            button.setOnClickListener { openEpub(bookLibraryEntry) }
            if (isEpubDownloading) {
                button.isEnabled = presentableEpub
            } else {
                button.isEnabled = true
            }
        }

        val isEditionDownloading = bookLibraryEntry.editionState == BookLibraryEntry.State.DOWNLOADING
        val presentableEdition = bookLibraryEntry.editionPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
        view.findViewById<LinearLayout>(R.id.bookDetailsEditionButton).let { button ->
            button.setOnClickListener { openEdition(bookLibraryEntry) }
            if (isEditionDownloading) {
                button.isEnabled = presentableEdition
            } else {
                button.isEnabled = true
            }
        }

        // INVISIBLE rather than GONE keeps the progress bar's space in the layout, so nearby views
        // do not shift when a download starts or ends.
        view.findViewById<ProgressBar>(R.id.booklibraryui_detail_secondary_progress).visibility =
            if (isAudiobookDownloading || isEpubDownloading || isEditionDownloading) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Needs both an activity and a book. The controller is stored before the callback runs, so
     * updateDynamicViews can refresh it while the menu is open.
     */
    private fun openBookActionsMenu() {
        val activity = activity ?: return
        val book = book ?: return
        val controller = BookActionsMenuController(bookActionsListener)
        bookActionsMenuController = controller
        readBooksListStore.get(BookDetailsActionsMenuCallback(book, this, activity))
    }

    /**
     * Maps each format and action to a load or delete. Any other action for a format is only
     * logged.
     */
    private val bookActionsListener = object : BookActionsMenuController.Listener {
        override fun onDidCloseDialog() {
            bookActionsMenuController = null
        }

        override fun onDidClickItem(type: BookType, action: BookActionsMenuController.Action) {
            val book = book ?: return
            when (type) {
                BookType.AUDIOBOOK -> when (action) {
                    BookActionsMenuController.Action.DOWNLOAD -> loadAudiobookIfAvailable(book)
                    BookActionsMenuController.Action.DELETE -> book.deleteAudiobook()
                    else -> Log.warn { "Invalid action: $action" }
                }
                BookType.EPUB -> when (action) {
                    BookActionsMenuController.Action.DOWNLOAD -> loadEpubIfAvailable(book)
                    BookActionsMenuController.Action.DELETE -> book.deleteEpub()
                    else -> Log.warn { "Invalid action: $action" }
                }
                BookType.EDITION -> when (action) {
                    BookActionsMenuController.Action.DOWNLOAD -> loadEditionIfAvailable(book)
                    BookActionsMenuController.Action.DELETE -> book.deleteEdition()
                    else -> Log.warn { "Invalid action: $action" }
                }
            }
        }

        // Only MARK_AS_READ (true) and MARK_AS_UNREAD (false) are handled; any other action
        // returns without storing anything.
        override fun onDidClickMarkAsRead(action: BookActionsMenuController.Action) {
            val guid = guid ?: return
            val markAsRead = when (action) {
                BookActionsMenuController.Action.MARK_AS_READ -> true
                BookActionsMenuController.Action.MARK_AS_UNREAD -> false
                else -> return
            }
            readBooksListStore.get(BookDetailsMarkAsReadCallback(guid, markAsRead))
        }
    }

    /**
     * Each load is attempted only when the remote book offers that format, so the download button
     * can call all three load methods without checking first.
     */
    private fun loadEpubIfAvailable(bookLibraryEntry: BookLibraryEntry) {
        if (bookLibraryEntry.remoteBook.hasEpub) {
            bookLoadingController.loadEpub(bookLibraryEntry)
            updateDynamicViews(bookLibraryEntry)
        }
    }

    private fun openEpub(bookLibraryEntry: BookLibraryEntry) {
        bookLoadingController.openEpub(bookLibraryEntry, activity)
        updateDynamicViews(bookLibraryEntry)
    }

    private fun loadAudiobookIfAvailable(bookLibraryEntry: BookLibraryEntry) {
        if (bookLibraryEntry.remoteBook.hasAudio) {
            bookLoadingController.loadAudiobook(bookLibraryEntry)
            updateDynamicViews(bookLibraryEntry)
        }
    }

    private fun openAudiobook(bookLibraryEntry: BookLibraryEntry) {
        bookLoadingController.openAudiobook(bookLibraryEntry, activity)
        updateDynamicViews(bookLibraryEntry)
    }

    /**
     * Looks up the track's index in the metadata audio items. A null list gives -1, and an unknown
     * track also gives -1, so nothing opens. For example, the third item opens from Position(2, 0,
     * 0.0). This needs both book and bookMetadata.
     */
    private fun openAudiobook(trackGuid: Guid) {
        book?.let { book ->
            bookMetadata?.let { bookMetadata ->
                val trackIndex = bookMetadata.audioItems?.indexOfFirst { it.guid == trackGuid } ?: -1
                if (trackIndex >= 0) {
                    bookLoadingController.openAudiobook(book, activity, Position(trackIndex, 0, 0.0))
                }
            }
        }
    }

    private fun loadEditionIfAvailable(bookLibraryEntry: BookLibraryEntry) {
        if (bookLibraryEntry.remoteBook.hasEdition) {
            bookLoadingController.loadEdition(bookLibraryEntry)
            updateDynamicViews(bookLibraryEntry)
        }
    }

    private fun openEdition(bookLibraryEntry: BookLibraryEntry) {
        bookLoadingController.openEdition(bookLibraryEntry, activity)
        updateDynamicViews(bookLibraryEntry)
    }

    /**
     * Most events redraw the dynamic views unless the fragment is destroyed. A change in
     * presentation state and a completed load also let the controller open a pending book of this
     * listener's type.
     */
    private fun libraryEntryListener(type: BookType) = object : BookLibraryEntry.Listener {
        override fun onLoadWillStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            Log.debug { "" }
            if (viewClosed) {
                return
            }
            updateDynamicViews(bookLibraryEntry)
        }

        override fun onLoadDidStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            Log.debug { "" }
            updateDynamicViews(bookLibraryEntry)
        }

        override fun onLoadStartFailed(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            Log.debug { "" }
            if (viewClosed) {
                return
            }
            Toast.makeText(context, R.string.booklibraryui_could_not_start_download, Toast.LENGTH_LONG).show()
            updateDynamicViews(bookLibraryEntry)
        }

        override fun onChangedPresentationState(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            Log.debug { "" }
            if (viewClosed) {
                return
            }
            bookLoadingController.startOpeningBookIfPending(bookLibraryEntry, type, activity)
            updateDynamicViews(bookLibraryEntry)
        }

        override fun onDownloadProgress(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            Log.verbose { "" }
            if (viewClosed) {
                return
            }
            updateDynamicViews(bookLibraryEntry)
        }

        override fun onLoadCompleted(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            Log.debug { "" }
            if (viewClosed) {
                return
            }
            bookLoadingController.startOpeningBookIfPending(bookLibraryEntry, type, activity)
            updateDynamicViews(bookLibraryEntry)
        }

        override fun onLoadStopped(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            Log.debug { "" }
            if (viewClosed) {
                return
            }
            updateDynamicViews(bookLibraryEntry)
        }

        // The warning is logged even after destruction; the toast and the redraw happen only while
        // the fragment is alive.
        override fun onLoadFailed(bookLibraryEntry: BookLibraryEntry, failureReason: FailureReason, userInfo: Any?) {
            Log.warn { "$bookLibraryEntry: $failureReason" }
            if (viewClosed) {
                return
            }
            errorToastMessage(failureReason)?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
            updateDynamicViews(bookLibraryEntry)
        }
    }

    /**
     * A null result means no toast is shown, which is the case for access and entitlement
     * failures. MissingMetadata is matched with is because it is a class case; each other case is
     * compared by equality.
     */
    private fun errorToastMessage(error: FailureReason): Int? = when (error) {
        FailureReason.NoAccess -> null
        FailureReason.NoEntitlements -> null
        FailureReason.Network -> R.string.booklibraryui_download_failed
        FailureReason.BookDownloadFailed -> R.string.booklibraryui_download_failed
        FailureReason.NotFound -> R.string.booklibraryui_download_failed_not_found
        is FailureReason.MissingMetadata -> R.string.booklibraryui_download_failed
        FailureReason.Other -> R.string.booklibraryui_download_failed
    }

    /**
     * Not shown in track mode. It also returns when there are no dimensions, which requires both
     * book and coverImageWidth. The audiobook player may be null and is passed through as is.
     */
    private fun populateSongs(v: View, book: BookMetadata) {
        if (viewMode == ViewMode.TRACK) {
            return
        }

        val player = this.book?.existingAudiobookPlayer()

        val dimensions = coverDimensions(this.book)
        val resources = resources
        val layoutInflater = layoutInflater

        if (dimensions == null || resources == null || layoutInflater == null) {
            return
        }

        songListController.populateSongs(
            v,
            book,
            dimensions,
            resources,
            layoutInflater,
            player
        )
    }

    /**
     * Opens a fresh details fragment for the selected related entry in the current tab, on top of
     * this one.
     */
    private fun onBookSelected(bookLibraryEntry: LibraryEntry) {
        val fragment = createBookDetailsFragment(bookLibraryEntry)
        BookLibraryController.openFragmentInCurrentTab(fragment)
    }

    /**
     * Needs the current book, because the track fragment stores the book guid alongside the track
     * guid.
     */
    private fun showDetailsForTrack(trackGuid: Guid) {
        val bookLibraryEntry = book ?: return
        val fragment = createTrackDetailsFragment(bookLibraryEntry, trackGuid)
        BookLibraryController.openFragmentInCurrentTab(fragment)
    }

    /**
     * The ordinals are stored in the arguments bundle and read back by index, so reordering these
     * constants would change what stored fragments mean.
     */
    enum class ViewMode { BOOK, TRACK }

    companion object {
        /**
         * The argument keys written by the factories below and read by the getters at the top of
         * the class.
         */
        private const val EXTRA_GUID = "almatalentkirjatbookguid"
        private const val EXTRA_MEDIAKIND = "mediakind"
        private const val EXTRA_DETAILMODE = "detailmode"
        private const val EXTRA_TRACK_GUID = "trackguid"

        /**
         * Stores the guid as a string and the kind and BOOK mode as enum ordinals. No track key is
         * stored, so trackGuid is null in this mode.
         */
        fun createBookDetailsFragment(libraryEntry: LibraryEntry) = BookDetailsFragment().apply {
            arguments = Bundle().apply {
                putString(EXTRA_GUID, libraryEntry.guid.toString())
                putInt(EXTRA_MEDIAKIND, libraryEntry.kind.ordinal)
                putInt(EXTRA_DETAILMODE, ViewMode.BOOK.ordinal)
            }
        }

        /**
         * Also stores TRACK mode and the track guid. closeFragmentIfBookNotAvailable then also
         * requires the track to exist in the library.
         */
        fun createTrackDetailsFragment(bookLibraryEntry: BookLibraryEntry, trackGuid: Guid) = BookDetailsFragment().apply {
            arguments = Bundle().apply {
                putString(EXTRA_GUID, bookLibraryEntry.guid.toString())
                putInt(EXTRA_MEDIAKIND, bookLibraryEntry.kind.ordinal)
                putInt(EXTRA_DETAILMODE, ViewMode.TRACK.ordinal)
                putString(EXTRA_TRACK_GUID, trackGuid.toString())
            }
        }
    }
}
