package fi.selbenix.booklibraryui.recommendations

import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.common.Log
import fi.selbenix.common.networking.EtagDownload
import io.reactivex.Single

/**
 * Fetches the recommendations of all members of a composition at once.
 */
class CompositionRecommendationsFetch(private val provider: RecommendationsProvider) {
    class NoRequestsException : Exception("No recommendations requests")

    /**
     * A member whose request fails gets a FAILED result; the Single fails only when no member has
     * a request.
     */
    fun fetchRecommendations(
        members: List<CompositionMember>,
        etags: Map<CompositionMember, String> = emptyMap(),
    ): Single<Map<CompositionMember, RecommendationsResult>> {
        val fetches = members.distinct().mapNotNull { member ->
            provider.recommendations(member, etags[member])?.let { single ->
                single
                    .onErrorReturn { error ->
                        Log.warn(error)
                        RecommendationsResult(emptyList(), null, EtagDownload.Result.FAILED)
                    }
                    .map { member to it }
            }
        }
        if (fetches.isEmpty()) {
            return Single.error(NoRequestsException())
        }
        return Single.zip(fetches) { results ->
            results.associate {
                @Suppress("UNCHECKED_CAST")
                it as Pair<CompositionMember, RecommendationsResult>
            }
        }
    }
}
