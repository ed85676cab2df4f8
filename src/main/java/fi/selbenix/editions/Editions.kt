/*
 * Builds the e-edition library's internal services for an app, then finishes setup asynchronously
 * once the remote app config has been fetched. Each constructor stores its inputs and runs init(),
 * which configures process-wide holders (issue catalog, networking, locale, library sync,
 * appconfig) and creates the catalog-backed providers exposed through getters and properties.
 * initialize() must be called afterwards: its callback sets up the editions list provider, ad
 * manager, distribution and entitlement services, the reader and the issue downloader, then
 * reports the outcome through its completion. updateFeed() drives the edition updater built in
 * init().
 */
package fi.selbenix.editions

import android.app.Application
import android.content.Context
import android.content.ContentValues
import android.content.SharedPreferences

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.appconfig.Appconfig
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverUrlProviderImpl
import fi.selbenix.editions.internal.EditionDisplayInfoProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.JwtTokenProvider
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.reader.Maggio

import java.util.Locale

/**
 * The no-argument primary constructor is private, so callers must use one of the two secondary
 * constructors; each assigns every lateinit field that init() reads before calling it.
 */
class Editions private constructor() {

    private lateinit var appId: String
    private var analyticsListener: AnalyticsListener? = null
    internal var application: Application? = null
    internal lateinit var context: Context
    internal var adManager: AdManager? = null // may be predefined already, then no initialization should be done
    private lateinit var configuration: EditionsConfiguration

    /**
     * The CPU pool is handed to entitlements as their background executor, while the file-system
     * pool backs disk-bound work such as downloaded-edition management and disk usage.
     */
    internal val backgroundExecutor = ExecutorPool.cpuExecutor
    private val fsBackgroundExecutor = ExecutorPool.fsExecutor
    internal val mainThreadExecutor = UiThreadExecutor

    // internal providers

    private lateinit var appConfigUpdater: AppConfigUpdater
    /**
     * Stays null until initialize() finds both an issue list URL template and an org list in the
     * appconfig; library sync gets a factory lambda that reads this field on each call, so it sees
     * the value set later.
     */
    private var editionsListProvider: EditionsListProvider? = null

    private lateinit var editionUpdater: EditionUpdater

    lateinit var editionProductsProvider: EditionProductsProvider
        private set
    internal lateinit var tokenProvider: TokenProvider

    private lateinit var editionProvider: EditionProvider
    private lateinit var editionCoverUrlProvider: EditionCoverUrlProvider
    lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        private set
    lateinit var editionPresenter: EditionPresenter
        private set
    lateinit var downloadedEditionsManager: DownloadedEditionsManager
        private set
    private lateinit var editionsDiskUsageProvider: EditionsDiskUsageProvider

    private lateinit var editionDisplayInfoProvider: EditionDisplayInfoProvider

    private lateinit var issuesHashStore: IssuesHashStore
    internal lateinit var preferences: SharedPreferences
    /**
     * Read by the catalog loader's callback created in init() before this field is assigned; the
     * lambda reads the field only when it runs.
     */
    internal lateinit var issuesEtagStore: IssuesEtagStore
        private set

    /**
     * For apps that pass an Application and no AdManager; initialize() then creates the ad manager
     * from the appconfig's richieAppId.
     */
    constructor(appId: String,
                tokenProvider: TokenProvider,
                analyticsListener: AnalyticsListener?,
                application: Application,
                configuration: EditionsConfiguration = EditionsConfiguration(1.0f)
    ) : this() {
        this.appId = appId
        this.tokenProvider = tokenProvider
        this.analyticsListener = analyticsListener
        this.application = application
        // The application context is kept rather than the Application itself, so long-lived
        // holders do not retain an activity-scoped context.
        this.context = application.applicationContext
        this.configuration = configuration
        init()
    }

    /**
     * Use this to pass in an already existing (and properly initialized) AdManager, which will be used in the internals of the Editions library.
     */
    constructor(appId: String,
                tokenProvider: TokenProvider,
                analyticsListener: AnalyticsListener?,
                context: Context,
                adManager: AdManager,
                configuration: EditionsConfiguration = EditionsConfiguration(1.0f)
    ) : this() {
        this.appId = appId
        this.tokenProvider = tokenProvider
        this.analyticsListener = analyticsListener
        // With application null and adManager set, initialize() takes the supplied-ad-manager
        // branch and never creates one itself.
        this.application = null
        this.context = context
        this.adManager = adManager
        this.configuration = configuration
        init()
    }

