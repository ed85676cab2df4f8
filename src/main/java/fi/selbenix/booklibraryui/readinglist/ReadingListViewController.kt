/*
 * Drives the reading-list toggle for one library entry on a book detail screen. The view shows as
 * selected when the entry's guid is on the reading list or anything of the entry is fully
 * downloaded. Tapping an unselected entry adds it to the list. Tapping a selected one asks for
 * confirmation, then either removes the listed book or deletes a downloaded-only entry. When the
 * resource flag requires login and the token provider has no token, the tap only shows a toast.
 */
package fi.selbenix.booklibraryui.readinglist

import android.content.res.Resources
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.shared.TokenProvider

class ReadingListViewController(
    private val secondaryReadingListContainer: ViewGroup,
    private val libraryEntry: BookLibraryEntry,
    private val tokenProvider: TokenProvider,
) {
    private val readingListController: ProviderSingleWrapper<ReadingListController> = Provider.readingListController
    /**
     * The label is looked up inside the container, so the container's layout must hold this id.
     */
    private val secondaryText: TextView = secondaryReadingListContainer.findViewById(R.id.booklibraryuiDetailSecondaryReadingListButtonLabel)
    private val resources: Resources = secondaryText.context.resources
    /**
     * Read once, at construction. Login itself is checked on each tap through
     * tokenProvider.hasToken.
     */
    private val readingListRequiresLogin = resources.getBoolean(R.bool.booklibraryui_reading_list_requires_login)

    init {
        secondaryReadingListContainer.setOnClickListener {
            if (readingListRequiresLogin && !tokenProvider.hasToken) {
                Toast.makeText(
                    secondaryReadingListContainer.context, R.string.booklibraryui_detail_reading_list_not_logged_in,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                toggleReadingListMembership()
            }
        }
        // Sets the first selected state and label once the controller is available.
        update()
    }

    fun update() {
        // The selected state and the label are set together in the callback, so both reflect the
        // same membership check.
        readingListController.get {
            val readingListContainsGuid: Boolean = it.readingListContainsGuid(libraryEntry.guid)
            val anythingFullyDownloaded = libraryEntry.isAnythingFullyDownloaded()

            if (readingListContainsGuid || anythingFullyDownloaded) {
                secondaryReadingListContainer.isSelected = true
                secondaryText.text = resources.getString(R.string.booklibraryui_detail_secondary_reading_list_selected)
            } else {
                secondaryReadingListContainer.isSelected = false
                secondaryText.text = resources.getString(R.string.booklibraryui_detail_secondary_reading_list_unselected)
            }
        }
    }

    private fun toggleReadingListMembership() {
        val context = secondaryReadingListContainer.context

        readingListController.get {
            // Both values are read at tap time and captured by the dialog. If they change before
            // the user confirms, the dialog still acts on the captured values.
            val readingListContainsGuid = it.readingListContainsGuid(libraryEntry.guid)
            val anythingFullyDownloaded = libraryEntry.isAnythingFullyDownloaded()

            if (readingListContainsGuid || anythingFullyDownloaded) {
                // Listed books leave the reading list; downloaded-only books just get deleted
                AlertDialog.Builder(context).setMessage(
                    context.getString(R.string.booklibraryui_delete_book_alert_message)
                ).setPositiveButton(
                    context.getString(R.string.booklibraryui_delete_book_alert_delete)
                ) { _, _ ->
                    if (readingListContainsGuid) {
                        // removeFromReadingList also calls the library delete for this guid.
                        it.removeFromReadingList(libraryEntry.guid)
                    } else {
                        libraryEntry.delete()
                    }
                }.setNegativeButton(
                    context.getString(
                        R.string.booklibraryui_delete_books_alert_cancel
                    )
                ) { _, _ -> }.create().show()
            } else {
                // Adding asks for no confirmation. Nothing is redrawn in this method, so the new
                // selection shows only when update runs again.
                it.addToReadingList(libraryEntry.guid)
            }
        }
    }
}
