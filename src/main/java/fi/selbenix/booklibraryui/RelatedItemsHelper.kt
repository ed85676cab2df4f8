/*
 * Fills the related-content container of a book details view with one horizontal book list per
 * related group, and passes taps on any of those books out through bookSelected.
 * populateRelatedContent asks the processor held by Provider for a RelatedViewModel and rebuilds
 * the views only when that model differs from the last one shown. An error empties the container.
 * Subscriptions collect in disposeBag until onDestroyView clears them.
 */
package fi.selbenix.booklibraryui

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.booklibraryui.metadata.Related
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class RelatedItemsHelper {
    /**
     * clear, unlike dispose, cancels the current subscriptions but still accepts new ones, so the
     * helper stays usable after onDestroyView.
     */
    private val disposeBag = CompositeDisposable()
    private val relatedItemsProcessor = Provider.relatedItemsProcessor
    /**
     * The last model drawn, compared by equality. It is reset to null on error and in
     * onDestroyView so that the next result always rebuilds the views.
     */
    private var lastViewModel: RelatedViewModel? = null
    /**
     * A PublishSubject does not replay, so subscribers only see selections made after they
     * subscribe.
     */
    private val bookSelectedPublisher = PublishSubject.create<LibraryEntry>()
    val bookSelected: Observable<LibraryEntry> = bookSelectedPublisher

    fun populateRelatedContent(
        view: View,
        bookGuid: Guid,
        related: Related?,
        updateRecommendations: Boolean
    ) {
        // When updateRecommendations is true the source is NETWORK, and when it is false it is
        // DISK. The value is passed as the third argument to process.
        val forceUpdate = if (updateRecommendations) {
            RecommendationsSource.NETWORK
        } else {
            RecommendationsSource.DISK
        }

        // This waits for the shared processor. If its Optional is empty, the Single errors with a
        // fixed message and takes the onError path, which empties the container.
        val observable = relatedItemsProcessor.single
            .flatMap { processor ->
                processor.value?.process(bookGuid, related, forceUpdate)
                    ?: Single.error(Exception("Related items processor not set"))
            }

        // Earlier subscriptions stay active until onDestroyView, so several results may arrive.
        // The equality check below drops a repeat, such as a disk result followed by an equal
        // network result.
        disposeBag.add(
            observable.subscribeBy(
                onError = {
                    val containerView =
                        view.findViewById<LinearLayout>(R.id.bookDetailsRelatedContainer)
                    containerView.removeAllViews()
                    lastViewModel = null
                },
                onSuccess = { viewModel ->
                    if (viewModel != lastViewModel) {
                        lastViewModel = viewModel
                        populateViews(view, viewModel)
                    }
                }
            )
        )
    }

    private fun populateViews(view: View, viewModel: RelatedViewModel) {
        val containerView = view.findViewById<LinearLayout>(R.id.bookDetailsRelatedContainer)
        // The container is cleared before the early returns, so a missing context or missing
        // resources leave it empty.
        containerView.removeAllViews()

        val context = view.context ?: return
        val resources = context.resources ?: return
        val layoutInflater = LayoutInflater.from(context)

        for (related in viewModel.items) {
            val relatedView = layoutInflater.inflate(R.layout.booklibraryui_detail_related_list, null)
            relatedView.findViewById<TextView>(R.id.booklibraryuiDetailRelatedItemTitle).text = related.displayName

            // A width calculator and an adapter are built for each group, measured against the
            // shared container.
            val bookListItemWidthCalculator = BookListItemWidthCalculator(
                containerView,
                BookListAdapter.ListType.HORIZONTAL
            )
            val adapter = BookListAdapter(
                layoutInflater,
                bookListItemWidthCalculator,
                BookCoverOverlayProvider.Type.FEATURED_BOOK_LIST_ITEM,
                shouldCalculateMaxHeightForUnifiedCoverContainerHeight = resources.getBoolean(R.bool.booklibraryui_use_horizontal_book_list_unified_cover_container_height),
                selectionListener = { bookSelectedPublisher.onNext(it) },
            )
            adapter.setBooks(related.books)
            relatedView.findViewById<RecyclerView>(R.id.booklibraryuiDetailRelatedItemBookList).adapter = adapter

            relatedView.findViewById<RecyclerView>(R.id.booklibraryuiDetailRelatedItemBookList).layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

            containerView.addView(relatedView)
        }

        // This only ever shows the container and never hides it. An empty items list leaves the
        // visibility it already had. The lookup finds the same containerView.
        if (containerView.childCount > 0) {
            view.findViewById<LinearLayout>(R.id.bookDetailsRelatedContainer).visibility = View.VISIBLE
        }
    }

    /**
     * Cancels pending results so none can draw into the old view, and forgets the cached model so
     * the next populate rebuilds.
     */
    fun onDestroyView() {
        lastViewModel = null
        disposeBag.clear()
    }
}
