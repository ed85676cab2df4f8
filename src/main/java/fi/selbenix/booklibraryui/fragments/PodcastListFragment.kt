/*
 * Lists the books of one podcast, given as a title and a list of GUID strings in the fragment
 * arguments. onCreate parses the arguments, and onCreateView builds a dynamic-column grid and a
 * radio-group filter controller. If BookLibraryHolder already has a library, onCreateView fills
 * the list at once. onBookLibraryUpdated resolves the GUIDs to library entries, keeps an audiobook
 * subset and shows the book-type selector only for mixed lists. Filter changes swap which list the
 * adapter shows, and tapping an item opens its details in the current tab.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.DynamicColumnsGridLayoutManager
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.controllers.FilterRadioGroupSelectorController
import fi.selbenix.booklibraryui.controllers.FilterSelector
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.common.Guid
import fi.selbenix.common.Log

class PodcastListFragment : ActionBarUpdatingFragment(), FilterSelector.SelectionListener {

    companion object {
        /**
         * The argument keys written here must match the ones onCreate reads, and GUIDs travel as
         * strings because the Bundle stores them as a string list.
         */
        fun createBookListFragment(title: String, guids: List<Guid>): PodcastListFragment =
            PodcastListFragment().apply {
                arguments = Bundle().apply {
                    putString("podcasttitle", title)
                    putStringArrayList("bookguids", ArrayList(guids.map { it.toString() }))
                }
            }
    }

    /**
     * Both lists stay null until onBookLibraryUpdated runs, and audiobooks is always a subset of
     * books.
     */
    private var books: List<BookLibraryEntry>? = null
    private var audiobooks: List<BookLibraryEntry>? = null
    private var bookGuids: List<Guid>? = null
    private var podcastTitle: String? = null
    private var listView: RecyclerView? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    private var listViewAdapter: BookListAdapter? = null
    private var bookTypeSelectorController: FilterRadioGroupSelectorController? = null
    private var segmentedControl: RadioGroup? = null

    /**
     * Remembered across library updates so a user's filter choice survives a refresh, and null is
     * treated as ALL.
     */
    private var currentFilter: Filter? = null

    override fun getActionBarId(): Int? = null
    override fun getActionBarTitle(): String? =
        podcastTitle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        podcastTitle = arguments?.getString("podcasttitle")
        // Any string for which Guid.newGuid returns null is dropped instead of failing.
        bookGuids = arguments?.getStringArrayList("bookguids")?.mapNotNull {  Guid.newGuid(it)  }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val returnedView = inflater.inflate(R.layout.booklibraryui_fragment_book_list, container, false)

        // The grid uses each item's width including padding as its maximum column width, so the
        // number of columns follows the width available.
        val listViewWidthCalculator = BookListItemWidthCalculator(returnedView.findViewById(R.id.bookListView), BookListAdapter.ListType.VERTICAL)
        listViewManager = DynamicColumnsGridLayoutManager(context).apply {
            setMaxColumnWidth(listViewWidthCalculator.itemWidthWithPadding)
        }

        listViewAdapter = BookListAdapter(LayoutInflater.from(context), listViewWidthCalculator, BookCoverOverlayProvider.Type.PODCAST_LIST_ITEM, selectionListener = { onBookSelected(it) })
        listView = returnedView.findViewById<RecyclerView>(R.id.bookListView).apply{
            layoutManager = listViewManager
            adapter = listViewAdapter
        }

        // The controller drives the radio group with the shared book-list filters and reports
        // changes back through onSelectionDidChange.
        bookTypeSelectorController = FilterRadioGroupSelectorController(
            returnedView.findViewById(
                R.id.fragmentLibraryBookType
            ), selectionListener = this,
                filters = BookListFragmentHelper.getBookListFilters())
        segmentedControl = (returnedView.findViewById(R.id.fragmentLibraryBookType))

        // When no library is loaded yet, the list stays empty until onBookLibraryUpdated is
        // called.
        BookLibraryHolder.bookLibrary?.let {
            onBookLibraryUpdated(
                it
            )
        }
        return returnedView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // GUIDs missing from the library are skipped, and the result keeps the order of bookGuids.
        books = bookGuids?.mapNotNull {  bookLibrary.book(it) }
        audiobooks = books?.filter { it.remoteBook.hasAudiobook }
        // all() returns true on an empty list, so zero matched books hide the selector, while null
        // books leave it visible. For example, three audio-only books make allAudioOnly true.
        val allAudioOnly = books?.all { (it.remoteBook.hasAudio && !it.remoteBook.hasEpub) } ?: false
        val allEpubOnly = books?.all { (it.remoteBook.hasEpub && !it.remoteBook.hasAudio) } ?: false
        // The type selector is only useful when the list mixes book types
        if(allAudioOnly || allEpubOnly) {
            segmentedControl?.visibility = View.GONE
            // When the selector is hidden, the filter is reset to ALL so that a filter chosen
            // earlier can't keep items out of view with no way to change it.
            currentFilter = Filter.ALL
        }
        else
            segmentedControl?.visibility = View.VISIBLE
        setBookType(currentFilter ?: Filter.ALL)
    }

    override fun onSelectionDidChange(filter: Filter) {
        Log.debug { "$filter" }
        currentFilter = filter
        setBookType(filter)
    }

    private fun onBookSelected(libraryEntry: LibraryEntry) {
        Log.debug { "$libraryEntry" }
        val fragment = BookDetailsFragment.createBookDetailsFragment(libraryEntry) as Fragment
        BookLibraryController.openFragmentInCurrentTab(fragment)
    }

    private fun setBookType(filter: Filter){
        // Any filter other than ALL or AUDIOBOOKS passes null to the adapter.
        when (filter) {
            Filter.ALL -> setBooks(books)
            Filter.AUDIOBOOKS -> setBooks(audiobooks)
            else -> setBooks(null)
        }

    }

    private fun setBooks(books: List<BookLibraryEntry>?){
        listViewAdapter?.setBooks(books)
        // Jumps back to the top after every list change, so a shorter filtered list is not shown
        // from a scrolled-past offset.
        listViewManager?.scrollToPosition(0)
    }
}
