/*
 * Holds the dependencies that configure sets and builds a fresh DistributionServiceHelper from
 * them on each newContentService call. The server name and issue list URL come from lambdas called
 * at build time, so each helper gets the values current at that moment. The etag is read from the
 * store on every build. configure must run before newContentService, because the lateinit store
 * and networking fields throw until they are set.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore

/**
 * Builds the distribution service helpers for issue syncs from the current appconfig values.
 */
internal object DistributionServiceProvider {
    private lateinit var issuesEtagStore: IssuesEtagStore
    private var clientIdProvider: () -> String? = { null }
    private var serverNameProvider: () -> String? = { null }
    private lateinit var appdataNetworking: IAppdataNetworking
    private var appId: String = ""
    private var editionsIssueListUrlProvider: () -> String? = { null }

    /**
     * Each call replaces every earlier setting, and only helpers built after it see the new
     * values.
     */
    fun configure(
        issuesEtagStore: IssuesEtagStore,
        clientIdProvider: () -> String?,
        serverNameProvider: () -> String?,
        actAppdataNetworking: IAppdataNetworking,
        appId: String,
        editionsIssueListUrlProvider: () -> String?,
    ) {
        this.issuesEtagStore = issuesEtagStore
        this.clientIdProvider = clientIdProvider
        this.serverNameProvider = serverNameProvider
        this.appdataNetworking = actAppdataNetworking
        this.appId = appId
        this.editionsIssueListUrlProvider = editionsIssueListUrlProvider
    }

    /**
     * A helper carrying the stored feed etag, so an unchanged feed answers 304.
     */
    fun newContentService(): DistributionServiceHelper =
        DistributionServiceHelper(
            serverNameProvider(),
            appdataNetworking,
            DistUrlProvider.ENDPOINT_TEMPLATE,
            DistUrlProvider.VERSION_PREFIX,
            null,
            issuesEtagStore.etag,
            editionsIssueListUrlProvider(),
        )
}
