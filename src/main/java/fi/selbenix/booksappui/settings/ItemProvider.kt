package fi.selbenix.booksappui.settings

/**
 * Supplies extra rows for the account group of the settings list, shown below its title.
 */
interface ItemProvider {
    fun items(): List<SettingsViewModelItem>
}
