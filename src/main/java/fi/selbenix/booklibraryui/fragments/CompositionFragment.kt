/*
 * Shows a composition screen as a RecyclerView grid whose content comes from a
 * CompositionViewModelProvider, picked from the fragment arguments: a category, a named
 * composition, or the featured or podcasts tab. The library reaches the fragment through
 * onBookLibraryUpdated, which onCreate also calls when a library is already held; it resolves a
 * composition name and calls createViewModel, whose subscription pushes each emitted model into
 * the adapter. View objects are built in onCreateView and dropped in onDestroyView, while the
 * provider and its subscription last until onDestroy. Taps on items open detail, podcast or book
 * list fragments in the current tab, and the companion factories write the argument keys that the
 * getters read.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookLibraryCategories
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.CompositionCategory
import fi.selbenix.booklibraryui.DynamicColumnsGridLayoutManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.adapters.CompositionListAdapter
import fi.selbenix.booklibraryui.analytics.EventLoggingHelper
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModel
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModelProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.tryCatch
import fi.selbenix.common.utils.CompatUtils
import io.reactivex.disposables.Disposable

class CompositionFragment : ActionBarUpdatingFragment() {
    private var listView: RecyclerView? = null
    private var listViewAdapter: CompositionListAdapter? = null
    private var listViewManager: GridLayoutManager? = null
    private var bookListItemWidthCalculator: BookListItemWidthCalculator? = null
    private var viewModelProvider: CompositionViewModelProvider? = null
    /**
     * The single live view model subscription; createViewModel replaces it and onDestroy disposes
     * it, so it outlives any one view.
     */
    private var viewModelDisposable: Disposable? = null
    private val bookLibraryCategories = Provider.bookLibraryCategories

    /**
     * Each callback builds the matching destination fragment and opens it in the current tab
     * rather than replacing this one.
     */
    private val adapterListener: CompositionListAdapter.Listener =
        object : CompositionListAdapter.Listener {
            override fun onBookSelected(libraryEntry: LibraryEntry) {
                val fragment = BookDetailsFragment.createBookDetailsFragment(libraryEntry)
                BookLibraryController.openFragmentInCurrentTab(fragment)
            }

            override fun onPodcastSelected(title: String, books: List<Guid>) {
                val fragment = PodcastListFragment.createBookListFragment(title, books)
                BookLibraryController.openFragmentInCurrentTab(fragment)
            }

            override fun onBookListSelected(bookListName: String, title: String) {
                val fragment =
                    BookListFragment.createFragment(bookListName, title, BookListFragment.BookListType.BOOK_LIST)
                BookLibraryController.openFragmentInCurrentTab(fragment)
            }
        }

    /**
     * Inline book items take one column, so several share a row; every other item type, and any
     * position with no model item, spans the whole row. With spanCount 3, three inline books fill
     * one row while a header takes all 3 columns. If the layout manager is already gone, the
     * fallback span is 1.
     */
    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int =
            if (viewModelProvider?.getViewModel()?.items?.get(position)?.type == CompositionViewModel.Item.Type.INLINE_BOOK) {
                1
            } else {
                listViewManager?.spanCount ?: 1
            }
    }

    override fun getActionBarId(): Int?
        {
            return arguments?.getInt("actionbarid")
        }

    override fun getActionBarTitle(): String?
        {
            // A category name takes precedence over a "title" argument as the action bar text.
            return arguments?.getString("category") ?: arguments?.getString("title")
        }

    override fun isActionBarHidden(): Boolean
        {
            // The action bar is hidden exactly when the logo is shown in the list, so the two
            // never appear together.
            return showLogo
        }

    private val category: String?
        get() {
            return arguments?.getString("category")
        }

    private val compositionName: String?
        get() {
            return arguments?.getString("compositionname")
        }

    private val isFeaturedFragment: Boolean
        get() {
            // Bundle.getInt yields 0 for a missing key, so a fragment created without
            // "actionbarid" compares 0 against the tab id here.
            return getActionBarId() == Tab.FEATURED.id
        }

    private val isPodcastsFragment: Boolean
        get() {
            return getActionBarId() == Tab.PODCASTS.id
        }

    private val isMusicFragment: Boolean
        get() {
            return getActionBarId() == Tab.MUSIC.id
        }

    private val showLogo: Boolean
        get() {
            // Needs both the featured tab and the resource flag; the same value decides header
            // updates and listener registration.
            return isFeaturedFragment && resources.getBoolean(R.bool.booklibraryui_show_featured_logo)
        }

    private val showSearchButton: Boolean
        get() {
            // Category screens and the music tab may show search, but only when the resource flag
            // allows it.
            return (category != null || isMusicFragment) && resources.getBoolean(R.bool.booklibraryui_search_button_in_composition_category)
        }

    private val bookListNameForSearch: String?
        get() {
            return arguments?.getString("booklistname")
        }

    private val showPodcastItemsInFeatured: Boolean
        get() {
            return resources.getBoolean(R.bool.booklibraryui_show_podcast_items_in_featured)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When a library is already loaded, the view model is built before any view exists;
        // otherwise nothing is built here.
        BookLibraryHolder.bookLibrary?.let(this::onBookLibraryUpdated)

        category?.let {
            // Logged on every onCreate, so a recreated fragment logs the category again.
            EventLoggingHelper.didOpenCategory(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.booklibraryui_fragment_composition, container, false)

        // The calculator measures the same RecyclerView that the list uses; its padded item width
        // becomes the maximum column width below.
        val bookListItemWidthCalculator =
            BookListItemWidthCalculator(rootView.findViewById<RecyclerView>(R.id.booklibraryuiCompositionView), BookListAdapter.ListType.VERTICAL)

        val listViewManager =
            DynamicColumnsGridLayoutManager(context).apply {
                setMaxColumnWidth(bookListItemWidthCalculator.itemWidthWithPadding)
                setSpanSizeLookup(this@CompositionFragment.spanSizeLookup)
            }

        this.listViewManager = listViewManager
        listViewAdapter = CompositionListAdapter(inflater, adapterListener, bookListItemWidthCalculator, viewConfiguration, BookLibraryController.featuredHeaderViewUpdater)
        // On a recreated view the provider has survived, so the new adapter gets the current model
        // at once; on a first view this may pass null until the subscription emits.
        listViewAdapter?.setViewModel(viewModelProvider?.getViewModel())
        this.bookListItemWidthCalculator = bookListItemWidthCalculator

        val listView: RecyclerView = rootView.findViewById(R.id.booklibraryuiCompositionView)
        listView.layoutManager = listViewManager
        listView.adapter = listViewAdapter
        listView.setNestedScrollingEnabled(false)

        this.listView = listView

        // Registration depends on showLogo, which onDestroyView checks again before removing the
        // listener, so add and remove stay paired.
        if (showLogo) {
            BookLibraryController.addActionBarUpdateListener(actionBarUpdateListener)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (showSearchButton) {
            // The cast yields null if the layout has no such view or it is not an ImageButton, and
            // then no button is set up.
            val actionBarRightButton = view.findViewById<View?>(R.id.booklibraryui_action_bar_right_button) as? ImageButton?

            actionBarRightButton?.apply {
                setImageResource(R.drawable.booklibraryui_search_button)
                visibility = View.VISIBLE
                setOnClickListener {
                    onSearchButtonClicked()
                }
            }
        }
    }

    override fun onDestroyView() {
        // The calculator is released before the references are cleared, so nothing view-bound
        // stays reachable after the view is gone.
        bookListItemWidthCalculator?.onDestroy()
        if (showLogo) {
            BookLibraryController.removeActionBarUpdateListener(actionBarUpdateListener)
        }
        bookListItemWidthCalculator = null
        listView = null
        listViewAdapter = null
        listViewManager = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Disposed here rather than in onDestroyView because the subscription spans views; between
        // views its callback finds a null adapter and does nothing.
        viewModelDisposable?.dispose()
        viewModelDisposable = null
        super.onDestroy()
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        val category = category
        val compositionName = compositionName
        val appconfig = AppconfigHolder.appconfig

        // Precedence is category, then composition name, then featured, then podcasts. A music
        // fragment has "compositionname" set to "_music", so it takes the second branch even
        // though its action bar id is the music tab.
        if (category != null) {
            bookLibraryCategories.get { categories: BookLibraryCategories ->
                val categoryDescription = categories.booksInCategories[category]
                if (categoryDescription is CompositionCategory) {
                    createViewModel(bookLibrary, categoryDescription.compositionName, true)
                } else {
                    tryCatch {
                        CompatUtils.getCompatFragmentManager(this)?.popBackStack()
                    }
                }
            }
        } else if (compositionName != null) {
            createViewModel(bookLibrary, compositionName)
        } else if (isFeaturedFragment) {
            // Featured uses the first configured composition and podcasts the second; without an
            // appconfig or that entry, no view model is created.
            appconfig?.appContentCompositions?.getOrNull(0)?.let {
                createViewModel(bookLibrary, it, showPodcastItemsInFeatured)
            }
        } else if (isPodcastsFragment) {
            appconfig?.appContentCompositions?.getOrNull(1)?.let {
                createViewModel(bookLibrary, it, true)
            }
        }
    }

    private val viewConfiguration: CompositionListAdapter.CompositionViewConfiguration?
        get() {
            // Only the podcasts tab gets a colour configuration; every other screen passes null to
            // the adapter.
            return if (isPodcastsFragment) {
                CompositionListAdapter.CompositionViewConfiguration(
                    ResourcesCompat.getColor(resources, R.color.booklibraryuiPodcastListMainTextColor, null),
                    ResourcesCompat.getColor(resources, R.color.booklibraryuiPodcastListMainBackgroundColor, null),
                    ResourcesCompat.getColor(resources, R.color.booklibraryuiPodcastListAlternateTextColor, null),
                    ResourcesCompat.getColor(resources, R.color.booklibraryuiPodcastListAlternateBackgroundColor, null),
                    false
                )
            } else {
                null
            }
        }

    internal fun createViewModel(bookLibrary: BookLibrary, compositionName: String, isPodcastItemEnabled: Boolean = false) {
        // The provider is created only on the first call, with that call's name; later calls reuse
        // it and only pass a new library and flags.
        if (viewModelProvider == null) {
            viewModelProvider = CompositionViewModelProvider(compositionName)
        }
        // The old subscription is disposed before the new one is made, so only one stream feeds
        // the adapter.
        viewModelDisposable?.dispose()
        viewModelDisposable = viewModelProvider?.viewModel(bookLibrary, isPodcastItemEnabled, showLogo)?.subscribe {
            listViewAdapter?.setViewModel(it)
        }
    }

    private val actionBarUpdateListener = object : ActionBarUpdateListener {
        override fun onShouldUpdateActionBar() {
            updateHeader()
        }
    }

    private fun updateHeader() {
        if (showLogo) {
            // Position 0 is rebound so that the header reflects the current action bar state; this
            // happens only when the logo is shown.
            listViewAdapter?.notifyItemChanged(0)
        }
    }

    private fun onSearchButtonClicked() {
        if (category != null) {
            // The book list name serves as both arguments; without a "booklistname" argument, the
            // button does nothing.
            bookListNameForSearch?.let {
                val fragment = SearchFragment.bookListSearchFragment(it, it)
                BookLibraryController.openFragmentInCurrentTab(fragment)
            }
        } else {
            if (isMusicFragment) {
                val title = resources.getString(R.string.booklibraryui_title_search)
                val fragment = SearchFragment.musicSearchFragment(title)
                BookLibraryController.openFragmentInCurrentTab(fragment)
            }
        }
    }

    companion object {
        /**
         * Sets no "actionbarid", so the tab checks fail for category screens and the category
         * branch drives the content.
         */
        fun createCategoryFragment(category: String, bookListName: String?): CompositionFragment {
            val fragment = CompositionFragment()
            val arguments = Bundle()

            arguments.putString("category", category)
            bookListName?.let {
                arguments.putString("booklistname", it)
            }

            fragment.arguments = arguments
            return fragment
        }

        /**
         * The composition name drives content, while the music tab id enables the music search
         * button.
         */
        fun createMusicFragment(): CompositionFragment {
            val fragment = CompositionFragment()
            val arguments = Bundle()
            arguments.putString("compositionname", "_music")
            arguments.putInt("actionbarid", Tab.MUSIC.id)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Only the tab id is set; the content comes from the first configured composition.
         */
        fun createFeaturedFragment(): CompositionFragment {
            val fragment = CompositionFragment()
            val arguments = Bundle()
            arguments.putInt("actionbarid", Tab.FEATURED.id)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Only the tab id is set; the content comes from the second configured composition, and
         * the screen uses the podcast colours.
         */
        fun createPodcastsFragment(): CompositionFragment {
            val fragment = CompositionFragment()
            val arguments = Bundle()
            arguments.putInt("actionbarid", Tab.PODCASTS.id)
            fragment.arguments = arguments
            return fragment
        }
    }
}
