/*
 * Shows a settings list in a RecyclerView and rebuilds it whenever the login state or the app
 * configuration changes. The constructor attaches itself as the list's adapter, subscribes to both
 * change streams and builds a first SettingsViewModel. Each rebuild compares the new model with
 * the current one, and only when they differ does it publish the top bar title and call
 * notifyDataSetChanged. Binding reads items from that model: each item's Type ordinal becomes the
 * view type, and its subclass decides the text, icon and click handler. A click either signs the
 * user in or out, runs the item's own handler, or opens a URL through CustomTabLauncher or
 * WebViewActivity, and onDestroyView must be called to drop the subscriptions and detach from the
 * list.
 */
package fi.selbenix.booksappui.settings

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booksappui.R
import fi.selbenix.booksappui.WebViewActivity
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsProvider
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.booksappui.entitlements.UserInformationGateway
import fi.selbenix.booksappui.login.LoginPresenter
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.Appconfig
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.ui.CustomTabLauncher
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Acts as its own RecyclerView adapter. activity is a function, so each use gets the current
 * Activity or null, and every path that needs one returns early on null.
 */
class SettingsViewController(
    private val listView: RecyclerView,
    private val activity: () -> Activity?,
    private var appconfig: Appconfig,
    private val loginStateProvider: LoginStateProvider,
    private val userInformationGateway: UserInformationGateway,
    private val loginPresenter: LoginPresenter,
    private val alpoUserInformation: AlpoUserInformation?,
    private val alpoEntitlementsProvider: AlpoEntitlementsProvider?,
    private val accountGroupItemProvider: ItemProvider? = null
) : RecyclerView.Adapter<SettingsListItemHolder>() {

    /**
     * Last model bound to the list. It stays null until the first build succeeds, so getItemCount
     * reports 0 until then.
     */
    private var viewModel: SettingsViewModel? = null
    private val disposeBag = CompositeDisposable()
    /**
     * Formats subscription end dates as a zero-padded two-digit day and month and a four-digit
     * year, separated by dots. Locale.ROOT keeps the output the same whatever the device locale
     * is.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.ROOT)
    /**
     * A BehaviorSubject, so a subscriber that arrives later still receives the most recent title.
     * The value is emitted wrapped even when the title is null.
     */
    private val topBarShouldUpdatePublisher = BehaviorSubject.create<Optional<String>?>()
    private val layoutInflater = LayoutInflater.from(listView.context)
    /**
     * A PublishSubject, so only subscribers present at the moment a non-external link is tapped
     * receive the event.
     */
    private val onDidClickWebViewItemSubject = PublishSubject.create<Unit>()
    private val appconfigListener = AppconfigHolder.appconfigListener

    val topBarShouldUpdate: Observable<Optional<String>?> = topBarShouldUpdatePublisher
    val onDidClickWebViewItem: Observable<Unit> = onDidClickWebViewItemSubject

    init {
        // Both subscriptions are held in disposeBag so that onDestroyView can end them. The
        // appconfig listener replaces the stored config before rebuilding, so the new model reads
        // the fresh URLs.
        this.disposeBag.addAll(
            this.loginStateProvider.loginStateDidChange.subscribe { updateViews() },
            this.appconfigListener.subscribe {
                appconfig = it
                updateViews()
            }
        )

        // The adapter is attached before the first updateViews, so the notifyDataSetChanged from
        // that call reaches the list.
        listView.layoutManager = LinearLayoutManager(listView.context)
        listView.adapter = this
        updateViews()

    }

    fun onDestroyView() {
        // Ends both subscriptions, so later login or config changes no longer rebuild the list.
        // Detaching the layout manager and adapter releases the list's references to this
        // controller.
        this.disposeBag.dispose()
        this.listView.layoutManager = null
        this.listView.adapter = null
    }

    fun refresh() {
        // Rebuilds from the current inputs. It does nothing if the model is unchanged or the
        // Activity is gone.
        updateViews()
    }

    fun refreshState() {
        // Only asks the provider to refresh. This call itself does not rebuild the list, and it
        // does nothing when the provider is null.
        alpoEntitlementsProvider?.refreshEntitlements()
    }

    private fun updateViews() {
        // Without an Activity there are no resources to build from, so the previous model stays in
        // place.
        val activity = this.activity() ?: return
        val model = SettingsViewModel.create(
            context = activity,
            resources = activity.resources,
            dateFormat = dateFormat,
            appconfig = appconfig,
            loginStateProvider = loginStateProvider,
            userInformationGateway = userInformationGateway,
            alpoUserInformation = alpoUserInformation,
            accountGroupItemProvider = accountGroupItemProvider
        )

        // SettingsViewModel is a data class, so this compares topBarTitle and items. An equal
        // model emits no title and causes no full rebind.
        if (model == viewModel) return

        // The title is published before the model is swapped and the list is notified.
        topBarShouldUpdatePublisher.onNext(Optional(model.topBarTitle))
        this.viewModel = model
        notifyDataSetChanged()
    }

    private fun signOutButtonClicked() {
        Log.debug { "" }
        // Only clears the stored user information. This method does not rebuild the list.
        userInformationGateway.clear()
    }

    private fun signInButtonClicked(activity: Activity) {
        Log.debug { "" }

        loginPresenter.presentLogin(activity)
    }

    private fun openUrl(url: URL, openExternalBrowser: Boolean) {
        val activity = this.activity() ?: return
        Log.debug { url.toString() }

        // When true, the URL goes through CustomTabLauncher. When false, onDidClickWebViewItem
        // subscribers are notified first and then WebViewActivity is started for the URL.
        if (openExternalBrowser) {
            CustomTabLauncher.openWebView(activity, url)
        } else {
            onDidClickWebViewItemSubject.onNext(Unit)
            activity.startActivity(WebViewActivity.intent(activity, url))
        }
    }

    // Called when RecyclerView needs a new {@link ViewHolder} to represent an item.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsListItemHolder {
        // viewType is the ordinal returned by getItemViewType, so it indexes Type.values()
        // directly. The exhaustive when forces a layout choice for every Type constant.
        val type = SettingsViewModelItem.Type.values()[viewType]
        val view = when (type) {
            SettingsViewModelItem.Type.GROUP_TITLE -> layoutInflater.inflate(R.layout.settings_group_title, parent, false)
            SettingsViewModelItem.Type.SUBSCRIPTION -> layoutInflater.inflate(R.layout.subscription_loyalty_text, parent, false)
            SettingsViewModelItem.Type.MENU -> layoutInflater.inflate(R.layout.settings_layout_item, parent, false)
            SettingsViewModelItem.Type.VERSION -> layoutInflater.inflate(R.layout.settings_app_version, parent, false)
        }

        return SettingsListItemHolder(view)
    }

    // Called by RecyclerView to display the data at the
    // specified position.
    override fun onBindViewHolder(holder: SettingsListItemHolder, position: Int) {
        // Without an Activity or a model, the holder is left as it is.
        val activity = this.activity() ?: return
        val viewModel = this.viewModel ?: return
        val item = viewModel.items[position]

        // LoginItem, MenuItem and OnClickMenuItem all fill the same settings_item_icon and
        // settings_item_title views. The other branches use ids specific to their own layouts.
        when (item) {
            is GroupTitleItem -> {
                val titleView = holder.view.findViewById<TextView>(R.id.settings_group_title)
                titleView.text = item.title
            }
            is SubscriptionItem -> {
                val titleView = holder.view.findViewById<TextView>(R.id.subscription_loyalty_title)
                titleView.text = item.topText

                val bigTextView = holder.view.findViewById<TextView>(R.id.subscription_loyalty_big_text)
                bigTextView.text = item.middleText

                val descriptionView = holder.view.findViewById<TextView>(R.id.subscription_loyalty_description)
                descriptionView.text = item.bottomText
            }
            is LoginItem -> {
                val iconView = holder.view.findViewById<ImageView>(R.id.settings_item_icon)
                iconView.setImageResource(item.iconResourceId)

                val titleView = holder.view.findViewById<TextView>(R.id.settings_item_title)
                titleView.text = item.title
                // A listener is set on every bind, replacing any left on a recycled holder. It
                // captures this item's isLoggedIn value as it was when the model was built.
                holder.view.setOnClickListener {
                    if (item.isLoggedIn) {
                        signOutButtonClicked()
                    } else {
                        signInButtonClicked(activity)
                    }
                }
            }
            is MenuItem -> {
                val iconView = holder.view.findViewById<ImageView>(R.id.settings_item_icon)
                iconView.setImageResource(item.iconResourceId)

                val titleView = holder.view.findViewById<TextView>(R.id.settings_item_title)
                titleView.text = item.title
                holder.view.setOnClickListener {
                    openUrl(item.url, item.openExternalBrowser)
                }
            }
            is OnClickMenuItem -> {
                val iconView = holder.view.findViewById<ImageView>(R.id.settings_item_icon)
                iconView.setImageResource(item.iconResourceId)

                val titleView = holder.view.findViewById<TextView>(R.id.settings_item_title)
                titleView.text = item.title
                holder.view.setOnClickListener {
                    item.onClickListener.invoke()
                }
            }
            is AppVersionItem -> {
                val versionView = holder.view.findViewById<TextView>(R.id.settings_app_version)
                versionView.text = item.version
            }
        }
    }

    /**
     * Returns the Type ordinal of the item, which onCreateViewHolder turns back into a Type.
     */
    override fun getItemViewType(position: Int) = viewModel?.items?.get(position)?.type?.ordinal ?: -1

    /**
     * Returns zero before any model exists, so the list stays empty until updateViews succeeds.
     */
    override fun getItemCount() = viewModel?.items?.size ?: 0
}
