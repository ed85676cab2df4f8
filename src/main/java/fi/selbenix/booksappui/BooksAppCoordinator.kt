/*
 * Sets up the books app's shared services and starts the book library in one of two modes.
 * Construction installs crash reporting, the lifecycle listener, the ad manager and its appdata
 * networking, logging and the Kovenant promise context, then stores the activity callbacks in
 * BooksAppProvider. startWithEntitlements builds its own token provider and presenter factory, and
 * once appconfig is held it also builds an entitlements provider and an email verify gateway.
 * startWithoutEntitlements takes these collaborators from the caller and stores empty Optionals in
 * the entitlement and user information slots. Both modes create an Editions instance, start
 * BookLibraryController with it and then publish the controller in BooksAppProvider.
 */
package fi.selbenix.booksappui

import android.app.Application

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.ContentFeedState
import fi.selbenix.booklibraryui.UrlDownloadQueueSettingsPrivateApi
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.feed.LibraryContentFeedSorting
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.library.EditionsInitToken
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsProvider
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.BooksAppBookOpening
import fi.selbenix.booksappui.entitlements.BooksAppTokenProvider
import fi.selbenix.booksappui.entitlements.EmailVerifyNetworkGateway
import fi.selbenix.booksappui.entitlements.EntitlementsException
import fi.selbenix.booksappui.entitlements.ErrorType
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.booksappui.entitlements.PreferencesUserInformationGateway
import fi.selbenix.booksappui.entitlements.UserInformationGateway
import fi.selbenix.booksappui.login.LoginPresenter
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.Editions

import java.util.LinkedHashMap

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.android.startKovenant
import nl.komponents.kovenant.ui.failUi

/**
 * Passes itself to ApplicationLifecycle in init, so the foreground and background callbacks below
 * are driven by that object.
 */
