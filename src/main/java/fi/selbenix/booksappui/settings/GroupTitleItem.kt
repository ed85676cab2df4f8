/*
 * Settings list entry holding a group heading, typed GROUP_TITLE by default.
 */
package fi.selbenix.booksappui.settings

data class GroupTitleItem(
    val title: String,
    override val type: SettingsViewModelItem.Type = SettingsViewModelItem.Type.GROUP_TITLE
) : SettingsViewModelItem()
