/*
 * Base for settings rows, whose Type ordinals also serve as RecyclerView view types.
 */
package fi.selbenix.booksappui.settings

sealed class SettingsViewModelItem {

    abstract val type: Type

    enum class Type {
        GROUP_TITLE,
        SUBSCRIPTION,
        MENU,
        VERSION
    }
}
