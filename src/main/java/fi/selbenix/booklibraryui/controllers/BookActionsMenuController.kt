/*
 * Shows a dialog of per-book actions, one at a time, and forwards the user's choice to a Listener.
 * show adds one row for each format the remote book has (audio, epub, edition), plus a read-state
 * row when completion is known. The rows are tagged with view ids 1 to 4. update finds rows by
 * those ids and sets each one's icon, text and click action from the entry's download states and
 * completion flag. It can be called again while the dialog is open to refresh it. Cancelling the
 * dialog clears it, notifies the listener once and drops it, after which this instance forwards no
 * clicks.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.Log

/**
 * The listener is a nullable var so that onDidCloseDialog can release it after the close
 * notification.
 */
class BookActionsMenuController(private var listener: Listener?) {

    /**
     * A non-null value means a dialog is open. It is reset only by the cancel listener.
     */
    private var dialog: AlertDialog? = null
    /**
     * The content view is kept so that update can locate the rows by id after show has built them.
     */
    private var contentView: LinearLayout? = null

    fun show(activity: Activity, libraryEntry: BookLibraryEntry, isCompleted: Boolean?) {
        // A second show while a dialog is open is ignored, even for a different entry or
        // completion flag.
        if (this.dialog != null) {
            Log.debug { "Already showing dialog" }

            return
        }

        val layoutInflater = activity.layoutInflater
        val contentView = layoutInflater
            .inflate(R.layout.booklibraryui_book_actions_menu, null) as LinearLayout

        if (libraryEntry.remoteBook.hasAudio) {
            val itemView =
                layoutInflater.inflate(R.layout.booklibraryui_book_actions_menu_item, null)
            // The icon set here is a placeholder. update replaces it for every state it handles.
            itemView
                .findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)
                .setImageResource(R.drawable.booklibraryui_book_actions_download_audiobook)
            // These fixed ids are how update finds each row. A missing format has no row, so its
            // lookup returns null and update skips it.
            itemView.id = 1
            contentView.addView(itemView)
        }

