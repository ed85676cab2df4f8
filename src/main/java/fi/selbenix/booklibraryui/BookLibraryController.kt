/*
 * Sets up and runs a book library UI as a process-wide singleton. start() builds the library, the
 * shared Provider slots, the networking and the disk-backed stores. It then calls refreshContent,
 * which downloads the appconfig and, in its callback, configures event logging, ratings,
 * reading-list, reading-position and read-books-list sync, recommendations and playlists before
 * downloading the content feed. Most services are created once, guarded by isSet or a store check,
 * and on later refreshes only receive new URLs. start() must run before any method that reads the
 * lateinit fields. After the first appconfig callback, the application lifecycle listener triggers
 * a refresh on each foregrounding and a position upload on each backgrounding.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.booklibraryui.analytics.AnalyticsLogger
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.analytics.BookLibraryAnalytics
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.controllers.EpubPositionProvider
import fi.selbenix.booklibraryui.controllers.ListeningPositionController
import fi.selbenix.booklibraryui.entitlements.BookOpeningAccessCheck
import fi.selbenix.booklibraryui.feed.LibraryContentFeedHolder
import fi.selbenix.booklibraryui.feed.LibraryContentFeedSorting
import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.imageloading.PicassoHolder
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.library.EditionsInitToken
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.model.LibraryEntryProvider
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.playlists.PlaylistsAudiobooksGateway
import fi.selbenix.booklibraryui.playlists.PlaylistsDiskStore
import fi.selbenix.booklibraryui.playlists.PlaylistsNetworking
import fi.selbenix.booklibraryui.playlists.TrackMetadataNetworking
import fi.selbenix.booklibraryui.position.PositionEventBridge
import fi.selbenix.booklibraryui.position.PositionSyncDelay
import fi.selbenix.booklibraryui.position.PositionSyncLocalStore
import fi.selbenix.booklibraryui.position.PositionSyncNetworking
import fi.selbenix.booklibraryui.position.PositionSyncReducerContext
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.booklibraryui.position.PositionSyncState
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.BookCompletionListener
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.booklibraryui.readinglist.ReadingListHostStore
import fi.selbenix.booklibraryui.readinglist.ReadingListStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEventStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncNetworking
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncServerDiskStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncService
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.recommendations.RecommendationsNetworking
import fi.selbenix.booklibraryui.recommendations.RecommendationsProvider
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.RAssert
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.Appconfig
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.success
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.tryCatch
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.LibraryVisibilityTracker
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

object BookLibraryController {
    /**
     * Exposes the Provider slot itself, not a logger, so callers see the value that
     * configureEventLogging sets later or clears.
     */
    val eventLogger = Provider.eventLogger

    /**
     * Assigned in start(); reading it or any other lateinit field before start() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private var applicationLifecycle: ApplicationLifecycle? = null
    private lateinit var networkStateProvider: NetworkStateProvider
    private lateinit var cacheDir: File
    private lateinit var appconfigDownload: AppconfigDownload
    /**
     * Created in start(); refreshContent gives it the feed URL from each appconfig before the feed
     * is downloaded.
     */
    internal lateinit var libraryContentFeedDownload: LibraryContentFeedDownload
    private lateinit var preferences: SharedPreferences
    /**
     * Internal so other library code can reach it; start() assigns it before anything else calls
     * into it.
     */
    internal lateinit var readingListController: ReadingListController
    /**
     * Null until showLibraryInView and again after onDestroyView, so every UI-facing accessor
     * below tolerates its absence.
     */
    private var viewController: BookLibraryViewController? = null
    private lateinit var appdataNetworking: IAppdataNetworking
    private lateinit var readingListHost: ReadingListHost
    /**
     * A set, so registering the same listener twice has no effect and removal takes it out
     * completely.
     */
    private val actionBarUpdateListeners = mutableSetOf<ActionBarUpdatingFragment.ActionBarUpdateListener>()
    /**
     * Completion callbacks for stores, downloads and providers are delivered on this executor.
     */
    private val mainExecutor: Executor = ExecutorPool.uiExecutor
    /**
     * Passed as the background executor to every disk-backed store and to the metadata and
     * recommendations processors.
     */
    private val backgroundExecutor: Executor = ExecutorPool.fsExecutor
    /**
     * Holds the subscriptions made for editions initialisation and for read-books-list changes, so
     * they stay referenced for the object's lifetime.
     */
    private val disposeBag = CompositeDisposable()
    // Set when the editions book library still has asynchronous initialisation to complete.
    private var editionsInitToken: EditionsInitToken? = null
    /**
     * Becomes true in the first appconfig download callback, whatever its result; until then
     * onAppToForeground does nothing.
     */
    private var initialContentFetchCompleted = false
    private var appconfigDataCallback: ((String) -> Unit)? = null
    /**
     * When set, it receives a continuation and decides when event logging may start; when null,
     * logging starts at once.
     */
    private var eventLoggingWillStartCallback: ((() -> Unit) -> Unit)? = null
    /**
     * Internal so library code can emit; the public property below exposes only the Observable
     * side, so outside callers can subscribe but not emit.
     */
    internal val reviewPromptPublisher = PublishSubject.create<Unit>()
    val opportuneMomentForReviewPrompt: Observable<Unit> = reviewPromptPublisher

    /**
     * Delegates to the shared tracker, so every reader of LibraryVisibilityTracker sees the same
     * flag; showLibraryInView sets it to true.
     */
    var isLibraryVisible
        get() = LibraryVisibilityTracker.isLibraryVisible
        set(value) {
            LibraryVisibilityTracker.isLibraryVisible = value
        }
    /**
     * Null whenever no view is shown; this applies to the three accessors below as well.
     */
    internal val currentTab
        get() = viewController?.currentTab
    internal val actionBarProvider get() = viewController?.actionBarProvider
    internal val featuredHeaderViewUpdater get() = viewController?.featuredHeaderViewUpdater
    internal val uiConfiguration get() = viewController?.uiConfiguration

    /**
     * Wires the whole library and must be called before any other method here. Optional hosts may
     * be null; a missing readingListHost falls back to DefaultReadingListHost. The order of steps
     * matters: Provider slots needed by configurePlaylists are filled before the sync
     * configuration runs, and Provider.configure runs after it. The method ends with a first
     * content refresh that skips the editions feed.
     */
    fun start(
        context: Context,
        adManager: AdManager,
        tokenProvider: TokenProvider,
        bookOpening: BookOpening? = null,
        readingListHost: ReadingListHost? = null,
        articleOpener: ArticleOpener? = null,
        navigationDelegate: LibraryNavigationDelegate? = null,
        coverOverlayProvider: BookCoverOverlayProvider? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        appconfigDataCallback: ((String) -> Unit)? = null,
        eventLoggingWillStartCallback: ((() -> Unit) -> Unit)? = null,
        editionsBooksContext: EditionsBooksContext? = null,
        feedSorting: LibraryContentFeedSorting = LibraryContentFeedSorting.ALPHABETICAL,
    ) {
        // The same object is passed in two argument positions to most networking constructors
        // below.
        appdataNetworking = AdsPrivateApi.appdataNetworking(adManager)

        // The returned library is the one every listener, controller and sync service in this
        // method attaches to.
        val bookLibrary = BookLibraryHolder.configure(
            context,
            adManager,
            editionsBooksContext,
            tokenProvider,
            BookLibraryUrlProvider(AppconfigHolder),
            appdataNetworking,
            appdataNetworking,
        )

        Provider.bookLibraryCategories.set(BookLibraryCategories(context, bookLibrary))
        Provider.coverInfoProvider.set(CoverInfoProvider(bookLibrary))
        // Receives the playlistStore slot itself, not a store, because the playlist store is only
        // created later in configurePlaylists.
        Provider.libraryEntryProvider.set(
            LibraryEntryProvider(bookLibrary, Provider.playlistStore),
        )
        // Wrapping the value in an Optional fills the slot even when bookOpening is null, so
        // configurePlaylists gets past its null check on this slot and receives bookOpening.value,
        // which may be null.
        Provider.bookOpening.set(Optional(bookOpening))
        // Non-null only when an editions context is given; checkContentFeedState then waits for
        // that token before reporting the feed state.
        this.editionsInitToken = editionsBooksContext?.initToken
        this.context = context
        // Registers applicationLifecycleListener, which forwards to onAppToForeground and
        // onAppToBackground.
        applicationLifecycle =
            ApplicationLifecycle(context.applicationContext as Application, applicationLifecycleListener)
        networkStateProvider = NetworkStateProvider(context, true)
        // Each time connectivity returns, a full refresh runs, including the editions feed; the
        // subscription is not added to disposeBag.
        networkStateProvider.connectionListener.subscribe { isAvailable ->
            if (isAvailable) {
                refreshContent(true)
            }
        }
        // The metadata provider and the recommendations disk file both live under this directory.
        cacheDir = File(context.filesDir, CACHE_SUBDIR)
        this.appconfigDataCallback = appconfigDataCallback
        this.eventLoggingWillStartCallback = eventLoggingWillStartCallback

        PicassoHolder.configure(context, networkStateProvider)
        // A previously stored appconfig is applied right away, so the library and the host
        // callback get configuration before any download finishes.
        AppconfigHolder.configure(context)
        AppconfigHolder.appconfigJsonString?.let {
            updateBookLibraryAppconfig(it)
            appconfigDataCallback?.invoke(it)
        }

        UrlProvider.configure(context, context.packageName)
        preferences = AndroidVersionUtils.legacyPreferences(context)

        // Uses the legacy preferences assigned just above, so the line order must stay as it is.
        appconfigDownload = AppconfigDownload(
            UrlProvider.appconfigUrl,
            appdataNetworking,
            appdataNetworking,
            preferences,
            networkStateProvider,
        )

        // The feed holder reads this file and the feed download writes to it, so both must receive
        // the same path.
        val libraryContentFeedFile = FileProvider.libraryContentFeedFile(context, context.filesDir)
        LibraryContentFeedHolder.configure(
            libraryContentFeedFile,
            feedSorting,
            mainExecutor,
            backgroundExecutor,
        )
        libraryContentFeedDownload = LibraryContentFeedDownload(
            libraryContentFeedFile,
            appdataNetworking,
            appdataNetworking,
            preferences,
            Provider.ratingsProvider,
            networkStateProvider,
        )

        // The listener refreshes categories on library updates and removes deleted entries from
        // metadata and related items.
        BookLibraryHolder.addLibraryListener(bookLibraryListener)
        val eventLoggerInstance = AnalyticsLogger(bookLibrary)

        bookLibrary.addBooksAnalyticsListener(eventLoggerInstance)

        // A host-supplied store is installed immediately. Without one, no store is set here, and
        // configureReadingListSync later picks either the sync service or a host store backed by
        // DefaultReadingListHost.
        readingListController = ReadingListController(bookLibrary)
        val actualReadingListHost = readingListHost ?: DefaultReadingListHost(context)
        if (readingListHost != null) {
            readingListController.setReadingListStore(ReadingListHostStore(readingListHost))
        }
        // Must be assigned before the configure calls below, because configureReadingListSync
        // reads readingListHost.
        BookLibraryController.readingListHost = actualReadingListHost

        val lastAccessedStore = LastAccessedStore(context)
        Provider.lastAccessedStore.set(lastAccessedStore)

        // Runs only with a cached appconfig. The token provider is passed explicitly because
        // Provider.configure, which receives it, runs later in this method.
        AppconfigHolder.appconfig?.let {
            configureReadingListSync(it, tokenProvider)
            configurePositionSync(it, tokenProvider)
            configureReadBooksListSync(it, tokenProvider)
            // configurePlaylists returns early unless the coverInfoProvider, lastAccessedStore and
            // bookOpening slots filled above are present.
            configurePlaylists(it, tokenProvider)
        }
        Provider.readingListController.set(readingListController)

        // Hands ConfigureLibraryFilter to the readBooksListStore slot, which the step above may
        // already have filled from the cached appconfig.
        configureLibraryFilterController(context, readingListController, lastAccessedStore)

        val bookLoadingController = BookLoadingController(
            bookLibrary,
            tokenProvider,
            bookOpening,
            readingListController,
            lastAccessedStore,
            BookOpeningAccessCheck(appdataNetworking, appdataNetworking, networkStateProvider),
        )

        Provider.configure(
            tokenProvider,
            eventLoggerInstance,
            bookLoadingController,
            articleOpener,
            navigationDelegate,
            coverOverlayProvider,
            categoryListIconProvider,
        )
        // BookPositions is registered as a player listener before being published, so published
        // positions already include player events.
        val bookPositions = BookPositions(bookLibrary)
        bookLibrary.addAudiobookPlayerEventListener(bookPositions)
        Provider.bookPositions.set(bookPositions)

        // Passing false leaves the editions feed alone on first start; the foreground and
        // reconnect refreshes pass true.
        refreshContent(false)
    }

    /**
     * Creates a new view controller for the given container and replaces any previous one. The
     * miniplayer, if the controller has one, is registered as a player listener on the library;
     * onDestroyView removes it.
     */
    fun showLibraryInView(
        activity: Activity,
        containerView: ViewGroup,
        fragmentManager: FragmentManager,
        tabBarType: TabBarType = TabBarType.TOP,
        tabs: List<ITab> = Tab.defaultTabs,
        initialTab: ITab = Tab.FEATURED,
        uiConfiguration: BookLibraryUiConfiguration? = null,
        actionBarProvider: ActionBarProvider? = null,
        featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = null
    ) {
        // An initial tab missing from tabs is replaced by FEATURED. For example, initialTab =
        // SEARCH with tabs = [FEATURED, LIBRARY] gives FEATURED.
        val validatedInitialTab = if (initialTab in tabs) initialTab else Tab.FEATURED
        isLibraryVisible = true
        viewController = BookLibraryViewController(
            activity,
            containerView,
            fragmentManager,
            tabBarType,
            tabs,
            validatedInitialTab,
            uiConfiguration,
            Provider.analyticsLogger,
            ContentFeedState,
            LibraryContentFeedHolder,
            actionBarProvider,
            featuredHeaderViewUpdater,
        ).also { viewController ->
            viewController.miniplayerController?.let { miniplayer ->
                BookLibraryHolder.bookLibrary?.let { library ->
                    library.addAudiobookPlayerEventListener(miniplayer)
                    // The click handler is attached only when the entry provider slot is filled,
                    // which start() does.
                    Provider.libraryEntryProvider.get()?.let { entryProvider ->
                        miniplayer.onDidClickMiniplayer = ShowLibraryInViewCallback(entryProvider, activity)
                    }
                }
            }
        }
    }

    /**
     * Only tears down when the controller belongs to this activity. A destroy call from an
     * activity whose controller has already been replaced therefore leaves the newer controller
     * intact.
     */
    fun onDestroyView(activity: Activity) {
        if (viewController?.activity == activity) {
            viewController?.miniplayerController?.let {
                BookLibraryHolder.bookLibrary?.removeAudiobookPlayerEventListener(it)
            }
            viewController?.onDestroyView()
            viewController = null
        }
    }

    fun verifyViewStateAfterActivityRestore() {
        viewController?.verifyStateAfterActivityRestore()
    }

    fun resetLibraryViewState() {
        viewController?.resetViewState()
    }

    fun updateActionBars() {
        // Iterates over a copy, so listeners may add or remove themselves during the callback
        // without a ConcurrentModificationException.
        actionBarUpdateListeners.toSet().forEach { it.onShouldUpdateActionBar() }
    }

    fun handleBackPressed(): Boolean {
        // Returns false when no library view is shown, so the caller handles the back press
        // itself.
        return viewController?.handleBackPressed() ?: false
    }

    /**
     * Requires start(), since readingListController is lateinit.
     */
    fun refreshReadingList() {
        readingListController.refreshLocalReadingList()
    }

    fun addAnalyticsListener(analytics: BookLibraryAnalytics) {
        Provider.analyticsLogger.addListener(analytics)
    }

    fun removeAnalyticsListener(analytics: BookLibraryAnalytics) {
        Provider.analyticsLogger.removeListener(analytics)
    }

    /**
     * Throws IllegalStateException when the library has not been configured; otherwise the same
     * attributes also go to the editions event logger.
     */
    fun setAnalyticsExtraAttributes(extraAttributes: Map<String, Any>?) {
        (
            BookLibraryHolder.bookLibrary
                ?: throw IllegalStateException("Book library has not been initialized")
            ).setAnalyticsExtraAttributes(extraAttributes)
        EditionsEventLogger.extraAttributes = extraAttributes
    }

    fun closeBooks() {
        BookLibraryHolder.bookLibrary?.closeBooks()
    }

    /**
     * Does nothing before the library exists. Hands the ratings, read-books-list and playlist
     * store singles to Singles.all, with RefreshUserState run on the collected values, then starts
     * position sync if a service exists.
     */
    fun refreshUserState() {
        val bookLibrary = BookLibraryHolder.bookLibrary ?: return
        Singles.all(
            listOf(Provider.ratingsProvider.single, Provider.readBooksListStore.single, Provider.playlistStore.single),
        ) { RefreshUserState(bookLibrary)(it.toTypedArray()) }
        Provider.positionSyncService.get()?.value?.start()
    }

    /**
     * Deletes all books first, then passes the three stores to ResetUserStateListener and clears
     * the position sync state. This is the counterpart of refreshUserState.
     */
    fun resetUserState() {
        val bookLibrary = BookLibraryHolder.bookLibrary ?: return
        bookLibrary.deleteAllBooks()
        Singles.all(
            listOf(Provider.ratingsProvider.single, Provider.readBooksListStore.single, Provider.playlistStore.single),
        ) { ResetUserStateListener(bookLibrary)(it.toTypedArray<Any?>()) }
        Provider.positionSyncService.get()?.value?.clearUserState()
    }

    fun openFragmentInCurrentTab(fragment: Fragment) {
        viewController?.tabBarController?.openFragment(fragment)
    }

    internal fun addActionBarUpdateListener(listener: ActionBarUpdatingFragment.ActionBarUpdateListener) {
        actionBarUpdateListeners.add(listener)
    }

    internal fun removeActionBarUpdateListener(listener: ActionBarUpdatingFragment.ActionBarUpdateListener) {
        actionBarUpdateListeners.remove(listener)
    }

    /**
     * False when no view is shown, as well as when the tab is absent.
     */
    internal fun hasTab(tab: Tab): Boolean = viewController?.hasTab(tab) ?: false

    /**
     * Refreshes the remote reading list, the read-books list and positions at once, then downloads
     * the appconfig. Its callback reconfigures every service from the newest config and finally
     * downloads the content feed. When no appconfig is available at all, the feed is reported as
     * FAILED.
     */
    private fun refreshContent(refreshEditions: Boolean) {
        readingListController.refreshRemoteReadingList()
        Provider.readBooksListStore.get()?.value?.refresh()
        Provider.positionSyncService.get()?.value?.refresh()
        if (refreshEditions) {
            BookLibraryHolder.bookLibrary?.refreshEditionsFeed()
        }
        // The callback runs for every download result, so a cached appconfig still drives
        // configuration when the network fetch fails.
        appconfigDownload.download { downloadResult ->
            Log.debug { "appconfig downloaded: $downloadResult" }
            initialContentFetchCompleted = true
            val appconfig = AppconfigHolder.appconfig
            if (appconfig != null) {
                // Only a fresh successful download marks the feed as waiting for an update; other
                // results leave the feed state unchanged at this point.
                if (downloadResult == EtagDownload.Result.SUCCESS) {
                    ContentFeedState.onContentFeedWaitingForUpdate()
                }
                configureEventLogging(appconfig)
                configureRatingsProvider(appconfig)
                // Called without a token provider, so these methods fall back to
                // Provider.tokenProvider, which start() has configured by now.
                configureReadingListSync(appconfig)
                configurePositionSync(appconfig)
                configureReadBooksListSync(appconfig)
                configureRecommendations(appconfig)
                configurePlaylists(appconfig)
                AppconfigHolder.appconfigJsonString?.let {
                    updateBookLibraryAppconfig(it)
                    appconfigDataCallback?.invoke(it)
                }
                libraryContentFeedDownload.setUrl(appconfig.appContentUrl)
                // A new metadata provider is built on every callback, so changed prefix URLs take
                // effect; slot consumers receive the replacement.
                Provider.bookMetadataProvider.set(
                    BookMetadataProvider(
                        appconfig.bookPrefixUrl,
                        appconfig.albumPrefixUrl,
                        appconfig.playlistPrefixUrl,
                        cacheDir,
                        mainExecutor,
                        backgroundExecutor,
                        appdataNetworking,
                        appdataNetworking,
                    ),
                )
                // Runs last, after the feed URL has been set above.
                downloadLibraryContentFeed()
            } else {
                checkContentFeedState(ContentFeedState.State.FAILED)
            }
        }
    }

    /**
     * Parses the book-library part of the appconfig JSON; the result may be null. The slot and the
     * review prompt are updated only when the parsed value differs from the current one, so an
     * unchanged config causes no reconfiguration.
     */
    private fun updateBookLibraryAppconfig(appconfigJsonString: String) {
        val defaultGson = GsonProvider.getDefaultGson()
        val bookLibraryAppconfig: BookLibraryAppconfig? =
            tryCatch(block = BookLibraryAppconfigLoader(defaultGson, appconfigJsonString))
        val bookLibraryAppconfigOptional = Optional(bookLibraryAppconfig)
        if (Provider.bookLibraryAppconfig.value?.value != bookLibraryAppconfig) {
            Provider.bookLibraryAppconfig.update(bookLibraryAppconfigOptional)
            configureReviewPrompt(context, bookLibraryAppconfig)
        }
    }

    private fun downloadLibraryContentFeed() {
        // The feed is downloaded once the feed holder's initial load has succeeded; the result
        // reports READY or FAILED.
        LibraryContentFeedHolder.initialLoadCompleted.success(DownloadLibraryContentFeed)
    }

    /**
     * Maps the state onto ContentFeedState. WAITING counts as an error: it throws AssertionError
     * when hard assertions are enabled, and otherwise logs and prints a stack trace. Other states
     * are ignored.
     */
    internal fun checkBooksFeedState(contentFeedState: ContentFeedState.State) {
        when (contentFeedState) {
            ContentFeedState.State.READY -> ContentFeedState.onContentFeedReady()
            ContentFeedState.State.FAILED -> ContentFeedState.onContentFeedFetchFailed()
            ContentFeedState.State.WAITING -> {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "No content feed has been processed" }
                DebugUtils.printStackTrace(2)
            }
            else -> {}
        }
    }

    /**
     * Called with READY or FAILED by the feed download paths. Without an editions token the state
     * is reported immediately.
     */
    internal fun checkContentFeedState(contentFeedState: ContentFeedState.State) {
        // Copied into a local so the null check smart-casts; the mutable field itself could not be
        // smart-cast.
        val editionsInitCompleted = editionsInitToken
        if (editionsInitCompleted != null) {
            // The editions book library needs asynchronous initialisation, so the feed state is
            // reported only once that initialisation has completed.
            disposeBag.add(
                editionsInitCompleted.initCompleted?.subscribeBy(
                    onNext = CheckContentFeedState(contentFeedState),
                ),
            )
        } else {
            // With no editions token, nothing needs to be awaited, so the state is reported on the
            // current call.
            checkBooksFeedState(contentFeedState)
        }
    }

    /**
     * An appconfig without analytics config clears both logger slots on every call. Otherwise an
     * HttpEventLogger is created only once; later configs do not replace it.
     */
    private fun configureEventLogging(appconfig: Appconfig) {
        val analyticsConfig = appconfig.analyticsConfig
        if (analyticsConfig == null) {
            Provider.eventLogger.set(Optional(null))
            Provider.bookEventLogger.set(Optional(null))
            return
        }

        if (!Provider.eventLogger.isSet) {
            val application = context.applicationContext as Application
            val eventLogger = HttpEventLogger(
                analyticsConfig,
                null,
                false,
                URLDownloadQueue(
                    "Event logger queue",
                    context,
                ),
                UserAgent.getUserAgent(application) ?: "unknown",
                HttpEventLogger.PrivacyPolicyConsentProvider { null },
                null,
            ).apply { onCreate(BookLibraryController.context) }

            Provider.eventLogger.set(Optional(eventLogger))

            // When the host supplied eventLoggingWillStartCallback, it receives a continuation and
            // starting is left to it; otherwise setup continues immediately.
            eventLoggingWillStartCallback?.let { it(ContinueEventLoggingSetup(eventLogger)) }
                ?: continueEventLoggingSetup(eventLogger)
        }
    }

    /**
     * Logs a first-launch event only when the preference key is missing and then writes the key,
     * so the event is sent once per preference store. It then starts the session and creates the
     * book event logger once the metadata provider and categories are both available.
     */
    internal fun continueEventLoggingSetup(eventLogger: HttpEventLogger) {
        if (preferences.contains(KEY_FIRST_LAUNCH).not()) {
            eventLogger.onEvent(Event.create("First launch"))
            preferences.edit().putBoolean(KEY_FIRST_LAUNCH, true).apply()
        }
        eventLogger.startSession()

        val bookLibrary = BookLibraryHolder.bookLibrary
        if (bookLibrary != null) {
            // Waits for both slots before building BookEventLogger; the subscription is not kept,
            // and nothing happens when no library exists.
            Single.zip(
                Provider.bookMetadataProvider.single,
                Provider.bookLibraryCategories.single,
            ) { bookMetadataProvider: BookMetadataProvider, bookLibraryCategories: BookLibraryCategories ->
                val bookLogger = BookEventLogger(
                    bookLibrary,
                    eventLogger,
                    bookMetadataProvider,
                    bookLibraryCategories,
                )
                Provider.bookEventLogger.set(Optional(bookLogger))
            }.subscribe()
        }
    }

    /**
     * The first appconfig decides whether a ratings provider exists, since creation is guarded by
     * isSet. Every call with a prefix URL then hands that URL to the slot.
     */
    private fun configureRatingsProvider(appconfig: Appconfig) {
        val ratingsPrefixUrl = appconfig.ratingsPrefixUrl
        if (!Provider.ratingsProvider.isSet) {
            val ratingsProvider = ratingsPrefixUrl?.let {
                RatingsProvider(
                    context,
                    appdataNetworking,
                    appdataNetworking,
                    preferences,
                    Provider.tokenProvider,
                    GsonProvider.getDefaultGson(),
                    backgroundExecutor,
                    mainExecutor,
                    BookLibraryHolder,
                )
            }
            Provider.ratingsProvider.set(Optional(ratingsProvider))
        }
        ratingsPrefixUrl?.let { url ->
            Provider.ratingsProvider.get(SetRatingsPrefixUrl(url))
        }
    }

    /**
     * Skipped once any store is installed, whether a host store from start() or one chosen on an
     * earlier call. For example, if the first config has a sync URL, a ReadingListSyncService is
     * created, and later configs do not rebuild it.
     */
    private fun configureReadingListSync(appconfig: Appconfig, tokenProvider: TokenProvider? = null) {
        if (readingListController.getHasReadingListStore()) {
            return
        }

        val readingListSyncUrl = appconfig.readingListSyncUrl
        val readingListStore: ReadingListStore = if (readingListSyncUrl != null) {
            val gson = GsonProvider.getDefaultGson()
            val networking = ReadingListSyncNetworking(
                readingListSyncUrl,
                appdataNetworking,
                tokenProvider ?: Provider.tokenProvider,
                TokenProvider.TokenRequestTrigger.READING_LIST_SYNC,
                appdataNetworking,
                gson,
            )
            // Items and events are kept in separate files, each read and written on the background
            // executor.
            val diskStore = ReadingListSyncServerDiskStore(
                itemsFile = FileProvider.readingListItemsFile(context, context.filesDir),
                gson = gson,
                backgroundExecutor = backgroundExecutor,
                mainExecutor = mainExecutor,
            )
            val eventStore = ReadingListEventStore(
                eventsFile = FileProvider.readingListEventsFile(context, context.filesDir),
                gson = gson,
                backgroundExecutor = backgroundExecutor,
                mainExecutor = mainExecutor,
            )
            ReadingListSyncService(networking, diskStore, eventStore, readingListHost)
        } else {
            ReadingListHostStore(readingListHost)
        }
        readingListController.setReadingListStore(readingListStore)
    }

    /**
     * A missing URL clears the slot and passes DestroyPositionSync to it. An existing service only
     * receives the new URL. Otherwise a reducer-based service is built, installed as the library's
     * synced position source, published and started.
     */
    private fun configurePositionSync(appconfig: Appconfig, tokenProvider: TokenProvider? = null) {
        val readingPositionSyncUrl = appconfig.readingPositionSyncUrl
        if (readingPositionSyncUrl == null) {
            Provider.positionSyncService.set(Optional(null))
            Provider.positionSyncService.get(DestroyPositionSync)
            return
        }
        if (Provider.positionSyncService.isSet) {
            // An existing service is pointed at the current sync URL
            Provider.positionSyncService.get(UpdatePositionSyncUrl(readingPositionSyncUrl))
            return
        }
        // Creating the service needs the library; without one, nothing is set and a later call
        // will try again.
        val bookLibrary = BookLibraryHolder.bookLibrary ?: return

        val gson = GsonProvider.getDefaultGson()

        val networking = PositionSyncNetworking(
            readingPositionSyncUrl,
            appdataNetworking,
            appdataNetworking,
            gson,
            tokenProvider ?: Provider.tokenProvider,
        )

        val store = PositionSyncLocalStore(
            backgroundExecutor = backgroundExecutor,
            file = FileProvider.readingPositionStateFile(context, context.filesDir),
            gson = gson,
            mainExecutor = mainExecutor,
        )

        // This local shadows the object's Android context field; nothing after this point in the
        // method uses the Android context.
        val context = PositionSyncReducerContext(
            delay = PositionSyncDelay(),
            localStore = store,
            mainExecutor = mainExecutor,
            networking = networking,
        )
        // The store is bound to the main looper; its reducer delegates to the context built above.
        val reducerStore = ReducerStore(
            initialValue = PositionSyncState(),
            reducer = Reducer(context::reduce),
            requiredLooper = Looper.getMainLooper(),
        )

        val eventBridge = PositionEventBridge(bookLibrary)
        val service = PositionSyncService(eventBridge, reducerStore, SetPositionSyncBaseUrl(networking))

        // EPUB positions are read through the sync service, while audio positions go through
        // ListeningPositionController.
        bookLibrary.setSyncedReadingPositionProvider(EpubPositionProvider(service))
        bookLibrary.setSyncedAudioPositionController(ListeningPositionController(bookLibrary))

        // Published before start() so anything reacting to the start already finds the service in
        // its slot.
        Provider.positionSyncService.set(Optional(service))

        service.start()
    }

    /**
     * Configured once. Without a sync URL the slot holds an empty Optional, which still counts as
     * set, so a later config with a URL does not create the store.
     */
    private fun configureReadBooksListSync(appconfig: Appconfig, tokenProvider: TokenProvider? = null) {
        if (Provider.readBooksListStore.isSet) {
            return
        }
        val readBooksListSyncUrl = appconfig.readBooksListSyncUrl
        val readBooksListStore = if (readBooksListSyncUrl != null) {
            val gson = GsonProvider.getDefaultGson()
            val networking = ReadingListSyncNetworking(
                readBooksListSyncUrl,
                appdataNetworking,
                tokenProvider ?: Provider.tokenProvider,
                TokenProvider.TokenRequestTrigger.READ_BOOKS_LIST_SYNC,
                appdataNetworking,
                gson,
            )
            val diskStore = ReadingListSyncServerDiskStore(
                itemsFile = FileProvider.readBooksListItemsFile(context, context.filesDir),
                gson = gson,
                backgroundExecutor = backgroundExecutor,
                mainExecutor = mainExecutor,
            )
            val eventStore = ReadingListEventStore(
                eventsFile = FileProvider.readBooksListEventsFile(context, context.filesDir),
                gson = gson,
                backgroundExecutor = backgroundExecutor,
                mainExecutor = mainExecutor,
            )
            ReadBooksListStore(networking, diskStore, eventStore)
        } else {
            null
        }

        readBooksListStore?.let {
            val bookLibrary = BookLibraryHolder.bookLibrary
            // Listens to both player and book analytics events, so it can report completions to
            // the store and to the editions completion hook.
            val completionListener = BookCompletionListener(
                it,
                EditionsEventLogger.didCompleteEdition,
            )
            bookLibrary?.addAudiobookPlayerEventListener(completionListener)
            bookLibrary?.addBooksAnalyticsListener(completionListener)

            // Every change notifies library listeners. The second subscription skips the first
            // emission, so only later changes trigger a review prompt check.
            disposeBag.add(it.didChange.subscribeBy(onNext = NotifyLibraryListeners(bookLibrary)))
            disposeBag.add(it.didChange.skip(1).subscribeBy(onNext = CheckReviewPromptAfterSync))
        }
        Provider.readBooksListStore.set(Optional(readBooksListStore))
    }

    /**
     * The only difference between customer and product recommendations is the customerMode flag.
     */
    private fun recommendationsNetworking(url: URL, customerMode: Boolean): RecommendationsNetworking =
        RecommendationsNetworking(
            url,
            customerMode,
            appdataNetworking,
            appdataNetworking,
            Provider.tokenProvider,
            GsonProvider.getDefaultGson(),
        )

    /**
     * Rebuilt on every call. For example, a config with only a product URL gives a provider whose
     * customer networking is null, and a config with neither URL clears both slots.
     */
    private fun configureRecommendations(appconfig: Appconfig) {
        val customerRecommendations = appconfig.customerRecommendationUrl
            ?.let { recommendationsNetworking(it, true) }
        val productRecommendations = appconfig.productRecommendationUrl
            ?.let { recommendationsNetworking(it, false) }
        if (listOf(customerRecommendations, productRecommendations).any { it != null }) {
            val recommendationsProvider = RecommendationsProvider(customerRecommendations, productRecommendations)
            val recommendationsFetch = CompositionRecommendationsFetch(recommendationsProvider)
            val diskStoreFile = File(cacheDir, "related-recommendations")
            val relatedItemsProcessor = RelatedItemsProcessor(
                recommendationsFetch,
                diskStoreFile,
                mainExecutor,
                backgroundExecutor,
            )
            Provider.recommendationsFetch.set(Optional(recommendationsFetch))
            Provider.relatedItemsProcessor.set(Optional(relatedItemsProcessor))
        } else {
            Provider.recommendationsFetch.set(Optional(null))
            Provider.relatedItemsProcessor.set(Optional(null))
        }
    }

    /**
     * Returns silently until the library and the cover, last-accessed and book-opening slots are
     * filled. A store is created only when both the sync and track metadata URLs exist, and only
     * once; later calls just pass the new sync URL.
     */
    private fun configurePlaylists(appconfig: Appconfig, tokenProvider: TokenProvider? = null) {
        val bookLibrary = BookLibraryHolder.bookLibrary ?: return
        val coverInfoProvider = Provider.coverInfoProvider.get() ?: return
        val lastAccessedStore = Provider.lastAccessedStore.get() ?: return
        val bookOpening = Provider.bookOpening.get() ?: return
        if (!Provider.playlistStore.isSet) {
            val playlistsSyncUrl = appconfig.playlistsSyncUrl
            val trackMetadataUrl = appconfig.trackMetadataUrl
            if (playlistsSyncUrl != null && trackMetadataUrl != null) {
                val playlistsNetworking = PlaylistsNetworking(
                    playlistsSyncUrl,
                    appdataNetworking,
                    tokenProvider ?: Provider.tokenProvider,
                    TokenProvider.TokenRequestTrigger.PLAYLISTS,
                    appdataNetworking,
                    GsonProvider.getDefaultGson(),
                    context.getSharedPreferences(PLAYLISTS_SYNC_PREFERENCES, Context.MODE_PRIVATE),
                )
                // Disk work runs on the io scheduler, and results come back on the main executor.
                val playlistsDiskStore = PlaylistsDiskStore(
                    playlistsDirectory = FileProvider.playlistsDirectory(context, context.filesDir),
                    gson = GsonProvider.getDefaultGson(),
                    mainScheduler = Schedulers.from(mainExecutor),
                    backgroundScheduler = Schedulers.io(),
                )
                val trackMetadataNetworking = TrackMetadataNetworking(
                    trackMetadataUrl,
                    appdataNetworking,
                    appdataNetworking,
                    tokenProvider ?: Provider.tokenProvider,
                    TokenProvider.TokenRequestTrigger.PLAYLISTS,
                    GsonProvider.getDefaultGson(),
                )
                val playlistsAudiobooksGateway = PlaylistsAudiobooksGateway(
                    bookLibrary.audiobookLibrary,
                    trackMetadataNetworking,
                    coverInfoProvider,
                    lastAccessedStore,
                    bookOpening.value,
                    networkStateProvider,
                )
                val playlistStore = PlaylistStore(playlistsNetworking, playlistsDiskStore, playlistsAudiobooksGateway)
                // Loading starts before the store is published, so slot consumers never see a
                // store that was not told to load.
                playlistStore.load()
                Provider.playlistStore.set(Optional(playlistStore))
            } else {
                Provider.playlistStore.set(Optional(null))
            }
        } else {
            val playlistsSyncUrl = appconfig.playlistsSyncUrl
            if (playlistsSyncUrl != null) {
                Provider.playlistStore.get(UpdatePlaylistPrefixUrl(playlistsSyncUrl))
            }
        }
    }

    /**
     * The filter is configured through the read-books-list slot, so it is set up only when that
     * slot provides a value.
     */
    private fun configureLibraryFilterController(
        context: Context,
        readingListController: ReadingListController,
        lastAccessedStore: LastAccessedStore,
    ) {
        Provider.readBooksListStore.get(ConfigureLibraryFilter(context, readingListController, lastAccessedStore))
    }

    /**
     * A missing review prompt config clears the slot. A present one creates the prompt with its
     * own preferences file once, and afterwards only replaces its config.
     */
    private fun configureReviewPrompt(context: Context, appconfig: BookLibraryAppconfig?) {
        val reviewPromptConfig = appconfig?.reviewPrompt ?: run {
            Provider.reviewPrompt.set(Optional(null))
            return
        }
        if (!Provider.reviewPrompt.isSet) {
            val prompt = ReviewPrompt(reviewPromptConfig, context.getSharedPreferences(REVIEW_PROMPT_PREFERENCES, Context.MODE_PRIVATE))
            Provider.reviewPrompt.set(Optional(prompt))
        } else {
            Provider.reviewPrompt.get()?.value?.reviewPromptConfig = reviewPromptConfig
        }
    }

    /**
     * Resolves to false when no prompt is configured; ShowReviewPromptIfAllowed receives the
     * boolean result.
     */
    internal fun checkForReviewPrompt() {
        Provider.reviewPrompt.single.flatMap { optReviewPrompt ->
            (optReviewPrompt.value?.opportuneMomentForReviewPrompt() ?: Single.just(false))
        }.subscribeBy(onSuccess = ShowReviewPromptIfAllowed)
    }

    /**
     * Ignored until the first appconfig callback has run, so the initial refresh from start() is
     * not duplicated.
     */
    private fun onAppToForeground() {
        if (initialContentFetchCompleted.not()) {
            return
        }
        Log.debug { "Entered foreground" }
        networkStateProvider.setMonitoringEnabled(true)
        Provider.eventLogger.get { it.value?.onAppToForeground() }
        // Unlike the initial start, this refresh also reloads the editions feed.
        refreshContent(true) // Refresh editions feed on foregrounding
    }

    /**
     * Stops network monitoring, uploads pending positions, informs the event logger, then checks
     * whether to show the review prompt.
     */
    private fun onAppToBackground() {
        Log.debug { "Entered background" }
        networkStateProvider.setMonitoringEnabled(false)
        Provider.positionSyncService.get()?.value?.uploadPositions()
        Provider.eventLogger.get { it.value?.onAppToBackground() }
        checkForReviewPrompt()
    }

    /**
     * Forwards lifecycle callbacks to the private methods above; start() registers it.
     */
    private val applicationLifecycleListener = object : ApplicationLifecycle.Callbacks {
        override fun onAppToForeground() = BookLibraryController.onAppToForeground()

        override fun onAppToBackground() = BookLibraryController.onAppToBackground()
    }

    private val bookLibraryListener = object : BookLibrary.LibraryListener {
        override fun onLibraryUpdated(bookLibrary: BookLibrary) {
            // Each library update regenerates the categories held in the slot.
            Provider.bookLibraryCategories.get(UpdateLibraryCategories)
        }

        override fun onEntriesDeleted(deletedEntries: List<BookLibraryEntry>) {
            // Deleted entries are removed from both the metadata provider and the related-items
            // processor.
            Provider.bookMetadataProvider.get(RemoveDeletedEntriesFromMetadata(deletedEntries))
            Provider.relatedItemsProcessor.get(RemoveDeletedEntriesFromRelatedItems(deletedEntries))
        }
    }
}

/**
 * The preference key whose presence marks that the first-launch event was sent.
 */
private const val KEY_FIRST_LAUNCH = "First launch"

/**
 * The subdirectory of filesDir used as cacheDir.
 */
private const val CACHE_SUBDIR = "richie-booklibraryui"

/**
 * The preferences file passed to the playlists networking.
 */
private const val PLAYLISTS_SYNC_PREFERENCES = "richie-playlists"

/**
 * The preferences file holding the review prompt state.
 */
private const val REVIEW_PROMPT_PREFERENCES = "review_prompt"
