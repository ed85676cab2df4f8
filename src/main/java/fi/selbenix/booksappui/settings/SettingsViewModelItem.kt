package fi.selbenix.booksappui.settings

internal sealed class SettingsViewModelItem {

    abstract val type: Type

    /**
     * The ordinals are RecyclerView view types. Each constant needs a layout branch in
     * onCreateViewHolder.
     */
    internal enum class Type {
        GROUP_TITLE,
        SUBSCRIPTION,
        MENU,
        VERSION
    }
}
