package fi.selbenix.booklibraryui.recommendations

import fi.selbenix.booklibraryui.feed.CompositionMember
import io.reactivex.Single

/**
 * Sends a member's customer recommendations to the customer service and its product
 * recommendations to the product service.
 */
class RecommendationsProvider(
    private val customerRecommendations: RecommendationsNetworking?,
    private val productRecommendations: RecommendationsNetworking?,
) {
    /**
     * Null when the member has no request that a configured service can answer.
     */
    fun recommendations(member: CompositionMember, etag: String?): Single<RecommendationsResult>? {
        member.customerRecommendations?.let { requests ->
            customerRecommendations?.let { return it.fetch(requests, etag) }
        }
        member.productRecommendations?.let { requests ->
            productRecommendations?.let { return it.fetch(requests, etag) }
        }
        return null
    }
}
