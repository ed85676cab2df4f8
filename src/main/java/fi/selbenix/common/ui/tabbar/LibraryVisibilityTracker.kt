package fi.selbenix.common.ui.tabbar

/** Whether the library's screens are showing now. */
object LibraryVisibilityTracker {
    @JvmStatic
    var isLibraryVisible: Boolean = false
}