    /**
     * Order matters here: the networking holder, the preference stores and LibrarySyncHolder must
     * be configured before AppConfigUpdater and EditionUpdater read them, and
     * downloadedEditionsProvider must exist before the presenter and manager that take it.
     */
    private fun init() {
        KovenantInitializer.configureKovenant()

        // Every storage option provider in this class returns INTERNAL, so issues, downloads and
        // disk usage all use internal storage.
        val storageOptionProvider: () -> StorageOption = { StorageOption.INTERNAL }

        val issuesCatalog = IssueCatalogHolder.configure(
                AllIssuesLoader(context, UiThreadExecutor, ExecutorPool.fsExecutor, storageOptionProvider, { issuesEtagStore.etag = null })
        )

        // Runs before networking and preferences are set up; it needs only the catalog and the
        // listener.
        configureAnalytics(issuesCatalog)
        // When an AdManager was supplied, the library reuses the networking it already holds;
        // otherwise a new instance is created for this context.
        val actAppdataNetworking = (adManager?.let { AdsPrivateApi.appdataNetworking(it) }) ?: AppdataNetworkingPrivateApi.createAppdataNetworking(this.context)

        // These legacy preferences are shared by the etag and hash stores, the app config updater
        // and, in initialize(), the entitlements initializer.
        val prefs = AndroidVersionUtils.legacyPreferences(context)
        preferences = prefs

        issuesEtagStore = IssuesEtagStore(prefs)
        issuesHashStore = IssuesHashStore(prefs)

        // Must come before LibrarySyncHolder, AppConfigUpdater and later code read
        // AppdataNetworkingHolder.INSTANCE.appdataNetworking.
        AppdataNetworkingHolder.INSTANCE.configure(actAppdataNetworking)
        LocaleContextHolder.configure(context, Locale.US)

        val broadcastManager = SyncBroadcaster(LocalBroadcastManager.getInstance(context))
        // The editions list provider is passed as a factory because it is null here and only
        // assigned in configureEditionsListProvider().
        LibrarySyncHolder.configure(
                context,
                issuesCatalog,
                broadcastManager,
                { true },
                { true },
                issuesEtagStore,
                storageOptionProvider,
                null,
                backgroundExecutor = ExecutorPool.fsExecutor,
                editionsListProviderFactory = { editionsListProvider }
        )

        AppconfigHolder.configure(context)

        // The same networking instance is passed for both networking parameters.
        appConfigUpdater = AppConfigUpdater(context, appId, AppdataNetworkingHolder.INSTANCE.appdataNetworking, AppdataNetworkingHolder.INSTANCE.appdataNetworking, prefs, NetworkStateProvider(context))

        // Depends on LibrarySyncHolder having been configured above; librarySync() is read here,
        // once.
        editionUpdater = EditionUpdater(context, LibrarySyncHolder.librarySync(), issuesCatalog)
        editionDisplayInfoProvider = EditionDisplayInfoProviderImpl(issuesCatalog)
        editionProductsProvider = EditionProductsProviderImpl(issuesCatalog)
        editionProvider = EditionProviderImpl(issuesCatalog)
        editionCoverUrlProvider = EditionCoverUrlProviderImpl(issuesCatalog)
        downloadedEditionsProvider = DownloadedEditionsProviderImpl(issuesCatalog)
        // Takes the downloadedEditionsProvider built on the previous line, so these two lines
        // cannot be swapped.
        editionPresenter = EditionPresenterImpl(context, issuesCatalog, downloadedEditionsProvider)
        downloadedEditionsManager = DownloadedEditionsManagerImpl(context, downloadedEditionsProvider, issuesCatalog, mainThreadExecutor, fsBackgroundExecutor)
        editionsDiskUsageProvider = EditionsDiskUsageProviderImpl(context, storageOptionProvider, mainThreadExecutor, fsBackgroundExecutor)
    }

