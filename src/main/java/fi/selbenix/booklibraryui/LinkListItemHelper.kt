/*
 * Binds one link row of a RecyclerView list: it sets the title, font, colour, dividers, top
 * margin, click handling and an optional category icon on a recycled view holder. The font and
 * divider margin are resolved once in the constructor and reused for every bind. updateView must
 * be called on each bind, because it writes every property explicitly and so clears whatever the
 * previous row left on the recycled view. setIcon shows an icon only when an icon provider was
 * supplied.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.adapters.BookLibraryListViewHolder

class LinkListItemHelper(
    context: Context,
    private val categoryListIconProvider: CategoryListIconProvider?
) {
    /**
     * If loading the font throws, the row falls back to the default typeface instead of failing
     * the bind.
     */
    private val itemFont: Typeface? = try {
        ResourcesCompat.getFont(context, R.font.booklibraryui_category_list_item)
    } catch (e: Exception) {
        Typeface.DEFAULT
    }
    private val topDividerMargin = context.resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_divider_top_margin)

    fun updateView(
        context: Context,
        holder: BookLibraryListViewHolder,
        showTopDivider: Boolean,
        addMarginForTopDivider: Boolean,
        showBottomDivider: Boolean,
        showGenericIconIfIdentifierIsNull: Boolean,
        linkTitle: String,
        linkIconIdentifier: String?,
        onClickListener: (String) -> Unit
    ) {
        // The holder's view must already be attached to a RecyclerView, so its layout params are
        // RecyclerView.LayoutParams; otherwise this cast throws.
        val params = holder.view.layoutParams as RecyclerView.LayoutParams
        if (showTopDivider) {
            holder.view.findViewById<LinearLayout>(R.id.booklibraryui_category_list_item_top_divider).visibility = View.VISIBLE
            if (addMarginForTopDivider) {
                params.topMargin = topDividerMargin
            } else {
                // Each branch sets the margin, even to 0, so a margin left by an earlier row on
                // this recycled view does not carry over.
                params.topMargin = 0
            }
        } else {
            holder.view.findViewById<LinearLayout>(R.id.booklibraryui_category_list_item_top_divider).visibility = View.GONE
            params.topMargin = 0
        }
        holder.view.findViewById<TextView>(R.id.categoryListItem).text = linkTitle
        holder.view.findViewById<TextView>(R.id.categoryListItem).setTextColor(
            ResourcesCompat.getColor(
                context.resources,
                R.color.booklibraryuiCategoryListItemColor,
                null
            )
        )
        holder.view.findViewById<TextView>(R.id.categoryListItem).typeface = itemFont
        holder.view.findViewById<ImageView>(R.id.categoryListItemArrow).visibility = View.VISIBLE
        holder.view.isClickable = true
        holder.view.isFocusable = true
        val value = TypedValue()
        // The theme's selectableItemBackground gives the touch feedback; resolveAttribute fills
        // value.resourceId, which is then used as the background.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        holder.view.setBackgroundResource(value.resourceId)
        // The listener receives the title, not a position, so callers identify the row by its
        // text.
        holder.view.setOnClickListener {
            onClickListener(linkTitle)
        }
        if (showBottomDivider) {
            holder.view.findViewById<LinearLayout>(R.id.booklibraryui_category_list_item_divider).visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the bottom divider's space, so rows stay the same height, while a
            // hidden top divider uses GONE and takes no space.
            holder.view.findViewById<LinearLayout>(R.id.booklibraryui_category_list_item_divider).visibility = View.INVISIBLE
        }

        setIcon(holder, showGenericIconIfIdentifierIsNull, linkIconIdentifier)
    }

    private fun setIcon(holder: BookLibraryListViewHolder, showGenericIconIfIdentifierIsNull: Boolean, linkIconIdentifier: String?) {
        fun hideIcon() {
            holder.view.findViewById<ImageView>(R.id.booklibraryuiCategoryListItemIcon).visibility = View.GONE
        }

        // Without a provider no icon can be resolved, so the icon is hidden whatever the flags
        // say.
        val categoryListIconProvider = categoryListIconProvider
        if (categoryListIconProvider == null) {
            hideIcon()
            return
        }

        // A null identifier still shows an icon when the generic flag is set; the provider then
        // receives null.
        if (linkIconIdentifier != null || showGenericIconIfIdentifierIsNull) {
            holder.view.findViewById<ImageView>(R.id.booklibraryuiCategoryListItemIcon).visibility = View.VISIBLE
            holder.view.findViewById<ImageView>(R.id.booklibraryuiCategoryListItemIcon).setImageResource(categoryListIconProvider.iconForCategory(linkIconIdentifier))
        } else {
            hideIcon()
        }
    }
}
