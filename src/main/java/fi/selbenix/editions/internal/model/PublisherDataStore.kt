package fi.selbenix.editions.internal.model

import org.json.JSONObject

/**
 * Keeps the "publisher_data" of an authorization response.
 */
interface PublisherDataStore {
    fun storePublisherData(publisherData: JSONObject)
}
