/*
 * Keeps the current login-based authorization, answers issue, product and catalog access questions
 * from it, and supplies its authorization blob to callers. On construction it loads a cached
 * response from disk on the background executor and applies it on the main executor. Network
 * refreshes go through DistNetworkGateway and complete on the UI thread. Only the most recently
 * started refresh may update state, cache the response and notify listeners. Success and failure
 * both notify the registered listeners, then flush the queued blob callbacks.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class DistEntitlementsProvider(
    private val httpAuthorizationProvider: () -> String?,
    private val maggioTokenProvider: () -> String?,
    private val onClearAuthorization: (() -> Unit)?,
    private val onTokenAuthorizationReceived: ((String?) -> Unit)?,
    issuesAuthorizationUrl: URL,
    appdataNetworking: IAppdataNetworking,
    internal val jwtProvider: JwtProvider?,
    private val responseProcessor: DistAuthorizationResponseProcessor,
    private val cacheFile: File,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) : IssueAccessInformationProvider,
    AuthorizationBlobProvider {

    /**
     * Performs the HTTP requests for entitlements. It is built from the same token providers and
     * executors passed to this class.
     */
    private val entitlementsGateway = DistNetworkGateway(
        httpAuthorizationProvider,
        maggioTokenProvider,
        issuesAuthorizationUrl,
        appdataNetworking,
        jwtProvider,
        mainThreadExecutor,
        backgroundExecutor
    )

    private val listeners = mutableListOf<Listener>()

    /**
     * Callers of authorizationBlob that arrived while no valid authorization was held. They are
     * answered and cleared together on the next cache load, success or failure.
     */
    private val waitingAuthorizationBlobCallbacks = mutableListOf<(String?, Exception?) -> Unit>()
    /**
     * Counts started network updates. Each request captures its own id, and its result is used
     * only if no later request has started since. For example, if ids 1 and 2 are both in flight,
     * a late result for 1 is ignored.
     */
    internal var promiseCounter = 0

    /**
     * Null until a cached or network response is handled, and set back to null by signOut. While
     * null, every access query returns UNKNOWN.
     */
    private var authorization: DistAuthorization? = null

    private val productAccessInformationProvider = ProductAccessInformationProvider

    init {
        loadCachedAuthorization()
    }

    fun refreshEntitlements() {
        // Having no authorization counts as expired, so the first call always starts a request.
        val due = authorization?.hasExpired ?: true
        if (due) {
            startNetworkUpdate()
        }
    }

    fun refreshEntitlementsIgnoringExpiry() {
        startNetworkUpdate()
    }

    fun refreshEntitlements(purchaseDetails: String) {
        startNetworkUpdate(purchaseDetails)
    }

    fun onSignOut() {
        // Clears the stored authorization first, so the following request is not based on the old
        // state.
        signOut()
        startNetworkUpdate()
    }

    // AuthorizationBlobProvider

    override fun authorizationBlob(completion: (String?, Exception?) -> Unit) {
        val authorization = this.authorization
        // A valid, unexpired blob is returned synchronously. Otherwise the completion waits until
        // the next notification, whether that brings a blob or an error.
        if (authorization != null && !authorization.hasExpired) {
            completion(authorization.blob, null)
        } else {
            waitingAuthorizationBlobCallbacks.add(completion)
            startNetworkUpdate()
        }
    }

    // IssueAccessInformationProvider

    override fun accessToEverything(): IssueAccess {
        val authorization = this.authorization ?: return IssueAccess.UNKNOWN
        return if (authorization.entitlements.accessToEverything) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS
    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        // UNKNOWN is checked before the free-issue check, so even a free catalog entry reports
        // UNKNOWN until some authorization has been loaded.
        val authorization = this.authorization ?: return IssueAccess.UNKNOWN

        if (catalogEntry.isAvailableFree) {
            return IssueAccess.HAS_ACCESS
        }

        return if (authorization.entitlements.accessToEverything) {
            IssueAccess.HAS_ACCESS
        } else if (authorization.entitlements.hasAccessToCatalogEntry(catalogEntry)) {
            IssueAccess.HAS_ACCESS
        } else {
            IssueAccess.NO_ACCESS
        }
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        val authorization = this.authorization ?: return IssueAccess.UNKNOWN
        return if (authorization.entitlements.hasAccessToAllOfProduct(productTag)) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS
    }

    override val identifier: EntitlementsSource
        get() = EntitlementsSource.LOGIN

    override fun addAccessInformationUpdatesListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: Listener) {
        listeners.remove(listener)
    }

    // Private

    private fun startNetworkUpdate(purchaseDetails: String? = null) {
        val promiseId = ++promiseCounter
        entitlementsGateway.entitlements(purchaseDetails).successUi { result ->
            if (promiseId == promiseCounter) {
                val response = result.response
                val responseString = result.responseString
                handleResponse(response, result.didTryAuthentication)
                cacheEntitlementsData(responseString)
                notifyListenersOfSuccess()
            }
        }.failUi { result ->
            if (promiseId == promiseCounter) {
                // When authentication was attempted, an invalid JWT signs the user out completely.
                // An expired JWT only resets product access and keeps the cached authorization. A
                // JWT without entitlements is reported to jwtProvider.
                if (result.didTryAuthentication) {
                    val error = result.error
                    when (error) {
                        DistNetworkGateway.Error.ENTITLEMENTS_INVALID -> {
                            jwtProvider?.jwtHasExpiredOrIsInvalid()
                            signOut()
                        }
                        DistNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                            jwtProvider?.jwtHasExpiredOrIsInvalid()
                            resetProductAccessInformation()
                        }
                        DistNetworkGateway.Error.NO_ENTITLEMENTS -> {
                            jwtProvider?.jwtDoesNotProvideEntitlements(null)
                        }
                        else -> {
                            Log.warn { result.toString() }
                        }
                    }
                } else {
                    // Without an authentication attempt, only ENTITLEMENTS_INVALID changes state.
                    // Every other error is just logged.
                    val error = result.error
                    if (error == DistNetworkGateway.Error.ENTITLEMENTS_INVALID) {
                        signOut()
                    } else {
                        Log.warn { error.toString() }
                    }
                }
                // Every failure of the current request reaches listeners and waiting blob
                // callbacks, including the errors that were only logged.
                notifyListenersOfError(result.error.exception)
            }
        }
    }

    internal fun signOut() {
        onClearAuthorization?.invoke()
        resetProductAccessInformation()
        deleteCachedEntitlements()
    }

    internal fun resetProductAccessInformation() {
        productAccessInformationProvider.setProductAccessInformation(null)
    }

    private fun loadCachedAuthorization() {
        // Disk reading and parsing run in the background. The result is applied on the main
        // executor only if no authorization exists yet, so a network response that arrived first
        // is not overwritten by the older cache.
        backgroundExecutor.execute {
            val skala = Helpers.loadStringFromDisk(cacheFile)
            val response =
                if (skala != null) {
                    DistAuthorizationResponseParser.parseResponse(skala)
                } else {
                    null
                }
            mainThreadExecutor.execute {
                if (response != null && authorization == null) {
                    handleResponse(response, null)
                    notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
                }
            }
        }
    }

    internal fun handleResponse(response: DistAuthorizationResponse, didTryAuthentication: Boolean?) {
        // The authorization is stored before the processor runs. If the processor returns
        // BAD_CREDENTIALS, signOut then clears it again.
        authorization = response.authorization
        val result = responseProcessor.processResponse(response, didTryAuthentication)
        when (result) {
            DistAuthorizationResponseProcessor.Result.OK -> {
                val bearerToken = response.maggioBearerToken
                if (!bearerToken.isNullOrBlank()) {
                    // A non-blank bearer token is passed to onTokenAuthorizationReceived only when
                    // the processor returns OK.
                    onTokenAuthorizationReceived?.invoke(bearerToken)
                }
            }
            DistAuthorizationResponseProcessor.Result.BAD_CREDENTIALS -> signOut()
            else -> Log.warn { "Could not handle result: $result" }
        }
    }

    internal fun cacheEntitlementsData(data: String) {
        backgroundExecutor.execute {
            Helpers.saveStringToDisk(cacheFile, data)
        }
    }

    private fun deleteCachedEntitlements() {
        // Writing an empty string replaces the cache file contents instead of deleting the file.
        authorization = null
        cacheEntitlementsData("")
    }

    internal fun notifyListenersOfSuccess() {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without disturbing this loop.
        listeners.toList().forEach {
            it.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }
        notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
    }

    internal fun notifyListenersOfError(e: Exception) {
        listeners.toList().forEach {
            it.issueAccessInformationUpdateDidFailWithError(this, e)
        }
        notifyWaitingAuthorizationBlobCallbacks(null, e)
    }

    private fun notifyWaitingAuthorizationBlobCallbacks(blob: String?, error: Exception?) {
        // Each waiting completion is called once with the same blob or error, and the queue is
        // then emptied.
        waitingAuthorizationBlobCallbacks.toList().forEach { it.invoke(blob, error) }
        waitingAuthorizationBlobCallbacks.clear()
    }
}
