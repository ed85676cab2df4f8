package fi.selbenix.common.ui.tabbar

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/** One tab of the tab bar: its root fragment, its menu id, and how it is labelled. */
interface ITab {
    /** A new root fragment for the tab. */
    fun fragment(): Fragment

    val id: Int

    /** Title and icon from resources. */
    val identifierInfo: IdentifierInfo?

    /** A title given at run time, used in place of the resource one when present. */
    fun getLocalInfo(): LocalInfo?

    class IdentifierInfo(@StringRes val titleId: Int, @DrawableRes val iconId: Int)

    class LocalInfo(val title: String?)
}