    fun getEditionProvider(): EditionProvider = editionProvider
    fun getEditionDisplayInfoProvider(): EditionDisplayInfoProvider {
        return editionDisplayInfoProvider
    }
    fun getEditionCoverUrlProvider(): EditionCoverUrlProvider = editionCoverUrlProvider
    fun getEditionsDiskUsageProvider(): EditionsDiskUsageProvider = editionsDiskUsageProvider

    /**
     * The downloader's ConfigProvider reads configuration.maxZoomFactor on every call, so a
     * configuration set after initialize() still changes the zoom factor it reports.
     */
    fun setConfiguration(configuration: EditionsConfiguration) {
        this.configuration = configuration
    }

    /**
     * The Boolean passed to the update callback is ignored; success depends on whether
     * AppconfigHolder holds an appconfig afterwards. Each failure path invokes completion(false)
     * once and returns, and completion(true) is reached only after every step below has run.
     */
    fun initialize(completion: (success: Boolean) -> Unit) {
        appConfigUpdater.updateAppConfig(fun(_: Boolean) {
            // return here leaves the anonymous function, not initialize(), which has already
            // returned.
            val appconfig = AppconfigHolder.appconfig ?: return completion.invoke(false)
            configureEditionsListProvider(appconfig)
            // A supplied AdManager is switched to slot ads and registered in AdManagerHolder,
            // which configureMaggio() reads later.
            adManager?.let {
                it.setUsesSlotAds()
                AdManagerHolder.configure(it)
            } ?: run {
                // application is non-null only with the first constructor, which is also the only
                // way adManager starts as null.
                application?.let { application ->
                    val adsAppId = appconfig.richieAppId
                    if (adsAppId == null) {
                        Log.error("richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                        completion.invoke(false)
                        return
                    }
                    // The created ad manager shares the library's networking and internal storage.
                    adManager = AdsPrivateApi.createAdManager(application, adsAppId, StorageOption.INTERNAL, AppdataNetworkingHolder.INSTANCE.appdataNetworking, true)
                    adManager?.setUsesSlotAds()
                    adManager?.let {
                        AdManagerHolder.configure(it)
                    }
                }
            }

            // Reached with a null ad manager only if creation returned null, since a missing
            // richieAppId has already returned above.
            adManager ?: run {
                Log.error("Unable to create AdManager.")
                completion.invoke(false)
                return
            }

            // The server name and issue list URL lambdas read the appconfig captured by this
            // callback, not any appconfig loaded later.
            DistributionServiceProvider.configure(
                    issuesEtagStore = issuesEtagStore,
                    clientIdProvider = { null },
                    serverNameProvider = { appconfig.serverName },
                    actAppdataNetworking = AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                    appId = "",
                    editionsIssueListUrlProvider = { appconfig.editionsIssueListUrl?.toString() },
            )
            // The dist URL provider is configured only when a server name exists; the same
            // condition sets useDistEntitlementsProvider below.
            appconfig.serverName?.let {
                DistUrlProvider.configure(it)
            }

            // The JWT provider wraps the app's TokenProvider, and entitlements share this class's
            // preferences and executors.
            DistEntitlementsInitializer.configure(
                    publisherDataStore = null,
                    issuesJsonAlertConfigurationStore = null,
                    httpAuthorizationProvider = { "" },
                    maggioTokenProvider = { "" },
                    onClearAuthorization = null,
                    onTokenAuthorizationReceived = null,
                    notificationTypeProvider = null,
                    analyticsAttributesHandler = null,
                    iapTokenProvider = null,
                    appdataNetworking = AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                    jwtProvider = JwtTokenProvider(tokenProvider),
                    sharedPreferences = preferences,
                    context = context,
                    mainThreadExecutor = mainThreadExecutor,
                    backgroundExecutor = backgroundExecutor,
                    downloadInfoUrl = appconfig.editionsIssueMetadataUrl,
                    useDistEntitlementsProvider = appconfig.serverName != null)

            // The appconfig value is mapped to an enum; configureMaggio() turns on preplaced ads
            // only for DYNAMIC.
            val epaperAdPlacementMode = getEpaperAdPlacementMode(appconfig.epaperAdPlacementMode)
            // A missing enableCrosswords entry counts as false.
            val enableCrosswords = appconfig.enableCrosswords ?: false
            configureMaggio(epaperAdPlacementMode, enableCrosswords)

            // The catalog was configured in init(), so this lookup is expected to succeed; a null
            // still ends initialization as a failure.
            val issuesCatalog = IssueCatalogHolder.getIssueCatalog()
            if (issuesCatalog == null) {
                completion(false)
                return
            }

            // Downloads go to internal storage; the config provider reports no debug and no
            // preview mode, and decryption key and IV come straight from the appconfig and may be
            // null.
            IssueDownloader.INSTANCE.configure(context, StorageOption.INTERNAL, issuesCatalog,
                object : IssueDownloader.ConfigProvider {
                    override fun issueMaxZoomFactor(): Float {
                        return configuration.maxZoomFactor
                    }

                    override fun isDebug(): Boolean {
                        return false
                    }

                    override fun isPreview(): Boolean {
                        return false
                    }

                    override fun dataEncryptionKey() : String? {
                        return appconfig.key
                    }

                    override fun dataEncryptionIv(): String? {
                        return appconfig.iv
                    }
                },
                object : IssueDownloader.EventListener {
                    // Every download and processing event below is received and dropped, so none
                    // reaches the app's analytics listener through this path.
                    override fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues) {
                    }

                    override fun onDownloadBegan(issueValues: ContentValues) {
                    }

                    override fun onDownloadCancelled(issueValues: ContentValues) {
                    }

                    override fun onDownloadCompleted(issueValues: ContentValues, downloadTime: Long) {
                    }

                    override fun onDownloadFailed(issueValues: ContentValues) {
                    }

                    override fun onDownloadResumed(issueValues: ContentValues) {
                    }

                    override fun onProcessingCompleted(issueValues: ContentValues) {
                    }

                    override fun onProcessingResumed(issueValues: ContentValues) {
                    }

                    override fun onProcessingStopped(issueValues: ContentValues) {
                    }
                },
                { _, _ ->
                }) {
            }
            // Only this line reports success, after ads, distribution, entitlements, reader and
            // downloader are all configured.
            completion(true)
        })
    }

