/*
 * Settings list row with an icon, a title and a login flag, typed MENU by default.
 */
package fi.selbenix.booksappui.settings

data class LoginItem(
    val iconResourceId: Int,
    val title: String,
    val isLoggedIn: Boolean,
    override val type: SettingsViewModelItem.Type = SettingsViewModelItem.Type.MENU
) : SettingsViewModelItem()
