/*
 * The Application builds a BooksAppCoordinator when the process starts, passing it an ads app id
 * and ActivityCallbacks, and starts it right away.
 */
package fi.syrinex.julkaisut

import android.app.Application

import fi.selbenix.booksappui.BooksAppCoordinator

class SrkApplication : Application() {
    /**
     * The field keeps the coordinator referenced for the life of the Application.
     */
    private var appCoordinator: BooksAppCoordinator? = null

    override fun onCreate() {
        super.onCreate()

        val richieAdsAppId = getString(R.string.richie_ads_app_id)
        val booksAppActivityCallbacks = ActivityCallbacks()
        appCoordinator = BooksAppCoordinator(this, richieAdsAppId, booksAppActivityCallbacks).apply {
            startWithEntitlements(null, null, null)
        }
    }
}
