/*
 * Feeds a RecyclerView with a list of book categories, optionally preceded by a non-clickable
 * title row that a boolean resource turns on. Title and category rows are inflated from the same
 * layout. onBindViewHolder either styles a row as the title or passes the category's title, icon
 * identifier and divider flags to LinkListItemHelper. setCategories replaces the list and redraws
 * every row. getItemViewType keeps title rows apart from category rows, so recycled views are not
 * swapped between the two styles.
 */
package fi.selbenix.booklibraryui.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.CategoryDescription
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.LinkListItemHelper
import fi.selbenix.booklibraryui.R

class AllBooksCategoryListAdapter(
    private val layoutInflater: LayoutInflater,
    categoryListIconProvider: CategoryListIconProvider?,
    private val onClickListener: (String) -> Unit
) : RecyclerView.Adapter<BookLibraryListViewHolder>() {
    /**
     * Only the ordinal is used, as the view type returned by getItemViewType.
     */
    enum class Type {
        HEADER,
        ITEM
    }

    /**
     * Null until setCategories is called; a null or empty list makes the adapter report no rows at
     * all, title included.
     */
    private var categories: List<CategoryDescription>? = null
    private val titleFont: Typeface?
    private val showCategoryListTitle: Boolean
    private val showTopDivider: Boolean
    private val linkListItemHelper: LinkListItemHelper

    init {
        // Falls back to the default typeface when the font resource cannot be loaded, so building
        // the adapter does not fail on it.
        titleFont = try {
            ResourcesCompat.getFont(layoutInflater.context, R.font.booklibraryui_category_list_title)
        } catch (t: Exception) {
            Typeface.DEFAULT
        }

        showCategoryListTitle = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_show_category_list_title)
        showTopDivider = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_show_category_list_top_divider)
        linkListItemHelper = LinkListItemHelper(layoutInflater.context, categoryListIconProvider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookLibraryListViewHolder {
        val itemView = layoutInflater.inflate(R.layout.booklibraryui_category_list_item, parent, false)
        return BookLibraryListViewHolder(itemView)
    }

    fun setCategories(categories: List<CategoryDescription>?) {
        this.categories = categories
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BookLibraryListViewHolder, position: Int) {
        val context = layoutInflater.context
        val headerItemCount = if (showCategoryListTitle) 1 else 0
        // The title row clears click handling, focus and background and hides the arrow and
        // divider, because it shares the category row layout.
        if (position == 0 && showCategoryListTitle) {
            holder.view.findViewById<TextView>(R.id.categoryListItem).text = context.getString(R.string.booklibraryui_categories)
            holder.view.findViewById<TextView>(R.id.categoryListItem).setTextColor(context.resources.getColor(R.color.booklibraryuiColorPrimaryDark))
            holder.view.findViewById<TextView>(R.id.categoryListItem).typeface = titleFont
            holder.view.findViewById<ImageView>(R.id.categoryListItemArrow).visibility = View.GONE
            holder.view.isClickable = false
            holder.view.isFocusable = false
            holder.view.setOnClickListener(null)
            holder.view.background = null
            holder.view.findViewById<LinearLayout>(R.id.booklibraryui_category_list_item_divider).visibility = View.INVISIBLE
        } else {
            // Shifts the adapter position past the title row: with the title shown, position 1
            // maps to category index 0.
            val index = if (headerItemCount != 0) position - headerItemCount else position
            // Only the first category row can get a top divider.
            val updatedShowTopDivider = position == headerItemCount && showTopDivider
            // The bottom divider is hidden when the position equals the category count: with the
            // title and 3 categories, position 3 is the last row and gets none. A null list counts
            // as showing it.
            val shouldShowDivider = categories?.size?.let { position != it } ?: true
            val libraryCategoryDescription = categories?.get(index)
            val titleText = libraryCategoryDescription?.title ?: ""
            linkListItemHelper.updateView(
                context = context,
                holder = holder,
                showTopDivider = updatedShowTopDivider,
                addMarginForTopDivider = false,
                showBottomDivider = shouldShowDivider,
                showGenericIconIfIdentifierIsNull = true,
                linkTitle = titleText,
                linkIconIdentifier = libraryCategoryDescription?.iconIdentifier,
                onClickListener = onClickListener
            )
        }
    }

    override fun getItemCount(): Int {
        var categoryCount = categories?.size ?: 0
        var titleCount = if (showCategoryListTitle) 1 else 0

        // An empty or null list yields zero rows, so the title is never shown on its own.
        return if (categoryCount > 0) {
            categoryCount + titleCount
        } else {
            0
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0 && showCategoryListTitle) {
            Type.HEADER.ordinal
        } else {
            Type.ITEM.ordinal
        }
    }
}
