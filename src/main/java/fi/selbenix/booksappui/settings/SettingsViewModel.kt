package fi.selbenix.booksappui.settings

import android.content.Context
import android.content.res.Resources
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.booksappui.entitlements.UserInformationGateway
import fi.selbenix.common.appconfig.Appconfig
import java.text.DateFormat

/**
 * Data class equality lets the controller skip rebinding when a rebuilt model equals the current
 * one. That only works if the items compare by value too.
 */
internal data class SettingsViewModel(val topBarTitle: String?, val items: List<SettingsViewModelItem>) {
    companion object {
        fun create(
            context: Context,
            resources: Resources,
            dateFormat: DateFormat,
            appconfig: Appconfig,
            loginStateProvider: LoginStateProvider,
            userInformationGateway: UserInformationGateway,
            alpoUserInformation: AlpoUserInformation?,
            accountGroupItemProvider: ItemProvider?
        ): SettingsViewModel {
            return createViewModel(
                context,
                resources,
                dateFormat,
                appconfig,
                loginStateProvider,
                userInformationGateway,
                alpoUserInformation,
                accountGroupItemProvider
            )
        }
    }
}
