/*
 * A fragment that shows a searchable list of library entries, with the source list chosen by its
 * arguments bundle. onCreate builds a BookListFragmentHelper and, if BookLibraryHolder already has
 * a library, fills books through onBookLibraryUpdated. onCreateView hands the list and radio group
 * to the helper and wires the SearchView so that every query change or submit reruns
 * updateBookList. That method filters books by the query's terms and passes the result to the
 * helper. The companion factories write the argument keys that the private getters read back.
 */
package fi.selbenix.booklibraryui.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.extensions.bookList
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry

class SearchFragment : ActionBarUpdatingFragment() {
    /**
     * A titled fragment returns no action bar id, so only the top-level search, which has no
     * arguments, uses the navigation id.
     */
    override fun getActionBarId(): Int? = if (this.title != null) null else R.id.booklibraryui_navigation_search

    override fun getActionBarTitle(): String?
        {
            return this.title
        }

    override fun isActionBarHidden(): Boolean {
        return resources.getBoolean(R.bool.booklibraryui_hide_search_top_bar)
    }

    private val bookListName: String?
        get() {
            return this.arguments?.getString(KEY_BOOK_LIST_NAME, null)
        }

    private val title: String?
        get() {
            return this.arguments?.getString(KEY_TITLE, null)
        }

    /**
     * Defaults to false when there are no arguments; only bookSearchFragment sets it.
     */
    private val isBookSearch: Boolean
        get() {
            return this.arguments?.getBoolean(KEY_IS_BOOK_SEARCH, false) ?: false
        }

    private val isMusicSearch: Boolean
        get() {
            return this.arguments?.getBoolean(KEY_IS_MUSIC_SEARCH, false) ?: false
        }

    private val onlyBooksAndAudiobooksInBookSearch: Boolean
        get() {
            return resources.getBoolean(R.bool.booklibraryui_only_books_and_audiobooks_in_all_books)
        }

    private val onlyBooksAndAudiobooksInTopLevelSearch: Boolean
        get() {
            return resources.getBoolean(R.bool.booklibraryui_only_books_and_audiobooks_in_top_level_search)
        }

    private var helper: BookListFragmentHelper? = null

    /**
     * Unfiltered entries for the current source; stays null until a library is available, and
     * updateBookList does nothing while it is null.
     */
    private var books: List<BookLibraryEntry>? = null
    private var searchView: SearchView? = null
    /**
     * Set by setShowKeyboardOnResume and cleared after being used once in onResume.
     */
    private var showKeyboardOnResume = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a context the helper stays null, so every later helper?. call does nothing and
        // the library is not loaded here.
        val context = context ?: return
        helper = BookListFragmentHelper(
                context,
                BookCoverOverlayProvider.Type.SEARCH_LIST_ITEM
        )

        val bookLibrary = BookLibraryHolder.bookLibrary
        // If no library is loaded yet, books stays null and the list is left empty.
        if (bookLibrary != null) {
            onBookLibraryUpdated(bookLibrary)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.booklibraryui_fragment_search, container, false)!!

        val group = view.findViewById<RadioGroup>(R.id.fragmentSearchBookType)

        // Titled fragments offer only Filter.ALL; the top-level search gets the full filter set.
        helper?.setupView(view.findViewById<RecyclerView>(R.id.bookListView),
                group,
                if (this.title != null) listOf(Filter.ALL) else BookListFragmentHelper.getBookListFilters())

        searchView = configureSearchView(view)

