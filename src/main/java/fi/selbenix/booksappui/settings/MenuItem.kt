/*
 * Settings menu row linking to a URL, opened externally by default, typed MENU.
 */
package fi.selbenix.booksappui.settings

import java.net.URL

data class MenuItem(
    val iconResourceId: Int,
    val title: String,
    val url: URL,
    val openExternalBrowser: Boolean = true,
    override val type: SettingsViewModelItem.Type = SettingsViewModelItem.Type.MENU
) : SettingsViewModelItem()
