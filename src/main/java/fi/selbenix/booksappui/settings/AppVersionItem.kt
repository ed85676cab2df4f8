/*
 * Settings list entry carrying a version string, typed VERSION by default.
 */
package fi.selbenix.booksappui.settings

data class AppVersionItem(
    val version: String,
    override val type: SettingsViewModelItem.Type = SettingsViewModelItem.Type.VERSION
) : SettingsViewModelItem()
