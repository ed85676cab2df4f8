/*
 * Supplies access tokens to shared code from the app's entitlements provider. hasToken reads the
 * current provider value synchronously. token() waits for the provider asynchronously and then
 * acts on the request reason: NoToken returns the cached token, NoAccess refreshes entitlements
 * and returns the new JWT, and NoEntitlements returns null. Failures show an alert only for some
 * user-initiated triggers.
 */
package fi.selbenix.booksappui.entitlements

import android.content.Context
import fi.selbenix.booksappui.AlertBroadcaster
import fi.selbenix.booksappui.BooksAppProvider
import fi.selbenix.common.Log
import fi.selbenix.common.shared.TokenProvider
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class BooksAppTokenProvider(private val context: Context) : TokenProvider {

    private val entitlementsProvider = BooksAppProvider.entitlementsProvider

    /**
     * False both when no provider value is available yet and when the value holds no token.
     */
    override val hasToken: Boolean
        get() = entitlementsProvider.get()?.value?.token != null

    /**
     * A missing provider value completes with null without looking at the reason.
     */
    override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) {
        entitlementsProvider.get { provider ->
            val value = provider.value
            if (value != null) {
                provideToken(value, reason, trigger, completion)
            } else {
                completion(null)
            }
        }
    }

    private fun provideToken(entitlementsProvider: AlpoEntitlementsProvider, reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) {
        if (reason is TokenProvider.RequestReason.NoToken) {
            completion(entitlementsProvider.token)
        } else if (reason is TokenProvider.RequestReason.NoAccess) {
            // Kovenant's successUi and failUi run their blocks on the Android main thread, so
            // completion and the alert are invoked there after a refresh.
            entitlementsProvider.refreshEntitlements().successUi {
                completion(it.jwt)
            }.failUi {
                showAlertIfNeeded(trigger)
                completion(null)
            }
        } else if (reason is TokenProvider.RequestReason.NoEntitlements) {
            showAlertIfNeeded(trigger)
            completion(null)
        }
    }

    /**
     * Only book downloads and rating posts show the entitlements alert; every other trigger is
     * just logged.
     */
    private fun showAlertIfNeeded(trigger: TokenProvider.TokenRequestTrigger) {
        when (trigger) {
            TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD,
            TokenProvider.TokenRequestTrigger.USER_RATINGS_POST -> {
                Log.debug { "Showing alert for trigger: $trigger" }
                AlertBroadcaster.entitlementsErrorAlert(context)
            }

            else -> {
                Log.debug { "Not showing alert for trigger: $trigger" }
            }
        }
    }
}
