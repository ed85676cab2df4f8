package fi.selbenix.editions.internal.model

import org.json.JSONObject

/**
 * Keeps the "alert_configuration" of an authorization response.
 */
interface IssuesJsonAlertConfigurationStore {
    fun storeAlertConfiguration(alertConfiguration: JSONObject)
}
