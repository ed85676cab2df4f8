package fi.selbenix.booklibraryui

import androidx.annotation.DrawableRes

/**
 * Gives the icons of the category links; the host app may supply one.
 */
interface CategoryListIconProvider {
    @DrawableRes
    fun iconForCategory(identifier: String?): Int
}
