/*
 * Hosts the book library in one activity and keeps a launch overlay over it until the shared
 * content feed reports READY. Then it removes the overlay, shows any appconfig alert, and only
 * after that checks for login. onCreate sets up the login presenter, the overlay and the library
 * view from provider-supplied callbacks. Subscriptions made in onStart go into a disposable bag
 * that onStop clears. Feed state changes arrive through one listener that is registered in
 * onCreate and on every resume, and removed in onStop.
 */
package fi.selbenix.booksappui

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import fi.selbenix.booklibraryui.AlertPresenter
import fi.selbenix.booklibraryui.AppconfigAlertPresenter
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryUiConfiguration
import fi.selbenix.booklibraryui.ContentFeedState
import fi.selbenix.booklibraryui.TabBarType
import fi.selbenix.booksappui.login.LoginViewPresenter
import fi.selbenix.booksappui.ui.ActionBarController
import fi.selbenix.booksappui.ui.LaunchOverlayController
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.LaunchUtils
import io.reactivex.disposables.CompositeDisposable

class BooksAppActivity : AppCompatActivity() {
    private val activityCallbacks: ProviderSingleWrapper<BooksAppActivityCallbacks> = BooksAppProvider.activityCallbacks

    private var alertReceiver: AlertReceiver? = null
    private var loginViewPresenter: LoginViewPresenter? = null
    private var launchOverlayController: LaunchOverlayController? = null

    private val disposeBag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // finish() only marks the activity; super.onCreate and setContentView still run, and the
        // isFinishing check after them stops the rest of setup.
        if (LaunchUtils.isTryingToLaunchNewMainActivity(this)) {
            finish()
        }

        super.onCreate(savedInstanceState)
        CrashReportingUtils.setLaunchMode(savedInstanceState)

        setContentView(R.layout.activity_books_app)

        if (isFinishing) {
            return
        }

        // The presenter arrives through a callback, so loginViewPresenter can still be null; every
        // later use goes through a safe call and does nothing until it is set.
        BooksAppProvider.presenterFactory.get {
            loginViewPresenter = it.value?.loginViewPresenter()
        }

        launchOverlayController = LaunchOverlayController(
            this,
            R.layout.launch_overlay,
            findViewById<FrameLayout>(R.id.splash_container),
            true,
        ).apply {
            // The overlay stays up until appReadyToLaunch removes it, and resetState shows it
            // again when the feed goes back to WAITING.
            showOverlay()
        }

        // onStop removes this listener, so checkAppLaunchState adds it again on each resume to
        // cover returns from the background.
        ContentFeedState.addListener(contentFeedUpdateListener)

        activityCallbacks.get {
            // callbacks may be null, and then the library gets no filter configuration and no
            // featured header updater.
            val callbacks = it.onCreate(this)

            val actionBarController = ActionBarController(
                this,
                object : ActionBarController.ActionListener {
                    override fun onBackButtonPressed() {
                        onBackPressed()
                    }
                },
            )

            // A BookLibraryUiConfiguration is built only when the callbacks supply filters;
            // otherwise null is passed.
            BookLibraryController.showLibraryInView(
                this,
                findViewById<FrameLayout>(R.id.container),
                supportFragmentManager,
                TabBarType.BOTTOM,
                it.tabs,
                uiConfiguration = callbacks?.filters?.let { filters -> BookLibraryUiConfiguration(libraryFilters = filters) },
                actionBarProvider = actionBarController,
                featuredHeaderViewUpdater = callbacks?.featuredHeaderViewUpdater,
            )
        }

        alertReceiver = AlertReceiver(this)
    }

    override fun onStart() {
        super.onStart()
        // Made on each start and cleared in onStop, so review prompts and the account's alerts are
        // requested only while the activity is visible.
        BookLibraryController.opportuneMomentForReviewPrompt.subscribeBy(
            onNext = {
                requestReviewPrompt(this)
            },
        ).also { disposeBag.add(it) }
        // Each emission that carries alerts presents all of them, and the subscription lives in
        // disposeBag so it ends in onStop.
        BooksAppProvider.alpoUserInformation.get { information ->
            information.value?.response?.let { responseObservable ->
                responseObservable.subscribeBy(
                    onNext = { entitlement ->
                        entitlement.value?.alerts?.let { alerts ->
                            showEntitlementsAlerts(this, alerts)
                        }
                    },
                ).also { disposeBag.add(it) }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // A feed that became READY while the listener was removed is caught here, so the overlay
        // still comes off on resume.
        checkAppLaunchState()

        if (isFinishing) {
            return
        }

        loginViewPresenter?.presentLoginIfNeeded(this)
    }

    override fun onStop() {
        super.onStop()

        // clear() rather than dispose() keeps the bag usable for the next onStart, which makes the
        // subscriptions again.
        disposeBag.clear()
        ContentFeedState.removeListener(contentFeedUpdateListener)
    }

    override fun onDestroy() {
        BookLibraryController.onDestroyView(this)

        alertReceiver?.onDestroy()

        super.onDestroy()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        BookLibraryController.verifyViewStateAfterActivityRestore()
    }

    override fun onBackPressed() {
        // The library consumes back presses it can handle itself, and only unhandled ones fall
        // through to the default behaviour.
        if (!BookLibraryController.handleBackPressed()) {
            super.onBackPressed()
        }
    }

    private fun checkAppLaunchState() {
        ContentFeedState.addListener(contentFeedUpdateListener)
        // A feed that is already READY launches at once instead of waiting for the listener to
        // fire.
        if (ContentFeedState.state == ContentFeedState.State.READY) {
            appReadyToLaunch()
        }
    }

    private fun resetState() {
        BookLibraryController.resetLibraryViewState()
        launchOverlayController?.showOverlay()
    }

    private fun appReadyToLaunch() {
        launchOverlayController?.removeOverlay()
        // Login is deferred until the appconfig alert finishes, or it runs immediately when no
        // appconfig is loaded.
        showAppconfigAlertIfNeeded { loginViewPresenter?.presentLoginIfNeeded(this) }
    }

    private fun showAppconfigAlertIfNeeded(onComplete: () -> Unit) {
        val appconfig = AppconfigHolder.appconfig
        if (appconfig == null) {
            onComplete()
            return
        }

        AppconfigAlertPresenter.presentAlert(this, appconfig, onComplete)
    }

    /**
     * Held in one property so that the same function instance is passed to both addListener and
     * removeListener. States other than the three listed are ignored.
     */
    private val contentFeedUpdateListener: (ContentFeedState.State) -> Unit = { state ->
        when (state) {
            ContentFeedState.State.READY -> appReadyToLaunch()
            ContentFeedState.State.WAITING -> resetState()
            ContentFeedState.State.FAILED -> Alerts.appContentFetchErrorAlert(this)
            else -> Unit
        }
    }

    private fun showEntitlementsAlerts(activity: Activity, alerts: List<AlertDescription>) {
        // Every alert in the list is presented under this same provider name, one call per alert.
        val providerName = "fi.selbenix.booksappui.entitlements"
        for (alert in alerts) {
            AlertPresenter.presentAlert(activity, providerName, alert)
        }
    }
}
