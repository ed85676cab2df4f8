/*
 * Shows a playlist in a RecyclerView as one header row (cover, editable title, listen, download
 * and delete controls) followed by track rows. Every bind reads the shared viewModel, and its
 * state, None or Editing, decides which controls are shown and which click and touch handlers are
 * attached. User actions are not handled here but forwarded to listener. The adapter is also the
 * TextWatcher for the header title, so edits reach listener.onDidEditTitle only while the header
 * was last bound in Editing state. Rows appear only once viewModel is set and the adapter is
 * notified, because the item count is zero while it is null.
 */
package fi.selbenix.booklibraryui.adapters

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.extensions.setTintColorFromResource
import fi.selbenix.booklibraryui.fragments.addTitleTextWatcher
import fi.selbenix.booklibraryui.fragments.inflateTitleAuthorView
import fi.selbenix.booklibraryui.fragments.removeTitleTextWatcher
import fi.selbenix.booklibraryui.fragments.setTitleAuthorStrings
import fi.selbenix.booklibraryui.fragments.setTitleEditable
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.viewmodel.DownloadState
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModel
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModelItem
import fi.selbenix.common.extensions.ifNotNullOrBlank

class PlaylistAdapter(
    private val inflater: LayoutInflater,
    var listener: Listener?,
) : RecyclerView.Adapter<PlaylistViewHolder>(),
    TextWatcher {
    /**
     * Read on every bind and count query. It is a plain property with no setter logic, so
     * assigning it does not refresh the list; the caller must notify the adapter afterwards.
     */
    var viewModel: PlaylistViewModel? = null

    /**
     * Resolved once from the inflater's context. It is the size budget passed to
     * CoverImageLoading.coverDimensions for the header cover, while smallCoverSize plays the same
     * role for track covers.
     */
    private val bigCoverWidth: Int =
        inflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_detail_cover_width)
    private val smallCoverSize: Int =
        inflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_music_cover_size)
    /**
     * Applied once, as left and right padding only, when a track row is created; binding never
     * changes it.
     */
    private val trackItemPadding: Int =
        inflater.context.resources.getDimensionPixelSize(R.dimen.audiobooksSmallPadding)

    /**
     * viewType is an ordinal of PlaylistViewModelItem.Type as returned by getItemViewType, so both
     * methods must keep using the same enum order.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        val view =
            when (PlaylistViewModelItem.Type.values()[viewType]) {
                PlaylistViewModelItem.Type.HEADER ->
                    inflater.inflate(R.layout.booklibraryui_detail_cover_header, parent, false)
                        .apply {
                            // The title and author subview is added once, at creation, so each
                            // bind only fills and configures it.
                            inflateTitleAuthorView(inflater, this)
                        }

                PlaylistViewModelItem.Type.TRACK ->
                    inflater
                        .inflate(R.layout.booklibraryui_detail_music_item, parent, false)
                        .apply { setPadding(trackItemPadding, 0, trackItemPadding, 0) }
            }

        return PlaylistViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        // Takes a non-null local snapshot of viewModel for the whole bind. If no view model is
        // set, the recycled row is left exactly as it was.
        @Suppress("NAME_SHADOWING")
        val viewModel = viewModel ?: return
        when (val item = viewModel.items[position]) {
            is PlaylistViewModelItem.Header -> {
                // The target size comes from the big cover width and the source image's own width
                // and height. The ImageView's layout params are set to that size before loading,
                // so the view reserves the cover's space.
                val coverSize =
                    CoverImageLoading.coverDimensions(
                        bigCoverWidth,
                        item.coverInfo.width,
                        item.coverInfo.height
                    )
                holder.view.findViewById<ImageView>(R.id.bookDetailsCover).layoutParams.width = coverSize.width
                holder.view.findViewById<ImageView>(R.id.bookDetailsCover).layoutParams.height = coverSize.height
                CoverImageLoading.loadCover(
                    item.coverInfo.url,
                    holder.view.findViewById<ImageView>(R.id.bookDetailsCover),
                    coverSize.width,
                    coverSize.height
                )

                // The author slot is passed as null. The new-playlist string is the fallback used
                // for the title.
                setTitleAuthorStrings(
                    holder.view,
                    item.title.ifNotNullOrBlank(),
                    null,
                    holder.view.context.getString(R.string.booklibraryui_new_playlist)
                )

                // Removing before adding keeps this adapter registered at most once per header
                // view across repeated binds. Outside Editing it is only removed, so later text
                // changes on that view are not reported.
                setTitleEditable(holder.view, viewModel.state is PlaylistViewModel.State.Editing)
                if (viewModel.state is PlaylistViewModel.State.Editing) {
                    removeTitleTextWatcher(holder.view, this)
                    addTitleTextWatcher(holder.view, this)
                } else {
                    removeTitleTextWatcher(holder.view, this)
                }

                // In Editing state the click listener is null, so tapping listen does nothing
                // until editing ends.
                holder.view.findViewById<LinearLayout>(R.id.bookDetailsListenButton).visibility = View.VISIBLE
                holder.view.findViewById<LinearLayout>(R.id.bookDetailsListenButton).setOnClickListener(
                    when (viewModel.state) {
                        is PlaylistViewModel.State.None -> {
                            {
                                listener?.onDidClickListenButton(item)
                            }
                        }

                        is PlaylistViewModel.State.Editing -> {
                            null
                        }
                    }
                )

                holder.view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).visibility =
                    View.VISIBLE
                // A handler exists only in None state when the playlist is not Downloaded. While
                // Downloading, the same onDidClickDownloadPlaylist fires under a cancel label, so
                // the listener decides between starting and cancelling.
                holder.view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).setOnClickListener(
                    when (viewModel.state) {
                        is PlaylistViewModel.State.None -> {
                            when (item.downloadState) {
                                is DownloadState.Downloaded -> {
                                    null
                                }
                                else -> {
                                    View.OnClickListener {
                                        listener?.onDidClickDownloadPlaylist()
                                    }
                                }
                            }
                        }

                        is PlaylistViewModel.State.Editing -> {
                            null
                        }
                    }
                )
                // Each download state sets every flag explicitly, because recycled views keep old
                // values. NotDownloaded sets neither flag, Downloading sets activated, and
                // Downloaded sets selected. The progress bar is visible only while Downloading,
                // and INVISIBLE keeps its space in the layout.
                when (item.downloadState) {
                    is DownloadState.NotDownloaded -> {
                        holder.view.findViewById<ProgressBar>(R.id.booklibraryui_detail_secondary_progress).visibility =
                            View.INVISIBLE
                        holder.view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isSelected =
                            false
                        holder.view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isActivated =
                            false
                        holder.view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryDownloadButtonLabel).text =
                            holder.view.context.getString(R.string.booklibraryui_detail_secondary_download_unselected)
                    }

                    is DownloadState.Downloading -> {
                        holder.view.findViewById<ProgressBar>(R.id.booklibraryui_detail_secondary_progress).visibility =
                            View.VISIBLE
                        holder.view.findViewById<ProgressBar>(R.id.booklibraryui_detail_secondary_progress).progress =
                            item.downloadState.progress
                        holder.view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isSelected =
                            false
                        holder.view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isActivated =
                            true
                        holder.view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryDownloadButtonLabel).text =
                            holder.view.context.getString(R.string.booklibraryui_detail_secondary_cancel_download)
                    }

                    is DownloadState.Downloaded -> {
                        holder.view.findViewById<ProgressBar>(R.id.booklibraryui_detail_secondary_progress).visibility =
                            View.INVISIBLE
                        holder.view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isSelected =
                            true
                        holder.view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isActivated =
                            false
                        holder.view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryDownloadButtonLabel).text =
                            holder.view.context.getString(R.string.booklibraryui_detail_secondary_download_selected)
                    }
                }

                // The reading-list button serves as delete here. Its image stops mirroring the
                // parent's state, so the image can be selected while its background is not, and
                // its tint is set explicitly.
                holder.view.findViewById<ImageView>(R.id.booklibraryuiDetailSecondaryReadingListButtonImage)
                    .isDuplicateParentStateEnabled = false
                holder.view.findViewById<ImageView>(R.id.booklibraryuiDetailSecondaryReadingListButtonImage)
                    .isSelected = true
                holder.view.findViewById<ImageView>(R.id.booklibraryuiDetailSecondaryReadingListButtonImage)
                    .setTintColorFromResource(
                        R.color.booklibraryuiSecondaryButtonTintUnselected
                    )
                holder.view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryReadingListButtonBackground)
                    .isSelected = false
                holder.view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryReadingListButtonLabel).text =
                    holder.view.context.getString(R.string.booklibraryui_detail_secondary_reading_list_selected)
                // Unlike listen and download, delete is wired in both None and Editing states.
                holder.view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryReadingListButton)
                    .setOnClickListener {
                        listener?.onDidClickDeletePlaylist()
                    }
            }
            is PlaylistViewModelItem.Track -> {
                holder.view.findViewById<TextView>(R.id.booklibraryui_detail_music_item_title).text = item.title
                holder.view.findViewById<TextView>(R.id.booklibraryui_detail_music_item_artist).text = item.artist
                // The divider shows only above the first track, the one at index 0. Other rows set
                // GONE explicitly so a recycled first row does not keep its divider.
                if (item.index == 0) {
                    holder.view.findViewById<LinearLayout>(R.id.booklibraryui_detail_music_item_top_divider)
                        .visibility = View.VISIBLE
                } else {
                    holder.view.findViewById<LinearLayout>(R.id.booklibraryui_detail_music_item_top_divider)
                        .visibility = View.GONE
                }

                // Unlike the header, the track cover's layout params are not resized; the computed
                // size is passed only to the loader.
                val coverSize =
                    CoverImageLoading.coverDimensions(
                        smallCoverSize,
                        item.coverInfo.width,
                        item.coverInfo.height
                    )
                CoverImageLoading.loadCover(
                    item.coverInfo.url,
                    holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_cover),
                    coverSize.width,
                    coverSize.height
                )

                // In None state the caret shows and the drag handle and remove button are gone.
                // Editing reverses this but makes the caret INVISIBLE, so it keeps its width.
                if (viewModel.state is PlaylistViewModel.State.None) {
                    holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_drag_handle)
                        .visibility = View.GONE
                    holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_remove)
                        .visibility = View.GONE
                    holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_caret)
                        .visibility = View.VISIBLE
                } else {
                    holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_drag_handle)
                        .visibility = View.VISIBLE
                    holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_remove)
                        .visibility = View.VISIBLE
                    holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_caret)
                        .visibility = View.INVISIBLE
                }

                // Play indicators are hidden during editing. Otherwise isPlaying selects exactly
                // one of the play and playing icons.
                if (viewModel.state is PlaylistViewModel.State.Editing) {
                    holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_play)
                        .visibility = View.GONE
                    holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_playing)
                        .visibility = View.GONE
                } else {
                    if (item.isPlaying) {
                        holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_play)
                            .visibility = View.GONE
                        holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_playing)
                            .visibility = View.VISIBLE
                    } else {
                        holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_play)
                            .visibility = View.VISIBLE
                        holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_playing)
                            .visibility = View.GONE
                    }
                }

                // Each branch attaches its own handlers and clears the other branch's, so a row
                // recycled across a state change keeps no stale actions. In None, tapping the row
                // plays or opens the item and tapping the cover calls onDidClickCover.
                when (viewModel.state) {
                    is PlaylistViewModel.State.None -> {
                        holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_drag_handle)
                            .setOnTouchListener(
                                null
                            )
                        holder.view.setOnClickListener { listener?.onDidClickItem(item) }
                        holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_remove)
                            .setOnClickListener(null)
                        holder.view.findViewById<FrameLayout>(R.id.booklibraryui_detail_music_item_cover_container)
                            .setOnClickListener {
                                listener?.onDidClickCover(item)
                            }
                    }
                    is PlaylistViewModel.State.Editing -> {
                        // Only ACTION_DOWN starts a drag, passing this holder to the listener.
                        // Returning true consumes every touch on the handle, so touches there
                        // never reach the row.
                        holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_drag_handle)
                            .setOnTouchListener { _, motionEvent ->
                                if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
                                    listener?.onDidStartDrag(holder)
                                }
                                true
                            }
                        // Row taps are disabled while editing, so only the handle and the remove
                        // button react.
                        holder.view.setOnClickListener(null)
                        holder.view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_remove)
                            .setOnClickListener {
                                listener?.onDidDeleteItem(
                                    item
                                )
                            }
                        holder.view.findViewById<FrameLayout>(R.id.booklibraryui_detail_music_item_cover_container)
                            .setOnClickListener(
                                null
                            )
                    }
                }
            }
        }
    }

    /**
     * Returns the type's ordinal for onCreateViewHolder to map back; -1 only when no view model is
     * set.
     */
    override fun getItemViewType(position: Int): Int {
        return viewModel?.items?.get(position)?.type?.ordinal ?: -1
    }

    /**
     * Zero while viewModel is null, so no rows are bound before one is assigned.
     */
    override fun getItemCount(): Int {
        return viewModel?.items?.size ?: 0
    }

    // TextWatcher

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // no-op
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // no-op
    }

    /**
     * Fires after every change, for example on each keystroke, and reports the full current text.
     * A null Editable is reported as an empty string.
     */
    override fun afterTextChanged(s: Editable?) {
        listener?.onDidEditTitle(s?.toString() ?: "")
    }

    /**
     * Receives every user action from the rows; the adapter itself changes no data. The item
     * passed is the bound row's item, captured when that row was last bound.
     */
    interface Listener {
        fun onDidClickListenButton(item: PlaylistViewModelItem)

        fun onDidClickDownloadPlaylist()

        fun onDidClickDeletePlaylist()

        fun onDidEditTitle(title: String)

        fun onDidStartDrag(viewHolder: PlaylistViewHolder)

        fun onDidClickCover(item: PlaylistViewModelItem)

        fun onDidClickItem(item: PlaylistViewModelItem)

        fun onDidDeleteItem(item: PlaylistViewModelItem)
    }
}