        return view
    }

    override fun onResume() {
        super.onResume()

        if (this.showKeyboardOnResume) {
            // Collapsing and re-expanding the search view brings up the keyboard
            this.searchView?.setIconified(true)
            this.searchView?.setIconified(false)
            this.showKeyboardOnResume = false
        }
    }

    /**
     * Dropping the search view means a later updateBookList reads a null query and shows the
     * unfiltered list.
     */
    override fun onDestroyView() {
        helper?.onDestroy()
        searchView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        searchView?.clearFocus()
        super.onDestroy()
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // A named book list takes priority; if there is no name, or bookList returns null, the
        // flags decide, and book search wins over music search. For example,
        // allEntriesSearchFragment sets neither a name nor a flag, so it ends in the all-entries
        // branch.
        this.books = this.bookListName?.let { name -> bookLibrary.bookList(name) }
                ?: if (this.isBookSearch) {
                    bookLibrary.entriesByMediaKind(MediaKind.BOOK).run {
                        if (this@SearchFragment.onlyBooksAndAudiobooksInBookSearch) {
                            // The comparison with false also drops entries whose extraMetadata is
                            // null, so only entries marked as not podcasts are kept.
                            this.filter { it.remoteBook.extraMetadata?.isPodcast == false }
                        } else {
                            this
                        }
                    }
                } else if (isMusicSearch) {
                    bookLibrary.entriesByMediaKind(MediaKind.ALBUM)
                } else {
                    // The top-level search and titled all-entries searches share this branch and
                    // its podcast setting.
                    if (this.onlyBooksAndAudiobooksInTopLevelSearch) {
                        bookLibrary.allEntries.filter { it.remoteBook.extraMetadata?.isPodcast == false }
                    } else {
                        bookLibrary.allEntries
                    }
                }

        this.updateBookList()
    }

    internal fun setShowKeyboardOnResume() {
        this.showKeyboardOnResume = true
    }

    private fun configureSearchView(view: View): SearchView {
        val searchView = view.findViewById<SearchView>(R.id.fragmentSearchSearchView)
        customizeSearchView(searchView)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning true marks the event as handled; clearing focus hides the keyboard after a
            // submit.
            override fun onQueryTextSubmit(query: String?): Boolean {
                this@SearchFragment.updateBookList()
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                updateBookList()
                return true
            }
        })
        return view.findViewById<SearchView>(R.id.fragmentSearchSearchView)
    }

    private fun customizeSearchView(searchView: SearchView) {
        val editText = searchView.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)

        // Any failure while loading the custom font falls back to the default typeface instead of
        // crashing the view setup.
        val typeface = try {
            ResourcesCompat.getFont(layoutInflater.context, R.font.booklibraryui_search_view)
        } catch (e: Exception) {
            Typeface.DEFAULT
        }

        editText.typeface = typeface
    }

    private fun updateBookList() {
        // The query is read from the live view each time, so a null view means no text filter.
        val newFilter = this.searchView?.query
        var books = books ?: return

        if (!newFilter.isNullOrEmpty()) {
            // Splitting on single spaces leaves empty pieces that are then removed, e.g. " tolkien
            // ring " gives ["tolkien", "ring"]. A query of only spaces is not empty, so an empty
            // term list reaches containsSearchTerms.
            val splitFilter = newFilter.split(" ").filter(String::isNotBlank)
            books = books.filter { it.remoteBook.containsSearchTerms(splitFilter) }
        }

        // The text-filtered entries also pass through bookListFilteredBooks before the helper
        // shows them.
        helper?.onBookListShouldUpdate(BookListFragmentHelper.bookListFilteredBooks(books))
    }

    companion object {
        private const val KEY_BOOK_LIST_NAME = "booklistname"
        private const val KEY_TITLE = "title"
        private const val KEY_IS_BOOK_SEARCH = "isbooksearch"
        private const val KEY_IS_MUSIC_SEARCH = "ismusicsearch"

        /**
         * With no arguments, every getter returns null or false: all entries, the full filter set
         * and the navigation action bar id.
         */
        fun topLevelFragment(): SearchFragment = SearchFragment()

        /**
         * A null bookListName leaves the key out, so the fragment searches all entries. The title
         * is always stored, which limits the filters to Filter.ALL.
         */
        fun bookListSearchFragment(bookListName: String?, title: String): SearchFragment {
            val fragment = SearchFragment()
            val arguments = Bundle()
            if (bookListName != null) {
                arguments.putString(KEY_BOOK_LIST_NAME, bookListName)
            }
            arguments.putString(KEY_TITLE, title)
            fragment.arguments = arguments
            return fragment
        }

        fun allEntriesSearchFragment(title: String): SearchFragment {
            return bookListSearchFragment(null, title)
        }

        /**
         * Stores the book-search flag with the title; no list name is set, so the flag decides the
         * source.
         */
        fun bookSearchFragment(title: String): SearchFragment {
            val fragment = SearchFragment()
            val arguments = Bundle()
            arguments.putBoolean(KEY_IS_BOOK_SEARCH, true)
            arguments.putString(KEY_TITLE, title)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Like bookSearchFragment, but the flag selects album entries.
         */
        fun musicSearchFragment(title: String): SearchFragment {
            val fragment = SearchFragment()
            val arguments = Bundle()
            arguments.putBoolean(SearchFragment.KEY_IS_MUSIC_SEARCH, true)
            arguments.putString(KEY_TITLE, title)
            fragment.arguments = arguments
            return fragment
        }
    }
}