    /**
     * Starts an update of all editions.
     */
    fun updateFeed(completion: (hasChanges : Boolean ) -> Unit) {
        // The updater's result is not inspected: completion is called with true after any update,
        // whether or not editions changed.
        editionUpdater.updateEditions {
            // Always reported as a change.
            completion(true)
        }
    }

    /**
     * Relies on AdManagerHolder having been configured in initialize(); the !! on the display
     * throws if the context yields no display.
     */
    internal fun configureMaggio(epaperAdPlacementMode: EpaperAdPlacementMode, enableCrosswords: Boolean) {
        val adManager = AdManagerHolder.adManager()
        val display = AndroidVersionUtils.display(context)!!
        Maggio.configureInstance(adManager, display, context)
        // Preplaced ads are enabled when the mode is DYNAMIC and disabled for every other mode.
        MaggioPrivateApi.injectPreplacedAdsMode(Maggio.getInstance(), epaperAdPlacementMode === EpaperAdPlacementMode.DYNAMIC)
        MaggioPrivateApi.injectEnableCrosswords(Maggio.getInstance(), enableCrosswords)
    }

    private fun configureAnalytics(issuesCatalog: IssueCatalog) {
        // Without an analytics listener no event writer is configured.
        val analyticsListener = analyticsListener ?: return

        AnalyticsEventWriter.configure(true, EventSink(analyticsListener), issuesCatalog)
    }

    /**
     * If either the template or the org list is missing, the method returns early and
     * editionsListProvider keeps its previous value, null on the first call.
     */
    internal fun configureEditionsListProvider(actAppconfig: Appconfig) {
        val actIssueListUrlTemplate = actAppconfig.editionsIssueListUrlTemplate ?: return
        // The orgs are copied into a list for the provider.
        val actEditionsOrgs = actAppconfig.editionsOrgs?.toList() ?: return

        val storageOptionProvider = { StorageOption.INTERNAL }
        editionsListProvider = EditionsListProvider(
                context,
                actIssueListUrlTemplate,
                actEditionsOrgs,
                AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                issuesEtagStore,
                issuesHashStore,
                ExecutorPool.fsExecutor,
                storageOptionProvider
        )
    }

}
