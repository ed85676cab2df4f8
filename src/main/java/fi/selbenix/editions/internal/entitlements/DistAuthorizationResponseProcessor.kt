package fi.selbenix.editions.internal.entitlements

import android.content.SharedPreferences
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.PublisherDataStore
import org.json.JSONObject

/**
 * Checks an authorization response and hands its extra parts to their stores: "publisher_data",
 * "alert_configuration" and "analytics_attributes".
 */
class DistAuthorizationResponseProcessor(
    private val sharedPreferences: SharedPreferences,
    private val publisherDataStore: PublisherDataStore?,
    private val issuesJsonAlertConfigurationStore: IssuesJsonAlertConfigurationStore?,
    private val analyticsAttributesHandler: ((JSONObject) -> Unit)?,
) {
    enum class Result {
        OK,
        BAD_CREDENTIALS,
        NO_AUTHORIZATION,
    }

    /**
     * An authentication attempt that gave no authorization means bad credentials; a response
     * without one, when none was tried, is NO_AUTHORIZATION.
     */
    fun processResponse(response: DistAuthorizationResponse, didTryAuthentication: Boolean?): Result {
        response.json.optJSONObject("publisher_data")?.let { publisherDataStore?.storePublisherData(it) }
        response.json.optJSONObject("alert_configuration")?.let { issuesJsonAlertConfigurationStore?.storeAlertConfiguration(it) }
        response.json.optJSONObject("analytics_attributes")?.let { analyticsAttributesHandler?.invoke(it) }
        if (response.authorization == null) {
            return if (didTryAuthentication == true) Result.BAD_CREDENTIALS else Result.NO_AUTHORIZATION
        }
        return Result.OK
    }
}
