/*
 * Builds the view model for one named composition from the book library and hands it out as an
 * observable that first carries a library-only model and later, if the recommendations fetch
 * returns any, a model rebuilt with those recommendations. The last subject handed out and a flag
 * for an in-flight fetch are kept between calls, so a repeat call for the same composition during
 * a fetch gets the same subject instead of starting a second fetch.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.recommendations.RecommendationsResult
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

class CompositionViewModelProvider(private val compositionName: String) {
    /**
     * Replaced only when a non-null view model is built, so after a call that finds no
     * composition, getViewModel still returns the earlier value.
     */
    private var latestViewModel: BehaviorSubject<CompositionViewModel>? = null
    /**
     * True from the start of a fetch until its callback runs, whether it succeeded or failed;
     * together with a matching composition it decides whether the stored subject is reused.
     */
    private var waitingForRecommendations = false
    private val recommendationsFetch: ProviderSingleWrapper<Optional<CompositionRecommendationsFetch>> = Provider.recommendationsFetch

    fun getViewModel(): CompositionViewModel? {
        return latestViewModel?.value
    }

    /**
     * If fromLibrary returns null, the returned observable has no value, nothing is fetched and
     * the stored subject is left as it was.
     */
    internal fun viewModel(bookLibrary: BookLibrary,
                  isPodcastItemEnabled: Boolean = false,
                  addHeaderItem: Boolean = false): CurrentValueObservable<CompositionViewModel> {
        val viewModel = CompositionViewModel.fromLibrary(bookLibrary,
                                                         compositionName,
                                                         isPodcastItemEnabled,
                                                         addHeaderItem)
        val latestViewModel = latestViewModel
        // Reuse the pending subject while recommendations for the same composition are still being fetched
        if (latestViewModel == null ||
                !waitingForRecommendations ||
                viewModel?.composition != latestViewModel.value.composition) {
            val viewModelSubject = BehaviorSubject.create<CompositionViewModel>()
            if (viewModel != null) {
                this.latestViewModel = viewModelSubject
                viewModelSubject.onNext(viewModel)
                // Set before subscribing so that a call made while this fetch is in flight takes
                // the reuse branch.
                waitingForRecommendations = true
                fetchRecommendations(viewModel.composition.members)
                    .subscribe { recommendations, error ->
                        waitingForRecommendations = false
                        // On error the value is null, which hasRecommendations treats as false, so
                        // control falls to the error branches.
                        if (hasRecommendations(recommendations)) {
                            val recommendedViewModel =
                                CompositionViewModel.fromLibrary(bookLibrary,
                                                                 viewModel.composition,
                                                                 recommendations,
                                                                 isPodcastItemEnabled,
                                                                 addHeaderItem)
                            // Second emission on the same subject, so holders of the earlier
                            // observable receive the recommended model without calling again.
                            viewModelSubject.onNext(recommendedViewModel)
                        } else if (error is CompositionRecommendationsFetch.NoRequestsException) {
                            Log.debug { "no recommendations requests" }
                        } else if (error != null) {
                            Log.warn(error)
                        }
                    }
            }

            return CurrentValueObservable(viewModelSubject)
        } else {
            return CurrentValueObservable(latestViewModel)
        }
    }

    /**
     * Waits for the provider's fetcher; when it is absent the result is an empty map, which yields
     * no second emission and no log line.
     */
    private fun fetchRecommendations(members: List<CompositionMember>): Single<Map<CompositionMember, RecommendationsResult>> {
        return recommendationsFetch
            .single
            .flatMap { optRecommendationsFetch ->
                optRecommendationsFetch.value?.fetchRecommendations(members) ?: Single.just(mapOf())
            }
    }

    /**
     * Example: {m1 to empty list, m2 to three items} gives true; all lists empty, an empty map or
     * null (an errored fetch) gives false.
     */
    private fun hasRecommendations(recommendations: Map<CompositionMember, RecommendationsResult>?) : Boolean {
        recommendations ?: return false
        if (recommendations.isEmpty()) return false
        for (result in recommendations.values) {
            if(result.recommendations.isNotEmpty()) {
                return true
            }
        }
        return false
    }
}
