/*
 * Builds the settings model from the login state, user information, app configuration and the
 * installed app version. create only forwards its arguments to createViewModel, which computes the
 * top bar title and joins the sections in a fixed order. That order is an optional subscription
 * summary, then the account group, then an optional help group, with the app version last. Each
 * section builder returns its own item or list and skips any entry whose source value is null.
 */
package fi.selbenix.booksappui.settings

import android.content.Context
import android.content.res.Resources
import fi.selbenix.booksappui.R
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.booksappui.entitlements.UserInformationGateway
import fi.selbenix.common.appconfig.Appconfig
import java.text.DateFormat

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

internal fun createViewModel(
    context: Context,
    resources: Resources,
    dateFormat: DateFormat,
    appconfig: Appconfig,
    loginStateProvider: LoginStateProvider,
    userInformationGateway: UserInformationGateway,
    alpoUserInformation: AlpoUserInformation?,
    accountGroupItemProvider: ItemProvider?
): SettingsViewModel {
    // Logged in with a known username gives the formatted title built from email and username.
    // Logged in without a username, or without alpoUserInformation, falls back to the email alone.
    // Logged out gives null.
    val viewTitle = if (loginStateProvider.isLoggedIn) {
        alpoUserInformation?.username?.let { username ->
            resources.getString(
                R.string.settings_view_title,
                userInformationGateway.email,
                username
            )
        } ?: userInformationGateway.email
    } else
        null

    // Example: logged out, with no subscription data, no provider and no configured URLs, this
    // yields three items: the account title, a sign-in LoginItem and the version item.
    val items = mutableListOf<SettingsViewModelItem>()

    subscriptionItem(alpoUserInformation, resources, dateFormat)?.let {
        items.add(it)
    }

    val accItems = accountItems(
        appconfig,
        resources,
        loginStateProvider,
        alpoUserInformation,
        accountGroupItemProvider
    )
    // accountItems always returns at least the group title and the login item.
    if (accItems.isNotEmpty()) {
        items.addAll(accItems)
    }

    val supportItems = supportItems(appconfig, resources)
    if (supportItems.isNotEmpty()) {
        items.addAll(supportItems)
    }

    // Read from the package manager on every build, and the version item is always the final row.
    val appVersionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    items.add(AppVersionItem(appVersionName))

    return SettingsViewModel(
        viewTitle,
        items
    )
}

private fun subscriptionItem(
    alpoUserInformation: AlpoUserInformation?,
    resources: Resources,
    dateFormat: DateFormat
): SettingsViewModelItem? {
    // Returns null, so no subscription row is shown, when any step in this chain is null.
    val subscriptionInfo =
        alpoUserInformation?.response?.value?.value?.subscriptionInfo ?: return null

    // trial takes precedence over willAutoRenew, so a trial that renews still gets the trial
    // title.
    val topText =
        when {
            subscriptionInfo.trial ->
                resources.getString(R.string.subscription_title_trial)
            subscriptionInfo.willAutoRenew ->
                resources.getString(R.string.subscription_title_will_renew)
            else ->
                resources.getString(R.string.subscription_title_will_not_renew)
        }

    val middleText = dateFormat.format(subscriptionInfo.endDate)
    val bottomText =
        when {
            // Example: with trial and willAutoRenew both true, the trial-renew subtitle is used.
            // With willAutoRenew alone, the renew subtitle is used. Whenever willAutoRenew is
            // false, whether trial or not, the bottom text is null.
            subscriptionInfo.trial && subscriptionInfo.willAutoRenew ->
                resources.getString(R.string.subscription_subtitle_trial_will_renew)
            subscriptionInfo.willAutoRenew ->
                resources.getString(R.string.subscription_subtitle_will_renew)
            else ->
                null
        }

    return SubscriptionItem(
        topText,
        middleText,
        bottomText
    )
}

/**
 * Order within the group: the title, the provider's items, the manage-account link, the
 * server-supplied settings links in their given order, then the sign-in or sign-out row.
 */
private fun accountItems(
    appconfig: Appconfig,
    resources: Resources,
    loginStateProvider: LoginStateProvider,
    alpoUserInformation: AlpoUserInformation?,
    accountGroupItemProvider: ItemProvider?
): List<SettingsViewModelItem> {
    val items = mutableListOf<SettingsViewModelItem>()

    items.add(GroupTitleItem(resources.getString(R.string.account)))

    accountGroupItemProvider?.let { items.addAll(it.items()) }

    appconfig.manageAccountUrl?.let {
        items.add(
            MenuItem(
            R.drawable.settings_manage_account,
            resources.getString(R.string.manage_account),
            it
            )
        )
    }

    alpoUserInformation?.response?.value?.value?.settingsLinks?.forEach { link ->
        items.add(
            MenuItem(
                R.drawable.settings_subscription_link,
                link.title,
                link.url,
                link.openExternalBrowser
            )
        )
    }

    // The LoginItem's boolean records the login state at build time. The controller uses it to
    // choose sign out or sign in on click.
    items.add(
        if (loginStateProvider.isLoggedIn) {
            LoginItem(
                R.drawable.settings_sign_out,
                resources.getString(R.string.sign_out),
                true
            )
        } else {
            LoginItem(
                R.drawable.settings_sign_in,
                resources.getString(R.string.sign_in),
                false
            )
        }
    )

    return items
}

/**
 * Links appear in the order FAQ, contact, feedback, privacy policy, each only when its URL is set.
 * Example: with only faqUrl and privacyPolicyUrl set, the list is the help title, FAQ, then
 * privacy policy.
 */
private fun supportItems(appconfig: Appconfig, resources: Resources): List<SettingsViewModelItem> {
    val items = mutableListOf<SettingsViewModelItem>()

    appconfig.faqUrl?.let {
        items.add(
            MenuItem(
                R.drawable.settings_faq,
                resources.getString(R.string.faq),
                it
            )
        )
    }

    appconfig.contactUrl?.let {
        items.add(
            MenuItem(
                R.drawable.settings_contact,
                resources.getString(R.string.contact),
                it
            )
        )
    }

    appconfig.feedbackUrl?.let {
        items.add(
            MenuItem(
                R.drawable.settings_feedback,
                resources.getString(R.string.feedback),
                it
            )
        )
    }

    appconfig.privacyPolicyUrl?.let {
        items.add(
            MenuItem(
                R.drawable.settings_privacy_policy,
                resources.getString(R.string.privacy_policy),
                it
            )
        )
    }

    // The help group title is shown only when there is at least one help link
    if (items.isNotEmpty()) {
        items.add(0, GroupTitleItem(resources.getString(R.string.help)))
    }

    return items
}
