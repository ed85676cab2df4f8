/*
 * Gson-mapped analytics configuration: event lists keyed by name, lists of attribute names that
 * need a given privacy consent key, and bound parameters. The consent helpers rebuild their list
 * or map from the array on every access, and a null array reads as empty.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName

class HttpAnalyticsConfiguration {
    var events: HashMap<String, Array<HttpAnalyticsEvent>>? = null
    @SerializedName("attributes_requiring_privacy_policy_consent_keys")
    var attributesRequiringPrivacyPolicyConsentKeys: Array<ConsentKeyAttributes>? = null
    @SerializedName("bound_parameters")
    var boundParameters: Array<BoundParameter>? = null

    val consentKeys: List<String>
        get() = attributesRequiringPrivacyPolicyConsentKeys?.map { entry -> entry.key } ?: emptyList()

    private val consentKeysMap: Map<String, List<String>>
        get() {
            // If two entries share a key, associate keeps the attributes of the last one.
            return attributesRequiringPrivacyPolicyConsentKeys?.associate {entry -> entry.key to entry.attributes} ?: emptyMap()
        }

    fun attributesForConsentKey(key: String): List<String> {
        return consentKeysMap[key] ?: emptyList()
    }
}
