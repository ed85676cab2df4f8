/*
 * Shows the library's categories as a scrollable list and opens a book list, a composition view or
 * a search screen when one is tapped. Categories come from the shared BookLibraryCategories
 * provider: they are fetched in onCreate, cached in `categories`, and pushed to the adapter again
 * whenever the provider emits categoriesDidUpdate. The cache outlives the view, so a recreated
 * view is filled at once, and taps are resolved by looking the tapped name up in it. View
 * references and subscriptions are tied to the view's lifetime and released in onDestroyView.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookLibraryCategories
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookListCategory
import fi.selbenix.booklibraryui.CategoryDescription
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.CompositionCategory
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.AllBooksCategoryListAdapter
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import io.reactivex.disposables.CompositeDisposable

class AllBooksFragment : ActionBarUpdatingFragment() {
    private var listView: RecyclerView? = null
    private var listViewAdapter: AllBooksCategoryListAdapter? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    /**
     * Keyed by category name. The adapter gets only the values, and onCategorySelected maps a
     * tapped name back to its description.
     */
    private var categories: Map<String, CategoryDescription>? = null
    private val disposeBag = CompositeDisposable()
    private val bookLibraryCategories: ProviderSingleWrapper<BookLibraryCategories> = Provider.bookLibraryCategories

    override fun getActionBarId(): Int? =
        R.id.booklibraryui_navigation_all_books

    override fun getActionBarTitle(): String? = null

    private val categoryListIconProvider: CategoryListIconProvider?
        get() = Provider.categoryListIconProvider

    private val showSearchButton
        get() = resources.getBoolean(R.bool.booklibraryui_all_books_list_is_search)

    private val hideMusic
        get() = resources.getBoolean(R.bool.booklibraryui_only_books_and_audiobooks_in_all_books)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This callback may run before any view exists. In that case listViewAdapter is null, so
        // only the cache is filled.
        bookLibraryCategories.get { updateCategories(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val result = inflater.inflate(R.layout.booklibraryui_fragment_all_books, container, false)

        listViewManager = LinearLayoutManager(context)
        listViewAdapter = AllBooksCategoryListAdapter(LayoutInflater.from(context), categoryListIconProvider) { onCategorySelected(it) }
        // Seeds the new adapter from the cache. The list is null if categories have not arrived
        // yet.
        listViewAdapter!!.setCategories(categories?.values?.toList())

        listView = result.findViewById<RecyclerView>(R.id.categoryListView).apply {
            setHasFixedSize(true)
            layoutManager = listViewManager
            adapter = listViewAdapter
        }

        // Subscribes once per created view. Each update re-reads booksInCategories from the
        // provider instead of using the emitted value.
        bookLibraryCategories.get { bookLibraryCategories ->
            disposeBag.add(bookLibraryCategories.categoriesDidUpdate.subscribe { updateCategories(bookLibraryCategories) })
        }
        return result
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The right-hand action bar button appears only when this boolean resource enables it. The
        // as? cast skips layouts where that view is not an ImageButton.
        if (showSearchButton) {
            (view.findViewById<View>(R.id.booklibraryui_action_bar_right_button) as? ImageButton)?.apply {
                setImageResource(R.drawable.booklibraryui_search_button)
                visibility = View.VISIBLE
                setOnClickListener { onSearchButtonClicked() }
            }
        }
    }

    /**
     * Left empty because category changes arrive through the categoriesDidUpdate subscription
     * instead.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
    }

    override fun onDestroyView() {
        listView = null
        listViewAdapter = null
        listViewManager = null
        // Clear rather than dispose so subscriptions can be added again when the view is recreated
        disposeBag.clear()
        super.onDestroyView()
    }

    private fun updateCategories(bookLibraryCategories: BookLibraryCategories) {
        categories = bookLibraryCategories.booksInCategories
        listViewAdapter?.setCategories(categories?.values?.toList())
    }

    private fun onCategorySelected(category: String) {
        Log.debug { category }
        // A name missing from the current cache, for example after an update replaced it, is
        // ignored.
        val description = categories?.get(category) ?: return
        val fragment = when (description) {
            is BookListCategory -> when {
                // A search-view category opens a search titled with the all-books string. Other
                // book categories pass their name as both the identifier and the title.
                description.isSearchView -> searchFragment(getString(R.string.booklibraryui_all_books))
                else -> BookListFragment.createFragment(category, category, BookListFragment.BookListType.CATEGORY)
            }
            is CompositionCategory -> CompositionFragment.createCategoryFragment(category, category)
        }

        BookLibraryController.openFragmentInCurrentTab(fragment)
    }

    private fun onSearchButtonClicked() {
        val fragment = searchFragment(getString(R.string.booklibraryui_title_search))
        BookLibraryController.openFragmentInCurrentTab(fragment)
    }

    /**
     * The hideMusic resource narrows the search to the book-only variant. Otherwise the search
     * covers all entries.
     */
    private fun searchFragment(title: String): SearchFragment = when {
        hideMusic -> SearchFragment.bookSearchFragment(title)
        else -> SearchFragment.allEntriesSearchFragment(title)
    }
}
