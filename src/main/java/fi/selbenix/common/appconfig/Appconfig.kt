/*
 * Holds the app's remote configuration as Gson fills it from JSON, grouped into editions, library,
 * and account and support settings. Each nullable field defaults to null and stays null when its
 * key is absent. The two lateinit URLs have no default, so reading either one when the JSON lacked
 * it throws UninitializedPropertyAccessException rather than giving null.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import java.net.URL

/**
 * The app's remote configuration, parsed from the appconfig JSON by GsonProvider.defaultGson.
 * Every field may be absent except the content feed and book prefix URLs, which the library needs.
 */
class Appconfig {
    @SerializedName("richie_app_id") val richieAppId: String? = null
    @SerializedName("server_name") val serverName: String? = null
    /**
     * Kept as the raw JSON string; nothing in this class parses or checks it.
     */
    @SerializedName("key") val key: String? = null
    @SerializedName("iv") val iv: String? = null

    // Editions
    @SerializedName("editions_issue_list_url") val editionsIssueListUrl: URL? = null
    @SerializedName("editions_issue_metadata_url") val editionsIssueMetadataUrl: URL? = null
    /**
     * A plain String, not a URL, so Gson does not parse it as a URL; it is kept exactly as given.
     */
    @SerializedName("editions_issue_list_url_template") val editionsIssueListUrlTemplate: String? = null
    @SerializedName("editions_orgs") val editionsOrgs: List<String>? = null
    @SerializedName("epaper_ad_placement_mode") val epaperAdPlacementMode: String? = null
    /**
     * Boolean? so a missing key (null) can be told apart from an explicit false; the same holds
     * for the other flags.
     */
    @SerializedName("enable_crosswords") val enableCrosswords: Boolean? = null

    // Library
    @SerializedName("app_content_url") lateinit var appContentUrl: URL
    @SerializedName("app_content_compositions") val appContentCompositions: List<String>? = null
    /**
     * Like appContentUrl, this has no null state: a missing key leaves it uninitialized, and the
     * first read then throws.
     */
    @SerializedName("book_prefix_url") lateinit var bookPrefixUrl: URL
    @SerializedName("album_prefix_url") val albumPrefixUrl: URL? = null
    @SerializedName("playlist_prefix_url") val playlistPrefixUrl: URL? = null
    @SerializedName("ratings_prefix_url") val ratingsPrefixUrl: URL? = null
    @SerializedName("reading_list_sync_url") val readingListSyncUrl: URL? = null
    @SerializedName("reading_position_sync_url") val readingPositionSyncUrl: URL? = null
    @SerializedName("read_books_list_sync_url") val readBooksListSyncUrl: URL? = null
    @SerializedName("customer_recommendation_url") val customerRecommendationUrl: URL? = null
    @SerializedName("product_recommendation_url") val productRecommendationUrl: URL? = null
    @SerializedName("playlists_sync_url") val playlistsSyncUrl: URL? = null
    @SerializedName("track_metadata_url") val trackMetadataUrl: URL? = null
    /**
     * Parsed by the same Gson into HttpAnalyticsConfiguration; null when the block is absent.
     */
    @SerializedName("analytics_config") val analyticsConfig: HttpAnalyticsConfiguration? = null
    /**
     * nag_type is read through the SerializedName values on NagType's constants.
     */
    @SerializedName("alert") val alert: AlertDescription? = null

    // Account and support
    @SerializedName("access_token_verify_url") val accessTokenVerifyUrl: URL? = null
    @SerializedName("emailverify_prefix_url") val emailverifyPrefixUrl: URL? = null
    @SerializedName("manage_account_url") val manageAccountUrl: URL? = null
    @SerializedName("faq_url") val faqUrl: URL? = null
    @SerializedName("contact_url") val contactUrl: URL? = null
    @SerializedName("feedback_url") val feedbackUrl: URL? = null
    @SerializedName("privacy_policy_url") val privacyPolicyUrl: URL? = null
    /**
     * A null here means the key was missing, not that reporting is on or off.
     */
    @SerializedName("network_error_reporting_disabled") val isNetworkErrorReportingDisabled: Boolean? = null
}
