package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName

/** The event attributes that may only be sent when the user has given the consent [key]. */
class ConsentKeyAttributes(
    @SerializedName("key") val key: String,
    @SerializedName("attributes") val attributes: List<String>
)