class BooksAppCoordinator(
    private val application: Application,
    private val applicationIdentifier: String,
    activityCallbacks: BooksAppActivityCallbacks
) : ApplicationLifecycle.Callbacks {

    private val applicationLifecycle: ApplicationLifecycle
    /**
     * Assigned only inside configureEntitlementsProvider, so it stays null in
     * startWithoutEntitlements mode and until appconfig with a verify URL is available.
     */
    private var entitlementsProvider: AlpoEntitlementsProvider? = null

    val adManager: AdManager
    val appdataNetworking: IAppdataNetworking

    init {
        CrashReportingUtils.init(application)
        // Error reporting is pointed at CrashReportingUtils only after its init call above.
        RichieErrorReporting.configure(CrashReportingUtils)
        applicationLifecycle = ApplicationLifecycle(application, this)
        adManager = AdManager.create(application, applicationIdentifier, false)
        appdataNetworking = AdsPrivateApi.appdataNetworking(adManager)

        Log.level = 3
        configureKovenant()

        BooksAppProvider.activityCallbacks.set(activityCallbacks)
    }

    fun startWithEntitlements(
        appAppconfigDataCallback: Function1<String, Unit>?,
        categoryListIconProvider: CategoryListIconProvider?,
        eventLoggingWillStartCallback: Function1<Function0<Unit>, Unit>?,
        feedSorting: LibraryContentFeedSorting = LibraryContentFeedSorting.ALPHABETICAL
    ) {
        val controller = BookLibraryController

        // Handed to controller.start as appconfigDataCallback. The raw string is forwarded to the
        // app first; the later steps read AppconfigHolder.appconfig instead of the string.
        val appconfigCallback: (String) -> Unit = { state ->
            appAppconfigDataCallback?.invoke(state)
            setUrlDownloadQueueSettingsFromAppconfig()
            configureEntitlementsProvider(controller)
            configureEmailVerifyNetworkGateway(appdataNetworking)
        }

        val presenterFactory = PresenterFactory(application, ContentFeedState)

        BooksAppProvider.loginPresenter.set(presenterFactory.loginViewPresenter())
        BooksAppProvider.presenterFactory.set(Optional(presenterFactory))
        val tokenProvider = BooksAppTokenProvider(application)
        val editionsPair = configureEditions(tokenProvider)

        controller.start(
            application,
            adManager,
            tokenProvider,
            BooksAppBookOpening(application),
            categoryListIconProvider = categoryListIconProvider,
            appconfigDataCallback = appconfigCallback,
            eventLoggingWillStartCallback = eventLoggingWillStartCallback,
            editionsBooksContext = EditionsBooksContext(editionsPair.first, editionsPair.second),
            feedSorting = feedSorting,
        )

        // Covers the case where appconfig is already held when starting. If it is not, the call
        // returns early and the appconfig callback creates the provider later. The isSet guard
        // keeps repeated calls from building a second provider.
        configureEntitlementsProvider(controller)
        BooksAppProvider.bookLibraryController.set(controller)
    }

    fun startWithoutEntitlements(
        tokenProvider: TokenProvider,
        categoryListIconProvider: CategoryListIconProvider?,
        loginStateProvider: LoginStateProvider,
        userInformationGateway: UserInformationGateway,
        loginPresenter: LoginPresenter,
        feedSorting: LibraryContentFeedSorting = LibraryContentFeedSorting.ALPHABETICAL,
    ) {
        val controller = BookLibraryController
        val editionsPair = configureEditions(tokenProvider)

        val appconfigCallback: (String) -> Unit = {
            setUrlDownloadQueueSettingsFromAppconfig()
        }

        // The slots for presenter factory, user information and entitlements are filled with empty
        // Optionals, so readers of BooksAppProvider find values that hold nothing.
        BooksAppProvider.presenterFactory.set(Optional<PresenterFactory>(null))
        BooksAppProvider.loginStateProvider.set(loginStateProvider)
        BooksAppProvider.userInformationGateway.set(userInformationGateway)
        BooksAppProvider.loginPresenter.set(loginPresenter)
        BooksAppProvider.alpoUserInformation.set(Optional<AlpoUserInformation>(null))
        BooksAppProvider.entitlementsProvider.set(Optional(null))

        // No book opening handler or event logging callback is passed in this mode, so the
        // controller's defaults for those parameters apply.
        controller.start(
            application,
            adManager,
            tokenProvider,
            categoryListIconProvider = categoryListIconProvider,
            appconfigDataCallback = appconfigCallback,
            editionsBooksContext = EditionsBooksContext(editionsPair.first, editionsPair.second),
            feedSorting = feedSorting,
        )

        BooksAppProvider.bookLibraryController.set(controller)
    }

    /* ⭐️ ApplicationLifecycle.Callback */

    override fun onAppToForeground() {
        CrashReportingUtils.setForeground(true)

        // failUi runs its handler on the UI thread. Only an EntitlementsException of type
        // ENTITLEMENTS closes open books; other failures, or a null provider, leave them open.
        entitlementsProvider?.refreshEntitlements()?.failUi {
            if (it is EntitlementsException && it.errorType == ErrorType.ENTITLEMENTS) {
                BookLibraryController.closeBooks()
            }
        }
    }

    override fun onAppToBackground() {
        CrashReportingUtils.setForeground(false)
    }

    /* ⭐️ Private */

    private fun configureEditions(tokenProvider: TokenProvider): Pair<Editions, EditionsInitToken> {
        // EditionsEventLogger is a shared object; apply gives it the ad manager before Editions
        // receives it.
        val editions = Editions(
            applicationIdentifier,
            tokenProvider,
            EditionsEventLogger.apply { setAdManager(adManager) },
            application,
            adManager
        )
        val editionsInitToken = EditionsInitToken()
        // Initialization finishes asynchronously, so the token records the success flag from the
        // callback for the EditionsBooksContext built from this pair.
        editions.initialize { success -> editionsInitToken.setInitCompleted(success) }

        return Pair(editions, editionsInitToken)
    }

    private fun configureEntitlementsProvider(bookLibraryController: BookLibraryController) {
        // Without appconfig or a verify URL nothing is created and the provider keeps its previous
        // URL.
        val appconfig = AppconfigHolder.appconfig ?: return
        val verifyUrl = appconfig.accessTokenVerifyUrl ?: return

        // One PreferencesUserInformationGateway fills three slots at once: user information
        // gateway, login state provider and Alpo user information.
        if (!BooksAppProvider.entitlementsProvider.isSet) {
            val userInformationGateway = PreferencesUserInformationGateway(application)
            configureBookBillingAnalyticsExtraAttributes(bookLibraryController, userInformationGateway)
            val urlDownloadQueue = URLDownloadQueue("Alpo entitlements queue", application)
            val provider = AlpoEntitlementsProvider(
                urlDownloadQueue,
                urlDownloadQueue.urlDownloadFactory,
                userInformationGateway
            )
            BooksAppProvider.entitlementsProvider.set(Optional(provider))
            BooksAppProvider.userInformationGateway.set(userInformationGateway)
            BooksAppProvider.loginStateProvider.set(userInformationGateway)
            BooksAppProvider.alpoUserInformation.set(Optional<AlpoUserInformation>(userInformationGateway))
            entitlementsProvider = provider
        }

        // Runs on every call, so a verify URL from newer appconfig reaches the existing provider.
        entitlementsProvider?.setUrl(verifyUrl)
    }

    private fun configureEmailVerifyNetworkGateway(appdataNetworking: IAppdataNetworking) {
        val appconfig = AppconfigHolder.appconfig ?: return
        val emailVerifyPrefixUrl = appconfig.emailverifyPrefixUrl ?: return

        // Once a gateway exists, only its prefix is updated; a gateway is only created when
        // appconfig carries a prefix.
        if (BooksAppProvider.emailVerifyNetworkGateway.isSet) {
            BooksAppProvider.emailVerifyNetworkGateway.get()?.setPrefixUrl(emailVerifyPrefixUrl)
        } else {
            val gateway = EmailVerifyNetworkGateway(appdataNetworking)
            gateway.setPrefixUrl(emailVerifyPrefixUrl)
            BooksAppProvider.emailVerifyNetworkGateway.set(gateway)
        }
    }

    private fun configureBookBillingAnalyticsExtraAttributes(
        bookLibraryController: BookLibraryController,
        userInformationGateway: PreferencesUserInformationGateway
    ) {
        // Attributes are set now and then recomputed on every login state change, so analytics
        // follow the current user.
        bookLibraryController.setAnalyticsExtraAttributes(
            billingExtraAttributes(userInformationGateway)
        )
        userInformationGateway.loginStateDidChange.subscribe {
            bookLibraryController.setAnalyticsExtraAttributes(
                billingExtraAttributes(userInformationGateway)
            )

            // Logging in refreshes the library's user state and logging out resets it, right after
            // the attributes are updated.
            if (userInformationGateway.isLoggedIn) {
                bookLibraryController.refreshUserState()
            }
            else {
                bookLibraryController.resetUserState()
            }
        }
    }

    private fun configureKovenant() {
        startKovenant()
        Kovenant.context {
            // A promise resolved a second time only logs a warning; cv is the value it already
            // holds and v is the value that was rejected.
            multipleCompletion = { cv, v ->
                Log.warn("Tried resolving with $v, but is $cv")
            }
        }
    }

    private fun setUrlDownloadQueueSettingsFromAppconfig() {
        val appconfig = AppconfigHolder.appconfig ?: return
        // A missing flag passes false, so the download queue setting then stays not disabled.
        val booleanDefaultTrue = appconfig.isNetworkErrorReportingDisabled ?: false
        UrlDownloadQueueSettingsPrivateApi.setErrorReportingDisabledMethod(booleanDefaultTrue)
    }

    companion object {
        private fun billingExtraAttributes(userInformationGateway: PreferencesUserInformationGateway): Map<String, Any> {
            // LinkedHashMap keeps insertion order, so userId comes before trial when both exist.
            val attributes: MutableMap<String, Any> = LinkedHashMap<String, Any>()

            // Keys are added only for non-null values; with no token data and no subscription
            // trial the map is empty, and with only a token it holds just userId.
            userInformationGateway.tokenData?.sub?.let { sub -> attributes.put("userId", sub) }
            userInformationGateway.response.value?.value?.subscriptionInfo?.trial?.let { trial -> attributes.put("trial", trial) }

            return attributes
        }
    }
}
