/*
 * Gathers, in one process-wide object, a ProviderSingleWrapper slot for each dependency the app's
 * UI shares: activity callbacks, entitlements, user information, login state, email verification,
 * the book library controller, the presenter factory and the login presenter. Other code reaches
 * these through this object rather than building them itself.
 */
package fi.selbenix.booksappui

import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsProvider
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.EmailVerifyNetworkGateway
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.booksappui.entitlements.UserInformationGateway
import fi.selbenix.booksappui.login.LoginPresenter
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper

object BooksAppProvider {
    /**
     * Marked internal, so only code in the same module can reach this slot.
     */
    internal val activityCallbacks = ProviderSingleWrapper<BooksAppActivityCallbacks>()
    /**
     * This slot, presenterFactory and alpoUserInformation wrap an Optional, so readers must allow
     * for no value being present.
     */
    val entitlementsProvider = ProviderSingleWrapper<Optional<AlpoEntitlementsProvider>>()
    val userInformationGateway = ProviderSingleWrapper<UserInformationGateway>()
    val loginStateProvider = ProviderSingleWrapper<LoginStateProvider>()
    val emailVerifyNetworkGateway = ProviderSingleWrapper<EmailVerifyNetworkGateway>()
    val bookLibraryController = ProviderSingleWrapper<BookLibraryController>()
    val presenterFactory = ProviderSingleWrapper<Optional<PresenterFactory>>()
    val alpoUserInformation = ProviderSingleWrapper<Optional<AlpoUserInformation>>()
    val loginPresenter = ProviderSingleWrapper<LoginPresenter>()
}
