/*
 * Hosts the settings screen in a dialog fragment. onCreateView inflates the layout, waits for five
 * provider singles to succeed, and builds a SettingsViewController from their results. The
 * controller's title stream then drives the top bar text. Both subscriptions go into disposeBag,
 * which onDestroyView clears along with the controller. onResume refreshes the controller only if
 * one exists, so it does nothing before the zip completes.
 */
package fi.selbenix.booksappui.settings

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import fi.selbenix.booksappui.BooksAppProvider
import fi.selbenix.booksappui.R
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsProvider
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.booksappui.entitlements.UserInformationGateway
import fi.selbenix.booksappui.login.LoginPresenter
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.promise.ProviderSingleWrapper
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function5

class SettingsDialogFragment : DialogFragment() {

    private val loginStateProvider: ProviderSingleWrapper<LoginStateProvider> = BooksAppProvider.loginStateProvider
    private val userInformationGateway: ProviderSingleWrapper<UserInformationGateway> = BooksAppProvider.userInformationGateway
    private val loginPresenter: ProviderSingleWrapper<LoginPresenter> = BooksAppProvider.loginPresenter
    private val alpoUserInformation: ProviderSingleWrapper<Optional<AlpoUserInformation>> = BooksAppProvider.alpoUserInformation
    private val entitlementsProvider: ProviderSingleWrapper<Optional<AlpoEntitlementsProvider>> = BooksAppProvider.entitlementsProvider
    /**
     * Holds the zip subscription and the title subscription. It is cleared rather than disposed,
     * so it still accepts new subscriptions if the view is created again.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * Null until all five singles emit, and null again after onDestroyView.
     */
    private var viewController: SettingsViewController? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the dialog's own title bar; the layout has its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an appconfig or an attached activity no view is created and nothing subscribes.
        val appconfig = AppconfigHolder.appconfig ?: return null
        val activity = this.activity ?: return null
        val view = inflater.inflate(R.layout.settings_layout, container, false)

        // zip emits only when every single succeeds; if any one fails, the controller is never
        // built.
        val single = Single.zip(
            loginStateProvider.single,
            userInformationGateway.single,
            loginPresenter.single,
            alpoUserInformation.single,
            entitlementsProvider.single,
            Function5 { loginStateProvider, userInformationGateway, loginPresenter, alpoUserInformation, alpoEntitlementsProvider ->
                viewController = SettingsViewController(
                    view.findViewById(R.id.settings_list_view),
                    { this@SettingsDialogFragment.activity },
                    appconfig,
                    loginStateProvider as LoginStateProvider,
                    userInformationGateway as UserInformationGateway,
                    loginPresenter as LoginPresenter,
                    (alpoUserInformation as Optional<*>).value as AlpoUserInformation?,
                    (alpoEntitlementsProvider as Optional<*>).value as AlpoEntitlementsProvider?
                )

                // Each emitted title replaces the top bar text; a null title sets the text to
                // null.
                viewController?.topBarShouldUpdate?.subscribe { titleText ->
                    val titleView = view.findViewById<TextView>(R.id.titleDefaultTitle)
                    titleView.text = titleText?.value
                }?.let {
                    disposeBag.add(it)
                }
            }
        )

        disposeBag.add(single.subscribe())

        // The action bar's delete-mode button acts as the close button.
        view.findViewById<TextView>(R.id.booklibraryui_action_bar_delete_mode_button).text = activity.getText(R.string.close)
        view.findViewById<TextView>(R.id.booklibraryui_action_bar_delete_mode_button).setOnClickListener({
            dismiss()
        })

        return view
    }

    override fun onResume() {
        super.onResume()
        viewController?.refreshState()
    }

    override fun onDestroyView() {
        viewController?.onDestroyView()
        viewController = null
        disposeBag.clear()
        super.onDestroyView()
    }

}
