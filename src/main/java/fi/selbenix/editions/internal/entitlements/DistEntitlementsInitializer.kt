/*
 * Sets up the entitlements and download-info providers and publishes them through their holders.
 * configure builds and registers a DistEntitlementsProvider first, but only when the flag asks for
 * it, and may start a refresh. It then builds a DistDownloadInfoProvider that uses that same
 * object as its authorization-blob source and registers it. Because the two are linked this way,
 * the download-info blob path only has a provider when useDistEntitlementsProvider is true.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.NotificationType
import fi.selbenix.editions.internal.model.PublisherDataStore
import fi.selbenix.maggio.reader.model.VariantConfigurator
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import org.json.JSONObject

internal object DistEntitlementsInitializer {
    @Suppress("LongMethod")
    fun configure(
        publisherDataStore: PublisherDataStore?,
        issuesJsonAlertConfigurationStore: IssuesJsonAlertConfigurationStore?,
        httpAuthorizationProvider: () -> String,
        maggioTokenProvider: () -> String,
        onClearAuthorization: (() -> Unit)?,
        onTokenAuthorizationReceived: ((String?) -> Unit)?,
        notificationTypeProvider: (() -> NotificationType)?,
        analyticsAttributesHandler: ((JSONObject) -> Unit)?,
        iapTokenProvider: (() -> String)?,
        appdataNetworking: IAppdataNetworking,
        jwtProvider: JwtProvider?,
        sharedPreferences: SharedPreferences,
        context: Context,
        mainThreadExecutor: Executor,
        backgroundExecutor: Executor,
        downloadInfoUrl: URL?,
        useDistEntitlementsProvider: Boolean
    ) {
        // Stays null when the flag is false, and that null is then passed on as the download-info
        // provider's blob source.
        val entitlementsProvider = if (useDistEntitlementsProvider) {
            val authorizationUrl = DistUrlProvider.getAuthorizationUrl()
            val authorizationResponseProcessor = run {
                DistAuthorizationResponseProcessor(
                    sharedPreferences,
                    publisherDataStore,
                    issuesJsonAlertConfigurationStore,
                    analyticsAttributesHandler
                )
            }
            // The authorization cache is kept in the app's private files directory under a fixed
            // name.
            val cacheFile = File(context.filesDir, "issues_authorization.json")
            DistEntitlementsProvider(
                httpAuthorizationProvider,
                maggioTokenProvider,
                onClearAuthorization,
                onTokenAuthorizationReceived,
                authorizationUrl,
                appdataNetworking,
                jwtProvider,
                authorizationResponseProcessor,
                cacheFile,
                mainThreadExecutor,
                backgroundExecutor
            ).also {
                // Registered in the holder before any refresh is started.
                DistEntitlementsProviderHolder.setDistEntitlementsProvider(it)
                // Refresh is skipped only when the type is ALERT. A missing
                // notificationTypeProvider gives null, which is not ALERT, so the refresh runs in
                // that case.
                if (notificationTypeProvider?.invoke() != NotificationType.ALERT) {
                    it.refreshEntitlements()
                }
            }
        } else {
            null
        }

        // Initialize DistDownloadInfoProvider
        val downloadInfoProviderUrl: URL = downloadInfoUrl ?: DistUrlProvider.getDownloadInfoUrl()
        // The type follows the source. With no explicit URL, the default from DistUrlProvider is
        // used and the type is DIST. With a supplied URL, the type is EDITIONS.
        val downloadInfoProviderUrlType = if (downloadInfoUrl == null) {
            EditionsDownloadInfoUrlType.DIST
        } else {
            EditionsDownloadInfoUrlType.EDITIONS
        }
        // The variants passed here are the context's supported variants, in the priority order
        // produced by VariantConfigurator. The gateway receives them as is.
        val downloadInfoProvider = DistDownloadInfoProvider(
            downloadInfoProviderUrl,
            downloadInfoProviderUrlType,
            appdataNetworking,
            jwtProvider,
            entitlementsProvider,
            iapTokenProvider,
            VariantConfigurator.buildPrioritizedSupportedVariantsList(context)
        )
        // Published for later lookups. This is done on every configure call, even when no
        // entitlements provider was created.
        DistDownloadInfoProviderHolder.setDownloadInfoProvider(downloadInfoProvider)
    }
}