        if (libraryEntry.remoteBook.hasEpub) {
            val itemView =
                layoutInflater.inflate(R.layout.booklibraryui_book_actions_menu_item, null)
            itemView
                .findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)
                .setImageResource(R.drawable.booklibraryui_book_actions_download_epub)
            itemView.id = 2
            contentView.addView(itemView)
        }

        if (libraryEntry.remoteBook.hasEdition) {
            val itemView =
                layoutInflater.inflate(R.layout.booklibraryui_book_actions_menu_item, null)
            itemView
                .findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)
                .setImageResource(R.drawable.booklibraryui_book_actions_download_epub)
            itemView.id = 3
            contentView.addView(itemView)
        }

        // A null completion flag means no read-state row at all. Both true and false add the row.
        if (isCompleted != null) {
            val itemView =
                layoutInflater.inflate(R.layout.booklibraryui_book_actions_menu_item, null)
            itemView
                .findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)
                .setImageResource(R.drawable.booklibraryui_book_actions_mark_as_read)
            itemView.id = 4
            contentView.addView(itemView)
        }

        this.contentView = contentView
        // The rows get their text and click listeners before the dialog is created and shown.
        update(libraryEntry, isCompleted)
        // Only cancellation is hooked, so that is the only path that resets the dialog field and
        // notifies the listener.
        this.dialog = AlertDialog.Builder(activity)
            .setView(contentView)
            .setOnCancelListener { onDidCloseDialog() }
            .create()

        dialog?.show()
    }

    fun update(libraryEntry: BookLibraryEntry, isCompleted: Boolean?) {
        // This does nothing until show has built the content view.
        val contentView = this.contentView ?: return

        val audiobookItem = contentView.findViewById<View>(1)

        if (audiobookItem != null) {
            updateBookItem(
                audiobookItem,
                libraryEntry.audiobookState,
                BookType.AUDIOBOOK,
                when (libraryEntry.kind) {
                    MediaKind.BOOK -> R.string.booklibraryui_book_actions_delete_audiobook
                    MediaKind.ALBUM -> R.string.booklibraryui_book_actions_delete_album
                    MediaKind.PLAYLIST -> R.string.booklibraryui_book_actions_delete_playlist
                },
                when (libraryEntry.kind) {
                    MediaKind.BOOK -> R.string.booklibraryui_book_actions_delete_audiobook_partial
                    MediaKind.ALBUM -> R.string.booklibraryui_book_actions_delete_album_partial
                    MediaKind.PLAYLIST -> R.string.booklibraryui_book_actions_delete_playlist_partial
                },
                R.drawable.booklibraryui_book_actions_download_audiobook,
                when (libraryEntry.kind) {
                    MediaKind.BOOK -> R.string.booklibraryui_book_actions_download_audiobook
                    MediaKind.ALBUM -> R.string.booklibraryui_book_actions_download_album
                    MediaKind.PLAYLIST -> R.string.booklibraryui_book_actions_download_playlist
                },
            )
        }

        val epubItem = contentView.findViewById<View>(2)

        if (epubItem != null) {
            updateBookItem(
                epubItem,
                libraryEntry.epubState,
                BookType.EPUB,
                R.string.booklibraryui_book_actions_delete_epub,
                R.string.booklibraryui_book_actions_delete_epub_partial,
                R.drawable.booklibraryui_book_actions_download_epub,
                R.string.booklibraryui_book_actions_download_epub,
            )
        }

        val editionItem = contentView.findViewById<View>(3)

        if (editionItem != null) {
            updateBookItem(
                editionItem,
                libraryEntry.editionState,
                BookType.EDITION,
                R.string.booklibraryui_book_actions_delete_edition,
                R.string.booklibraryui_book_actions_delete_edition_partial,
                R.drawable.booklibraryui_book_actions_download_epub,
                R.string.booklibraryui_book_actions_download_edition,
            )
        }

        val markAsReadItem = contentView.findViewById<View>(4)

        // true offers "mark as unread", and false or null offers "mark as read". A null can only
        // reach here on a later update call, because show adds no row for null.
        if (markAsReadItem != null) {
            val title: String
            val action: Action
            val iconId: Int

            val resources = contentView.resources

            if (isCompleted == true) {
                title = resources.getString(R.string.booklibraryui_book_actions_mark_as_unread)
                action = Action.MARK_AS_UNREAD
                iconId = R.drawable.booklibraryui_book_actions_mark_as_unread
            } else {
                title = resources.getString(R.string.booklibraryui_book_actions_mark_as_read)
                action = Action.MARK_AS_READ
                iconId = R.drawable.booklibraryui_book_actions_mark_as_read
            }

            val titleView: TextView =
                markAsReadItem.findViewById(R.id.booklibraryui_book_actions_menu_item_title)
            titleView.text = title

            val iconView: ImageView =
                markAsReadItem.findViewById(R.id.booklibraryui_book_actions_menu_item_icon)
            iconView.setImageResource(iconId)

            // The listener is replaced on every update, so the click sends the action matching the
            // latest completion flag.
            markAsReadItem.setOnClickListener { onDidClickMarkAsRead(action) }
        }
    }

    /**
     * This maps a format's download state to the row's look and action. For example, a
     * PARTIALLY_DOWNLOADED audiobook of kind BOOK gets the delete icon and the partial-delete
     * audiobook string, and a click sends (AUDIOBOOK, DELETE).
     */
    private fun updateBookItem(
        itemView: View,
        itemState: BookLibraryEntry.State,
        type: BookType,
        deleteStringId: Int,
        deletePartialStringId: Int,
        downloadIconId: Int,
        downloadStringId: Int
    ) {
        // States other than those listed leave the row as it was, including any earlier click
        // listener.
        when (itemState) {
            BookLibraryEntry.State.UNDOWNLOADED, BookLibraryEntry.State.NOT_CREATED -> {
                val iconView: ImageView =
                    itemView.findViewById(R.id.booklibraryui_book_actions_menu_item_icon)
                iconView.setImageResource(downloadIconId)

                val titleView: TextView =
                    itemView.findViewById(R.id.booklibraryui_book_actions_menu_item_title)
                titleView.setText(downloadStringId)

                itemView.setOnClickListener { onDidClickItem(type, Action.DOWNLOAD) }
            }

            BookLibraryEntry.State.PARTIALLY_DOWNLOADED,
            BookLibraryEntry.State.DOWNLOADING -> {
                val iconView: ImageView =
                    itemView.findViewById(R.id.booklibraryui_book_actions_menu_item_icon)
                iconView.setImageResource(R.drawable.booklibraryui_book_actions_download_delete)

                val titleView: TextView =
                    itemView.findViewById(R.id.booklibraryui_book_actions_menu_item_title)
                titleView.setText(deletePartialStringId)

                itemView.setOnClickListener { onDidClickItem(type, Action.DELETE) }
            }

            BookLibraryEntry.State.DOWNLOADED -> {
                val iconView: ImageView =
                    itemView.findViewById(R.id.booklibraryui_book_actions_menu_item_icon)
                iconView.setImageResource(R.drawable.booklibraryui_book_actions_download_delete)

                val titleView: TextView =
                    itemView.findViewById(R.id.booklibraryui_book_actions_menu_item_title)
                titleView.setText(deleteStringId)

                itemView.setOnClickListener { onDidClickItem(type, Action.DELETE) }
            }

            else -> {}
        }
    }

    /**
     * The dialog is cleared first so that a later show builds a new one. The listener is told once
     * and then dropped, so further item clicks are not forwarded.
     */
    private fun onDidCloseDialog() {
        this.dialog = null
        this.listener?.onDidCloseDialog()
        this.listener = null
    }

    /**
     * This forwards to the listener and does nothing once the dialog has been cancelled.
     */
    private fun onDidClickItem(type: BookType, action: Action) {
        listener?.onDidClickItem(type, action)
    }

    private fun onDidClickMarkAsRead(action: Action) {
        listener?.onDidClickMarkAsRead(action)
    }

    interface Listener {
        fun onDidClickItem(type: BookType, action: Action)
        fun onDidClickMarkAsRead(action: Action)
        fun onDidCloseDialog()
    }

    /**
     * DOWNLOAD and DELETE come from format rows, and MARK_AS_READ and MARK_AS_UNREAD come from the
     * read-state row.
     */
    enum class Action {
        DOWNLOAD, DELETE, MARK_AS_READ, MARK_AS_UNREAD
    }
}
