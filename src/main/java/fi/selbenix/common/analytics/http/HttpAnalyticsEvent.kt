package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName

/**
 * One HTTP request to send for an event. [url] and [body] are Mustache templates rendered with the
 * event's context (see HttpEventLogger); the body is rendered as JSON unless [json] is false.
 */
class HttpAnalyticsEvent(
    @SerializedName("url") val url: String? = null,
    @SerializedName("method") val method: String? = null,
    @SerializedName("headers") val headers: Map<String, String>? = null,
    @SerializedName("body") val body: String? = null,
    @SerializedName("json") val json: Boolean? = null
)
