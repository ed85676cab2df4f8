/*
 * Login screen that waits for four app-wide dependencies to resolve, then hands itself, those
 * dependencies and its launch intent to a LoginActivityController. Until that controller exists,
 * new intents and back presses are dropped.
 */
package fi.selbenix.booksappui.login

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booksappui.BooksAppProvider
import fi.selbenix.booksappui.R
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsProvider
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.EmailVerifyNetworkGateway
import fi.selbenix.common.Optional
import fi.selbenix.common.unsafeCast
import fi.selbenix.common.rx.Singles

class LoginActivity : AppCompatActivity() {

    private var activityController: LoginActivityController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        Singles.all(
            listOf(
                BooksAppProvider.entitlementsProvider.single,
                BooksAppProvider.emailVerifyNetworkGateway.single,
                BooksAppProvider.alpoUserInformation.single,
                BooksAppProvider.bookLibraryController.single
            )
        ) {
            // Results are read by position, so these indexes must match the order of the list
            // passed to Singles.all.
            val entitlementsProviderOptional: Optional<AlpoEntitlementsProvider?> = unsafeCast(it[0])
            val entitlementsProvider = entitlementsProviderOptional.value
            val emailVerifyNetworkGateway = it[1] as EmailVerifyNetworkGateway
            val userInformationOptional: Optional<AlpoUserInformation?> = unsafeCast(it[2])
            val userInformation = userInformationOptional.value
            val bookLibraryController = it[3] as BookLibraryController
            // The dependencies may resolve after the activity has been torn down, and building a
            // controller then would hold a dead activity.
            if (isDestroyed) return@all
            // Both optionals must carry a value here, and a missing one throws
            // IllegalStateException.
            check(entitlementsProvider != null)
            check(userInformation != null)
            activityController = LoginActivityController(
                this,
                emailVerifyNetworkGateway,
                entitlementsProvider,
                userInformation,
                bookLibraryController,
                intent
            )
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        activityController?.handleIntent(intent)
    }

    /**
     * super is not called, so the controller alone decides what back does.
     */
    override fun onBackPressed() {
        activityController?.onBackPressed()
    }
}
