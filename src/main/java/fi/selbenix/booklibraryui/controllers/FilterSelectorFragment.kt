/*
 * Shows filters as a list with an item count for each and, on a tap, records the chosen filter
 * under a UUID and closes by popping the back stack. create packs the filters, the UUID and the
 * current selection into the arguments, and onCreate unpacks them. onCreateView builds the list
 * and fills it if a library is already present. onBookLibraryUpdated combines the filter
 * controller and playlist store, applies the filters and pushes filter/count pairs into the
 * adapter.
 */
package fi.selbenix.booklibraryui.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.tryCatch
import fi.selbenix.common.utils.CompatUtils
import io.reactivex.Single
import java.util.UUID

class FilterSelectorFragment : ActionBarUpdatingFragment() {
    private var filters: List<Filter>? = null
    private var currentSelection: Filter? = null
    private var selectionUuid: UUID? = null
    private var listView: RecyclerView? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    private var listViewAdapter: FilterSelectorListAdapter? = null
    private val filterController =
        Provider.libraryFilterController
    private val playlistStore = Provider.playlistStore

    override fun getActionBarId(): Int? {
        return null
    }

    override fun getActionBarTitle(): String? {
        val resources = context?.resources
        return resources?.getString(R.string.booklibraryui_title_library)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RAssert.assert(arguments != null)
        // Filters travel as enum ordinals written by create; each int is turned back into a
        // constant through Filter.values().
        this.filters = arguments
            ?.getIntArray(KEY_FILTERS)
            ?.map { i: Int -> Filter.values()[i] }
        // A missing or non-UUID value is replaced by a fresh random UUID, so a selection is still
        // stored under some key.
        selectionUuid = if (arguments?.getSerializable(KEY_SELECTION_UUID) is UUID) {
            (arguments?.getSerializable(KEY_SELECTION_UUID) as UUID?)
        } else {
            UUID.randomUUID()
        }
        // With no arguments the index is 0, the first Filter constant.
        currentSelection = Filter.values()[arguments?.getInt(KEY_CURRENT_SELECTION) ?: 0]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.booklibraryui_fragment_filter, container, false)
        listViewManager = LinearLayoutManager(context)
        listViewAdapter = FilterSelectorListAdapter(inflater) { filter ->
            didSelectFilter(filter)
        }
        listView = view.findViewById(R.id.booklibraryuiFilterList)
        listView!!.setHasFixedSize(true)
        listView!!.setLayoutManager(listViewManager)
        listView!!.setAdapter(listViewAdapter)
        val library = BookLibraryHolder.bookLibrary
        // With no library yet, the adapter has no filters and the list is empty.
        if (library != null) {
            onBookLibraryUpdated(library)
        }
        return view
    }

    override fun onDestroyView() {
        // Dropping the view references means a library result arriving later finds a null adapter
        // and does nothing.
        listView = null
        listViewAdapter = null
        listViewManager = null
        super.onDestroyView()
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // Nothing is loaded while the filters from the arguments are absent.
        val filters = filters ?: return
        // Waits for both singles; apply returns another Single, which flatMap unwraps into the
        // list of filter/collection pairs.
        Single.zip(
            filterController.single,
            playlistStore.single,
            { libraryFilterController, playlistStore ->
                libraryFilterController.apply(filters, bookLibrary, playlistStore.value)
            }
        ).flatMap { it }.subscribeBy { lists ->
            val adapter = listViewAdapter
            // Only the size of each collection reaches the adapter, and the highlighted filter
            // defaults to ALL when no selection was read.
            if (adapter != null) {
                adapter.setFilters(
                    lists.map { Pair(it.first, it.second.size) },
                    currentSelection ?: Filter.ALL
                )
            }
        }
    }

    private fun didSelectFilter(filter: Filter) {
        if (selectionUuid != null) {
            // Stores the choice in the shared selections map, keyed by the UUID passed to create.
            FilterListViewSelectorController.selections.put(selectionUuid!!, filter)
        }
        // Popping the back stack closes this screen; any exception from it is handled by tryCatch.
        tryCatch {
            val fragmentManager =
                CompatUtils.getCompatFragmentManager(this@FilterSelectorFragment)
            fragmentManager?.popBackStack()
        }
    }

    companion object {
        private const val KEY_FILTERS = "filters"
        private const val KEY_SELECTION_UUID = "selectionuuid"
        private const val KEY_CURRENT_SELECTION = "currentselection"

        /**
         * Filters and the current selection are saved as ordinals, matching how onCreate reads
         * them back.
         */
        fun create(
            filters: List<Filter>,
            selectionUuid: UUID,
            currentSelection: Filter,
        ): FilterSelectorFragment {
            val fragment = FilterSelectorFragment()
            val args = Bundle()
            args.putIntArray(KEY_FILTERS, filters.map { x -> x.ordinal }.toIntArray())
            args.putSerializable(KEY_SELECTION_UUID, selectionUuid)
            args.putInt(KEY_CURRENT_SELECTION, currentSelection.ordinal)
            fragment.arguments = args
            return fragment
        }
    }
}
