/*
 * Shows the user's library as filtered lists, with an optional mode for selecting and deleting
 * entries. Whenever a library arrives, the fragment resumes, or the playlists change,
 * updateBookList combines the filter controller with the playlist store, gives each filter's list
 * to the helper, keeps the ALL list in books, and shows either the list or an empty placeholder.
 * BookListFragmentHelper owns the list view, the filter choice and the selection. This fragment
 * acts as its delete delegate, updating the top-bar button and the bottom button container.
 * Deleting removes books through the reading list controller and deletes playlists through the
 * playlist store.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.ModalSpinner
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.controllers.LibraryFilterController
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

import java.util.UUID

internal class LibraryFragment : ActionBarUpdatingFragment(), BookListFragmentHelper.DeleteDelegate {

    private val actionBarId = R.id.booklibraryui_navigation_library
    private var actionBarTitle: String? = null

    override fun getActionBarId(): Int? {
        return this.actionBarId
    }

    override fun getActionBarTitle(): String? {
        return this.actionBarTitle
    }

    /**
     * Re-read on every access, so the current UI configuration is used. When the configuration or
     * its libraryFilters is null, the three default filters apply.
     */
    private val filters: List<Filter>
        get() = BookLibraryController.uiConfiguration?.libraryFilters ?: listOf(Filter.ALL, Filter.AUDIOBOOKS, Filter.DOWNLOADED)

    internal var helper: BookListFragmentHelper? = null
    private var books: List<LibraryEntry>? = null
    private var library: BookLibrary? = null
    /**
     * Kept across recreation under the "filteruuid" saved-state key and handed to the helper in
     * setupView.
     */
    private var filterUuid: UUID? = null

    private val readingListController = Provider.readingListController
    private val filterController = Provider.libraryFilterController
    private val playlistStore = Provider.playlistStore
    private val disposeBag = CompositeDisposable()

    /**
     * Set in configureEditModeContainer and cleared in onDestroyView, so no destroyed view is
     * held.
     */
    private var deleteButtonContainer: View? = null

    private var topBarDeleteButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this.context ?: return
        // The fragment registers itself as delete delegate only when the edit-mode boolean
        // resource is true; otherwise the helper gets null.
        val delegate = if (this.resources.getBoolean(R.bool.booklibraryui_library_edit_mode_enabled)) this else null
        this.helper = BookListFragmentHelper(context, BookCoverOverlayProvider.Type.LIBRARY_LIST_ITEM, delegate, ::checkIfListIsEmpty)

        // A saved value that is not a UUID becomes null through the safe cast. With no saved
        // state, a new random UUID is made.
        this.filterUuid = if (savedInstanceState?.containsKey("filteruuid") == true) {
            savedInstanceState.getSerializable("filteruuid") as? UUID
        } else {
            UUID.randomUUID()
        }

        // The library may already be loaded before this fragment exists; this stores it for
        // onResume and starts a list update.
        BookLibraryHolder.bookLibrary?.let { onBookLibraryUpdated(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.booklibraryui_fragment_library, container, false)
        val filter = v.findViewById<RadioGroup>(R.id.fragmentLibraryBookType)
        val filterMenu = v.findViewById<View>(R.id.booklibraryui_media_filter_picker_item)
        this.configureEditModeContainer(v)
        this.helper?.apply {
            val bookList = v.findViewById<RecyclerView>(R.id.bookListView)
            this.setupView(bookList, filter, filters, filterMenu, this@LibraryFragment.filterUuid)
        }
        // Called after setupView, which has just given the helper its views and filters.
        this.helper?.setFilter()

        val button = v.findViewById<Button>(R.id.booklibraryuiLibraryEmptyButton)
        button.setOnClickListener {
            readingListController.get {
                it.onEmptyListPlaceholderButtonClicked()
            }
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        topBarDeleteButton = view.findViewById(R.id.booklibraryui_action_bar_delete_mode_button)
        topBarDeleteButton?.setOnClickListener {
            // Only flips the helper's flag; this button's label is set in onDidEnterDeleteMode and
            // onDidExitDeleteMode.
            this.helper?.apply { this.inDeleteMode = !this.inDeleteMode }
        }

        // Reload the list whenever the playlists change
        playlistStore.get {
            // With no playlist store, nothing is subscribed and playlist changes never refresh the
            // list.
            val ps = it.value ?: return@get
            // Reads the current library from BookLibraryHolder at each emission, not the copy held
            // in this.library.
            val disposable = ps.didUpdate.subscribeBy(onNext = {
                BookLibraryHolder.bookLibrary?.let { library -> updateBookList(library) }
            })
            this@LibraryFragment.disposeBag.add(disposable)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes from the last library received, so changes made while paused show on return.
        this.library?.let { updateBookList(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written only when non-null; onCreate then falls back to a fresh UUID.
        this.filterUuid?.let { outState.putSerializable("filteruuid", it) }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        this.helper?.onDestroy()
        // onViewCreated adds a new playlist subscription for each view. Clearing here stops old
        // subscriptions from piling up when the view is recreated, and clear() leaves the bag
        // usable.
        disposeBag.clear()
        deleteButtonContainer = null
        topBarDeleteButton = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        this.helper?.onDestroy()
        super.onDestroy()
    }

    private fun configureEditModeContainer(v: View) {
        deleteButtonContainer = v.findViewById<ConstraintLayout>(R.id.booklibraryui_edit_mode_button_container)

        deleteButtonContainer?.findViewById<Button>(R.id.booklibraryui_edit_mode_select_all_button)?.setOnClickListener {
            this@LibraryFragment.helper?.didPressSelectAllButton()
        }
        deleteButtonContainer?.findViewById<Button>(R.id.booklibraryui_edit_mode_delete_button)?.setOnClickListener {
            this@LibraryFragment.onDidPressDeleteButton()
        }
    }

    private fun checkIfListIsEmpty() {
        val view = this.view ?: return
        val filter = this.helper?.currentFilter
        // The list counts as non-empty if the ALL list has entries, or if the DOWNLOADED filter is
        // active and its list has entries. For example, with ALL empty but two downloaded entries
        // while on DOWNLOADED, the list is shown.
        val hasBooks = (this.books?.isNotEmpty() == true) || (filter == Filter.DOWNLOADED && this.helper?.listForFilter(Filter.DOWNLOADED)?.isNotEmpty() == true)

        if (hasBooks) {
            view.findViewById<RecyclerView>(R.id.bookListView).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.booklibraryuiLibraryEmptyContainer).visibility = View.INVISIBLE
        } else {
            view.findViewById<RecyclerView>(R.id.bookListView).visibility = View.INVISIBLE
            readingListController.get {
                val emptyListPlaceholder = it.emptyListPlaceholder()
                // With no placeholder, both the list and the empty container stay invisible.
                if (emptyListPlaceholder == null) {
                    view.findViewById<LinearLayout>(R.id.booklibraryuiLibraryEmptyContainer).visibility = View.INVISIBLE
                } else {
                    view.findViewById<LinearLayout>(R.id.booklibraryuiLibraryEmptyContainer)?.visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.booklibraryuiLibraryEmptyDescription).text = emptyListPlaceholder.description
                    val buttonTitle = emptyListPlaceholder.buttonTitle
                    // Without a button title the button is hidden, though its click listener from
                    // onCreateView remains.
                    if (buttonTitle != null) {
                        val button = view.findViewById<Button>(R.id.booklibraryuiLibraryEmptyButton)
                        button.visibility = View.VISIBLE
                        button.text = buttonTitle
                    } else {
                        view.findViewById<Button>(R.id.booklibraryuiLibraryEmptyButton).visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    private fun updateEditModeButtons(selectedItemCount: Int) {
        // The count is both the plural selector and the format argument. For example, 3 picks the
        // matching plural form and inserts 3.
        deleteButtonContainer?.findViewById<Button>(R.id.booklibraryui_edit_mode_delete_button)?.text =
            this.resources.getQuantityString(R.plurals.booklibraryui_delete_books, selectedItemCount, selectedItemCount)
        // Deleting is disabled while nothing is selected.
        deleteButtonContainer?.findViewById<Button>(R.id.booklibraryui_edit_mode_delete_button)?.isEnabled = selectedItemCount > 0
    }

    private fun onDidPressDeleteButton() {
        val activity = this.activity ?: return
        val count = this.helper?.selectedItemCount ?: return
        // Asks for confirmation first; only the positive button reaches
        // helper.didPressDeleteButton, and cancel does nothing. Nothing is shown without an
        // activity or a helper.
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.booklibraryui_delete_books_alert_title))
            .setMessage(activity.resources.getQuantityString(R.plurals.booklibraryui_delete_books_alert_message, count, count))
            .setPositiveButton(activity.getString(R.string.booklibraryui_delete_books_alert_delete)) { _, _ ->
                this@LibraryFragment.helper?.didPressDeleteButton()
            }
            .setNegativeButton(activity.getString(R.string.booklibraryui_delete_books_alert_cancel)) { _, _ -> }
            .create()
            .show()
    }

    internal fun updateBookList(bookLibrary: BookLibrary) {
        // zip waits for both the filter controller and the playlist store. apply yields another
        // Single, which flatMap unwraps into a list of filter and entry-list pairs.
        Single.zip(
            filterController.single,
            playlistStore.single,
            { controller: LibraryFilterController, playlistStore: Optional<PlaylistStore> ->
                controller.apply(filters, bookLibrary, playlistStore.value)
            }
        ).flatMap { it }.subscribeBy {
            // The helper must be updated before checkIfListIsEmpty, which reads
            // helper.listForFilter for DOWNLOADED.
            this.helper?.onBookListShouldUpdate(it)
            // Null when ALL is not among the configured filters, which makes the list count as
            // empty unless DOWNLOADED applies.
            this.books = it.find { it.first == Filter.ALL }?.second
            this.checkIfListIsEmpty()
        }
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // Kept so that onResume can rebuild the lists.
        this.library = bookLibrary
        this.updateBookList(bookLibrary)
    }

    // BookListFragmentHelper.DeleteDelegate interface
    override fun onDidEnterDeleteMode() {
        Log.debug { "" }
        this.topBarDeleteButton?.text = getString(R.string.booklibraryui_done)
        // Falls back to 0 when there is no helper, which leaves the delete button disabled.
        val selectedItemCount = this.helper?.selectedItemCount ?: 0
        this.updateEditModeButtons(selectedItemCount)
        this.deleteButtonContainer?.visibility = View.VISIBLE
    }

    override fun onDidExitDeleteMode() {
        Log.debug { "" }
        this.topBarDeleteButton?.text = getString(R.string.booklibraryui_edit)
        this.deleteButtonContainer?.visibility = View.GONE
    }

    override fun onDidUpdateSelection(selectedItemCount: Int) {
        Log.debug { "selected item count: $selectedItemCount" }
        this.updateEditModeButtons(selectedItemCount)
    }

    override fun onDeleteItems(guids: List<Guid>) {
        Log.debug { "Count of items to delete: ${guids.size}" }
        val context = this.context ?: return
        val bookGuids = arrayListOf<Guid>()
        val playlistGuids = arrayListOf<Guid>()
        // Looks up guids only in the ALL list; guids not found there are dropped.
        val libraryEntries = guids.mapNotNull { guid -> this.books?.find { it.guid == guid } }
        libraryEntries.forEach {
            // Entries that are neither books nor playlists are skipped.
            when (it) {
                is BookLibraryEntry -> bookGuids.add(it.guid)
                is PlaylistResponse -> playlistGuids.add(it.guid)
            }
        }

        // Runs even when bookGuids is empty.
        readingListController.get { it.removeFromReadingList(bookGuids) }

        // Playlist deletion is asynchronous, so delete mode is left only after it succeeds, and a
        // modal spinner blocks input meanwhile.
        if (!playlistGuids.isNullOrEmpty()) {
            val playlistStore = playlistStore.get()?.value
            val spinner = ModalSpinner(context)
            spinner.show()

            // Without a store this yields no deletions.
            val singles = playlistGuids.mapNotNull { playlistStore?.deletePlaylist(it) }
            // zip succeeds only when every deletion succeeds and fails on the first error. On
            // failure the spinner closes, a toast appears and delete mode stays on, so the user
            // can retry.
            Single.zip(singles) { Log.debug { "Deletion completed" } }.subscribeBy(
                onError = {
                    Log.error(it)
                    spinner.dismiss()
                    Toast.makeText(context, R.string.booklibraryui_playlist_delete_failed, Toast.LENGTH_SHORT).show()
                },
                onSuccess = {
                    spinner.dismiss()
                    this.helper?.inDeleteMode = false
                }
            )
        } else {
            // With only books to remove, delete mode ends at once.
            this.helper?.inDeleteMode = false
        }
    }
}
