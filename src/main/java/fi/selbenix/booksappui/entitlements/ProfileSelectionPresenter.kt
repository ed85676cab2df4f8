/*
 * Fills a container in the given view with one tappable row per subaccount and turns the first tap
 * into the result of a Single. Each row is inflated from a shared list item layout and labelled
 * with the nickname, wrapped in a primary-user string for the primary account. Each row also gets
 * the theme's selectable background.
 */
package fi.selbenix.booksappui.entitlements

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.booksappui.R
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class ProfileSelectionPresenter {

    fun present(
        view: View,
        subaccounts: List<AlpoEntitlementsResponse.Subaccount>
    ): Single<AlpoEntitlementsResponse.Subaccount> {
        val onSelectSubaccount = SingleSubject.create<AlpoEntitlementsResponse.Subaccount>()

        val inflater = LayoutInflater.from(view.context)
        val typedValue = TypedValue()
        // Resolved once and reused for every row, where its resourceId becomes each row's touch
        // feedback background.
        view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)

        subaccounts.forEachIndexed { index, subaccount ->

            val subaccountViewItem =
                inflater.inflate(R.layout.booklibraryui_category_list_item, null)

            // Only the first row shows the top divider, so the list gets one line above it rather
            // than one per row.
            subaccountViewItem.findViewById<LinearLayout>(R.id.booklibraryui_category_list_item_top_divider).visibility = if (index == 0) View.VISIBLE else View.GONE
            subaccountViewItem.findViewById<ImageView>(R.id.categoryListItemArrow).visibility = View.GONE
            subaccountViewItem.findViewById<TextView>(R.id.categoryListItem).text =
                if(subaccount.primary) {
                    view.context.getString(R.string.profile_selection_primary_user, subaccount.nickname)
                } else {
                    subaccount.nickname
                }
            subaccountViewItem.findViewById<ImageView>(R.id.booklibraryuiCategoryListItemIcon).setImageResource(R.drawable.booksappui_profile_selection_icon)
            subaccountViewItem.findViewById<ImageView>(R.id.booklibraryuiCategoryListItemIcon).visibility = View.VISIBLE

            // A SingleSubject accepts only its first success, so once one row is tapped, later
            // taps on any row do not change the returned Single.
            subaccountViewItem.setOnClickListener {
                onSelectSubaccount.onSuccess(subaccount)
            }
            subaccountViewItem.setBackgroundResource(typedValue.resourceId)

            view
                .findViewById<LinearLayout>(R.id.profile_selection_account_container)
                .addView(subaccountViewItem)
        }

        return onSelectSubaccount
    }

}
