/*
 * Shows one list of books, picked either by a category key or by a book list identifier that
 * createFragment stores in the fragment arguments. onCreate reads those arguments, builds a
 * BookListFragmentHelper, fills it at once if BookLibraryHolder already holds a library, and logs
 * an open event. onCreateView gives the helper its list view and filter buttons, and onDestroyView
 * releases them again. Each library update is routed by list type to a source of books, and the
 * filtered result is passed to the helper.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookLibraryCategories
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookListCategory
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.extensions.bookList
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Optional
import fi.selbenix.common.tryCatch
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.CompatUtils

class BookListFragment : ActionBarUpdatingFragment() {

    enum class BookListType {
        CATEGORY, BOOK_LIST
    }

    private var title: String? = null
    private var listIdentifier: String? = null
    private var bookListType: BookListType? = null
    private var helper: BookListFragmentHelper? = null

    private val eventLogger: ProviderSingleWrapper<Optional<LibraryEventLogger>> = Provider.eventLogger
    private val bookLibraryCategories: ProviderSingleWrapper<BookLibraryCategories> = Provider.bookLibraryCategories

    override fun getActionBarTitle(): String? {
        return title
    }

    override fun getActionBarId(): Int? {
        return actionBarId
    }

    private var actionBarId: Int? = null

    companion object {

        fun createFragment(
            listIdentifier: String?,
            title: String?,
            bookListType: BookListType,
        ): BookListFragment {
            val args = Bundle()
            args.putString("listidentifier", listIdentifier)
            // A null title falls back to listIdentifier, so the action bar shows the identifier
            // instead.
            args.putString("title", title ?: listIdentifier)
            // The type is stored as an ordinal and read back through values(), so reordering the
            // enum constants changes what saved arguments mean.
            args.putInt("type", bookListType.ordinal)

            return BookListFragment().apply { arguments = args }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a context, nothing is read and helper stays null; every later helper call is
        // null-safe, so the list just stays empty.
        val context = context ?: return
        listIdentifier = arguments?.getString("listidentifier")
        title = arguments?.getString("title")
        // If arguments exist but lack "type", getInt returns 0, which is also CATEGORY's ordinal,
        // so both cases resolve to CATEGORY.
        val bookListTypeId = arguments?.getInt("type") ?: BookListType.CATEGORY.ordinal
        bookListType = BookListType.values()[bookListTypeId]
        // The helper must exist before the update below, which writes the books into it.
        helper = BookListFragmentHelper(context, BookCoverOverlayProvider.Type.CATEGORY_LIST_ITEM)

        val bookLibrary = BookLibraryHolder.bookLibrary
        if (bookLibrary != null) {
            onBookLibraryUpdated(bookLibrary)
        }
        eventLogger.get {
            it.value?.onEvent(Event.create("Did open book category").apply {
                // The label is needed because inside apply, this is the Event, not the fragment.
                setAttribute("BookCategory", this@BookListFragment.title)
            })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val root = inflater.inflate(R.layout.booklibraryui_fragment_book_list, container, false)
        val filterButtons = root.findViewById<RadioGroup>(R.id.fragmentLibraryBookType)
        helper?.setupView(
            root.findViewById(R.id.bookListView),
            filterButtons,
            BookListFragmentHelper.getBookListFilters()
        )
        // The filter is applied only after setupView has given the helper its views and filters.
        helper?.setFilter()
        return root
    }

    override fun onDestroyView() {
        // The helper is released before super, while the view still exists.
        helper?.onDestroy()
        super.onDestroyView()
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        when (bookListType) {
            BookListType.CATEGORY ->
                bookLibraryCategories.get {
                    // A missing key or an entry that is not a BookListCategory gives null here,
                    // and in that case the fragment pops itself off the back stack.
                    val category = (it.booksInCategories[listIdentifier] as? BookListCategory)
                    if (category != null) {
                        helper?.onBookListShouldUpdate(BookListFragmentHelper.bookListFilteredBooks(category.bookList))
                    } else {
                        // The category is not available, so leave this screen
                        tryCatch { CompatUtils.getCompatFragmentManager(this@BookListFragment)?.popBackStack() }
                    }

                }
            BookListType.BOOK_LIST -> {
                val bookList = bookLibrary.bookList(listIdentifier)
                helper?.onBookListShouldUpdate(BookListFragmentHelper.bookListFilteredBooks(bookList))
            }
            else -> {}
        }
    }

}
