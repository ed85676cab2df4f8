/*
 * Settings menu row carrying an icon, a title and a callback, typed MENU by default.
 */
package fi.selbenix.booksappui.settings

data class OnClickMenuItem(
    val iconResourceId: Int,
    val title: String,
    override val type: SettingsViewModelItem.Type = SettingsViewModelItem.Type.MENU,
    val onClickListener: () -> Unit
) : SettingsViewModelItem()
