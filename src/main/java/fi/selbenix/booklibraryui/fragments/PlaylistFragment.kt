/*
 * Shows one playlist in a RecyclerView and lets the user play, download, delete or edit it,
 * including building a new playlist around a single track. The arguments bundle carries the
 * playlist guid, a new track guid, or both. playlist() picks what to show: the edit draft first,
 * then the tentative draft, then the playlist store. Store updates, download events, player events
 * and state changes all go through updateViews. It rebuilds a PlaylistViewModel and touches the
 * views only when that model differs from the current one. Edits stay in editedPlaylist until
 * commitEdits sends them to the store, and every Rx subscription is kept in disposeBag until
 * onDestroyView.
 */
package fi.selbenix.booklibraryui.fragments

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.ModalSpinner
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.PlaylistAdapter
import fi.selbenix.booklibraryui.adapters.PlaylistViewHolder
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.playlists.DownloadStartResult
import fi.selbenix.booklibraryui.playlists.PlaylistDownloadManager
import fi.selbenix.booklibraryui.playlists.PlaylistEdit
import fi.selbenix.booklibraryui.playlists.PlaylistOpeningPolicy
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModel
import fi.selbenix.booklibraryui.viewmodel.PlaylistViewModelItem
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.tryCatch
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.CompatUtils
import io.reactivex.disposables.CompositeDisposable

/**
 * Acts as the adapter's listener for row actions and as a player event listener. It registers as
 * the player listener in onCreateView and unregisters in onDestroyView.
 */
class PlaylistFragment : ActionBarUpdatingFragment(), PlaylistAdapter.Listener, PlayerEventListener {
    private var listView: RecyclerView? = null
    private var listAdapter: PlaylistAdapter? = null
    private var viewModel: PlaylistViewModel? = null
    /**
     * Resolved lazily with get()?.value at each use, so every path that needs the store bails out
     * quietly while it is absent.
     */
    private val playlistStore: ProviderSingleWrapper<Optional<PlaylistStore>> = Provider.playlistStore
    private val coverInfoProvider = Provider.coverInfoProvider
    private val bookLibraryHolder = BookLibraryHolder
    /**
     * Holds the store, download and edit subscriptions. It is cleared, not disposed, in
     * onDestroyView, so a recreated view can add to it again.
     */
    private val disposeBag = CompositeDisposable()
    private var modalSpinner : ModalSpinner? = null
    /**
     * Created lazily by downloadManager() and disposed with the view, so each view lifetime gets
     * its own manager.
     */
    private var downloadManager: PlaylistDownloadManager? = null

    /**
     * Draft built in onCreate from the arguments before any edit starts: a new one-track playlist,
     * or the stored playlist with the new track appended.
     */
    private var tentativePlaylist: PlaylistResponse? = null
    /**
     * Working copy while in the Editing state. All reorder, delete and rename actions change this
     * copy, never the store, until commitEdits.
     */
    private var editedPlaylist: PlaylistResponse? = null
    /**
     * Drag-only helper: drags may go up or down and swipe directions are 0, so onSwiped is never
     * reached.
     */
    private val itemTouchHelper: ItemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.DOWN or ItemTouchHelper.UP, 0) {
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            return onRecyclerViewItemMoved(viewHolder, target, recyclerView)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Not implemented
        }

        // Only TRACK-type rows can be dragged. Header and other rows return 0 flags and stay
        // fixed.
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return if (viewHolder.itemViewType == PlaylistViewModelItem.Type.TRACK.ordinal)
                super.getMovementFlags(recyclerView, viewHolder) else 0
        }

        // Long press does not start a drag; drags start only through onDidStartDrag, which the
        // adapter calls.
        override fun isLongPressDragEnabled(): Boolean {
            return false
        }
    })
    /**
     * Its isWaiting flag drives the modal spinner in updateViews, and its variant (None or
     * Editing) decides which action bar buttons show.
     */
    var state: PlaylistViewModel.State = PlaylistViewModel.State.None(false)

    override fun getActionBarTitle(): String? {
        // With a transparent action bar no title is shown; otherwise the title comes from the
        // current view model and is null before one exists.
        return if (hasTransparentActionBar) {
            null
        } else {
            viewModel?.title
        }
    }

    override fun getActionBarId(): Int? {
        return R.id.booklibraryui_navigation_playlist
    }

    /**
     * Read from arguments on every access, so replacing arguments in commitEdits switches this
     * fragment to the saved playlist.
     */
    private val playlistGuid: Guid?
        get() = arguments?.getParcelable(KEY_PLAYLIST_GUID)

    private val newTrackGuid: Guid?
        get() = arguments?.getParcelable(KEY_NEW_TRACK_GUID)
    
    /**
     * True only when the fragment was made with create(track): there is a track to add but no
     * playlist to add it to.
     */
    private val isNewPlaylist: Boolean get() =
        playlistGuid == null && newTrackGuid != null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new track guid means the fragment opens straight into editing. If the existing
        // playlist is not yet in the store, tentativePlaylist stays null and startEditing drafts
        // whatever playlist() finds.
        newTrackGuid?.let { trackGuid ->
            tentativePlaylist = if (isNewPlaylist) {
                PlaylistResponse.new(listOf(trackGuid), "")
            } else {
                playlist()?.let {
                    it.copy(
                        tracks = it.tracks + trackGuid
                    )
                }
            }
            startEditing()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // INFLATE VIEW
        val viewSpec = inflater.inflate(R.layout.booklibraryui_fragment_playlist, container, false)
        listAdapter = PlaylistAdapter(inflater, this)
        listView = viewSpec.findViewById<RecyclerView>(R.id.booklibraryui_playlist_recycler_view).apply {
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
            adapter = listAdapter
        }
        itemTouchHelper.attachToRecyclerView(listView)
        // The top margin can only be set when the list sits in a FrameLayout; in any other parent
        // both branches below do nothing.
        val listLayoutParams = listView?.layoutParams
        val frameLayoutParams: FrameLayout.LayoutParams? = if (listLayoutParams is FrameLayout.LayoutParams) listLayoutParams else null

        // Does the action bar become transparent?
        if (hasTransparentActionBar) {
            // With a transparent action bar the list starts at the top edge, under the bar;
            // otherwise it is pushed down by the bar height.
            frameLayoutParams?.topMargin = 0

            val customActionBarContainer = viewSpec.findViewById<LinearLayout>(R.id.booklibraryui_custom_action_bar_container)
            customActionBarContainer.setBackgroundColor(Color.TRANSPARENT)
        } else {
            frameLayoutParams?.topMargin = resources.getDimensionPixelSize(R.dimen.booklibraryui_action_bar_height)
        }
        bookLibraryHolder.bookLibrary?.addAudiobookPlayerEventListener(this)
        return viewSpec
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val editButton = view.findViewById<TextView>(R.id.booklibraryui_action_bar_playlist_edit_button)
        editButton.setOnClickListener { toggleEditing(); }

        // Listen to playlist store updates
        val playlistStore = playlistStore.get()?.value

        // Every store change rebuilds the view model. The subscription lives in disposeBag and
        // ends with the view.
        playlistStore?.didUpdate?.subscribeBy {
            updateViews()
        }?.let { disposeBag.add(it) }

        // Initial render. This runs after onCreate, so an edit started there already shows as
        // Editing.
        updateViews()
    }

    override fun onDestroyView() {
        // Teardown drops every reference tied to this view, so nothing outlives it. The player
        // listener is removed, the spinner dismissed, subscriptions ended, the adapter unhooked,
        // and the download manager disposed and nulled so the next view makes a fresh one.
        bookLibraryHolder.bookLibrary?.removeAudiobookPlayerEventListener(this)
        modalSpinner?.dismiss()
        modalSpinner = null
        disposeBag.clear()
        viewModel = null
        listView = null
        listAdapter?.listener = null
        listAdapter = null
        downloadManager?.dispose()
        downloadManager = null

        super.onDestroyView()
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        updateViews()
    }

    override fun onDidClickListenButton(item: PlaylistViewModelItem) {
        openPlaylist()
    }

    override fun onDidStartDrag(viewHolder: PlaylistViewHolder) {
        itemTouchHelper.startDrag(viewHolder)
    }

    /**
     * Opens the details of the book that holds the tapped track. Any missing link stops it
     * quietly: no library, unknown track, unknown book or a track with no guid.
     */
    override fun onDidClickItem(item: PlaylistViewModelItem) {
        if (item !is PlaylistViewModelItem.Track) return
        val bookLibrary = bookLibraryHolder.bookLibrary ?: return
        val track = bookLibrary.albumTrack(item.guid) ?: return
        val book = bookLibrary.book(track.albumGuid) ?: return
        val trackGuid = track.audioItem.guid ?: return
        val fragment = BookDetailsFragment.createTrackDetailsFragment(book, trackGuid)
        BookLibraryController.openFragmentInCurrentTab(fragment)
    }

    override fun onDidClickCover(item: PlaylistViewModelItem) {
        if (item !is PlaylistViewModelItem.Track) return
        // Starts playback at the tapped track, with a Position built from the item's index.
        openPlaylist(Position(item.index, 0, 0.0))
    }

    /**
     * Works only during editing, because editedPlaylist is null otherwise.
     */
    override fun onDidDeleteItem(item: PlaylistViewModelItem) {
        val vm = viewModel ?: return
        val playlist = editedPlaylist ?: return

        // The index is looked up before the model is rebuilt, since the adapter must be told which
        // old row went away.
        val itemIndex = vm.items.indexOf(item)
        if (itemIndex == -1) return

        val track = item as? PlaylistViewModelItem.Track ?: return
        // List minus removes only the first match, so a track guid listed twice loses one entry
        // per delete.
        editedPlaylist = playlist.copy(tracks = playlist.tracks - track.guid)

        // Update the view model and notify adapter of changes
        viewModel = viewModel(null).also {
            viewModel = it
            listAdapter?.viewModel = it
        }
        // Removes the row, then rebinds the row that moved into the same slot.
        listAdapter?.notifyItemRemoved(itemIndex)
        listAdapter?.notifyItemChanged(itemIndex)
    }

    override fun onDidEditTitle(title: String) {
        // Ignored outside editing and when the name is unchanged, so rebinding the title field
        // does not make a new draft.
        if (state is PlaylistViewModel.State.Editing && editedPlaylist?.name != title) {
            editedPlaylist = editedPlaylist?.copy(name = title)
        }
    }

    override fun onDidClickDeletePlaylist() {
        val context = context ?: return

        // A new playlist is not in the store yet, so deleting it just leaves the screen and needs
        // no confirmation.
        if (isNewPlaylist) {
            tryCatch {
                CompatUtils.getCompatFragmentManager(this)?.popBackStack()
            }
        } else {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(context.getString(R.string.booklibraryui_delete_playlist_alert_message))
            builder.setPositiveButton(context.getString(R.string.booklibraryui_delete_playlist_alert_delete)) { _: DialogInterface?, _: Int ->
                deletePlaylistAndClose()
            }
            // The cancel button does nothing; the dialog just closes and the playlist stays.
            builder.setNegativeButton(context.getString(R.string.booklibraryui_delete_books_alert_cancel)) { _: DialogInterface?, _: Int -> }
            val alertDialog = builder.create()
            alertDialog.show()
        }
    }

    override fun onDidClickDownloadPlaylist() {
        // Without a store or playlist guid there is no manager, so the button does nothing for an
        // unsaved playlist.
        val manager = downloadManager ?: return

        // Saves the state so it can be restored once the toggle finishes; in between the waiting
        // flag shows the spinner.
        val prevState = this.state
        this.state = this.state.copyState(true)
        updateViews()

        manager.toggleDownload().subscribeBy {
            this.state = prevState
            updateViews()

            when (it) {
                DownloadStartResult.AudiobookNotFoundError ->  {
                    Log.warn { "Audiobook not found" }
                    downloadErrorToast()
                }
                // Every other result only needs a debug log, because the manager's own events
                // refresh the views.
                DownloadStartResult.Downloaded, DownloadStartResult.Started, DownloadStartResult.Stopped -> Log.debug { it.toString() }
            }
        }
    }

    /**
     * Player events pass their player on, so the view model uses it rather than asking the store.
     */
    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        updateViews(audiobookPlayer)
    }

    private fun updateViews(audiobookPlayer: AudiobookPlayer? = null) {
        // Runs first, so a logged-out user leaves the screen whatever the model turns out to be.
        closeViewIfNotLoggedIn()
        val vm = viewModel(audiobookPlayer) ?: return
        // The model is compared with equals. An equal model returns early, so a state change that
        // leaves the model equal also leaves the views as they are.
        if (vm != viewModel) {
            Log.debug { "View model changed, updating views" }
        } else {
            Log.debug { "View model has not changed, not updating views" }
            return
        }

        // Without a view the new model is not stored, so a later call will still see it as changed
        // and apply it.
        val view = view ?: return
        // In the None state the action bar has Edit and back buttons. In Editing it has Done and
        // Cancel, and back is hidden so edits can't be left without a choice.
        if (vm.state is PlaylistViewModel.State.None) {
            view.findViewById<TextView>(R.id.booklibraryui_action_bar_playlist_edit_button).text = getString(R.string.booklibraryui_edit)
            view.findViewById<TextView>(R.id.booklibraryui_action_bar_playlist_edit_button).isEnabled = true
            view.findViewById<TextView>(R.id.booklibraryui_action_bar_playlist_cancel_button).visibility = View.GONE
            view.findViewById<TextView>(R.id.booklibraryui_action_bar_playlist_cancel_button).setOnClickListener(null)
            view.findViewById<TextView>(R.id.booklibraryui_action_bar_playlist_cancel_button).isEnabled = false
            view.findViewById<ImageButton>(R.id.backButton).visibility = View.VISIBLE
            view.findViewById<ImageButton>(R.id.backButton).isEnabled = true
            setSpinnerVisible(vm.state.isWaiting)
        } else if (vm.state is PlaylistViewModel.State.Editing) {
            view.findViewById<TextView>(R.id.booklibraryui_action_bar_playlist_edit_button).text = getString(R.string.booklibraryui_done)
            view.findViewById<TextView>(R.id.booklibraryui_action_bar_playlist_edit_button).isEnabled = true
            view.findViewById<TextView>(R.id.booklibraryui_action_bar_playlist_cancel_button).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.booklibraryui_action_bar_playlist_cancel_button).setOnClickListener { cancelEditing() }
            view.findViewById<TextView>(R.id.booklibraryui_action_bar_playlist_cancel_button).isEnabled = true
            view.findViewById<ImageButton>(R.id.backButton).visibility = View.GONE
            view.findViewById<ImageButton>(R.id.backButton).isEnabled = false
            setSpinnerVisible(vm.state.isWaiting)
        }

        // The model is stored only once the views exist. The adapter is then fully refreshed,
        // because the model is rebuilt whole rather than patched.
        viewModel = vm
        listAdapter?.viewModel = viewModel
        listAdapter?.notifyDataSetChanged()
    }

    private val hasTransparentActionBar: Boolean get() =
        context?.resources?.getBoolean(R.bool.booklibraryui_book_detail_view_transparent_action_bar) ?: false

    private fun setSpinnerVisible(isVisible: Boolean) {
        // Any spinner is dismissed first, so at most one is ever on screen, and passing false
        // simply hides it.
        modalSpinner?.dismiss()
        modalSpinner = null

        if (isVisible) {
            context ?: return
            modalSpinner = ModalSpinner(context!!).also {
                it.show()
            }
        }
    }

    private fun viewModel(localAudiobookPlayer: AudiobookPlayer?): PlaylistViewModel? {
        // Returns null until the library, cover provider and playlist are all ready, and
        // updateViews then leaves the screen alone.
        val bookLibrary = bookLibraryHolder.bookLibrary ?: return null
        val coverInfoProvider = this.coverInfoProvider.get() ?: return null

        // Playlist
        val playlist = this.playlist() ?: return null

        // Audiobook player
        val audiobookPlayer = localAudiobookPlayer ?: run {
            val playlistStore = this.playlistGuid ?: return@run null
            playlistStore.let { playlistStore.let { this.playlistStore.get()?.value?.existingPlayer(it) } }
        }

        // Download state
        val downloadManager = downloadManager()

        return PlaylistViewModel.create(
            playlist = playlist,
            bookLibrary = bookLibrary,
            coverInfoProvider = coverInfoProvider,
            audiobookPlayer = audiobookPlayer,
            downloadState = downloadManager?.downloadState,
            state = this.state
        )
    }

    /**
     * Lookup order: editedPlaylist, then tentativePlaylist, then the store by playlist guid. While
     * editing, the screen therefore always shows the draft.
     */
    private fun playlist(): PlaylistResponse? {
        return editedPlaylist ?: (tentativePlaylist ?: run {
            val playlistStore = this.playlistStore.get()?.value ?: return null
            val playlistGuid = this.playlistGuid ?: return null
            return playlistStore.playlist(playlistGuid)
        })
    }

    private fun downloadManager(): PlaylistDownloadManager? {
        // Built once per view, and only when both the store and a playlist guid exist; until then
        // every call tries again.
        val manager = this.downloadManager ?: run {
            val disposeBag = this.disposeBag
            val playlistStore = this.playlistStore.get()?.value
            val playlistGuid = this.playlistGuid
            val downloadManager = if (playlistStore != null && playlistGuid != null) {
                PlaylistDownloadManager(playlistStore, playlistGuid).also { downloadManager ->
                    downloadManager.events.subscribeBy {
                        when (it) {
                            // Download state changes re-render, and download errors show a toast;
                            // both subscriptions end with disposeBag.
                            PlaylistDownloadManager.Event.DownloadStateChanged -> updateViews()
                            PlaylistDownloadManager.Event.DownloadError -> downloadErrorToast()
                        }
                    }.let { disposeBag.add(it) }
                }
            } else null
            this.downloadManager = downloadManager

            downloadManager
        }

        return manager
    }

    private fun toggleEditing() {
        // Edit starts editing and Done commits; a waiting state falls into else and is ignored.
        // updateViews then runs, also for a commit that returned early.
        when (state) {
            is PlaylistViewModel.State.None -> startEditing()
            is PlaylistViewModel.State.Editing -> commitEdits()
            else -> {}
        }

        updateViews()
    }

    private fun cancelEditing() {
        // Drops both drafts, so playlist() goes back to the stored version.
        editedPlaylist = null
        tentativePlaylist = null
        state = PlaylistViewModel.State.None(false)
        updateViews()

        // An unsaved playlist has nothing stored to fall back to, so cancelling also leaves the
        // screen.
        if (isNewPlaylist) {
            tryCatch {
                CompatUtils.getCompatFragmentManager(this)?.popBackStack()
            }
        }
    }

    private fun startEditing() {
        // Copies the current playlist (draft or stored) as the starting point for edits.
        editedPlaylist = playlist()
        state = PlaylistViewModel.State.Editing(false)
    }

    private fun commitEdits() {
        // Needs the view for its context, since the toast in the error callback runs later.
        val view = view ?: return
        val playlistStore = playlistStore.get()?.value ?: return
        
        editedPlaylist?.let {
            // A blank name is swapped for the default title before saving; a null name is kept.
            if (it.name?.isBlank() == true) {
                editedPlaylist = it.copy(name = getString(R.string.booklibraryui_default_playlist_title))
            }
        }

        val edits = editedPlaylist ?: return
        val currentPlaylist = playlistStore.playlist(edits.guid)
        // When the draft equals the stored playlist, editing ends without calling the store.
        // updateViews is left to toggleEditing.
        if (currentPlaylist == edits) {
            editedPlaylist = null
            tentativePlaylist = null
            state = PlaylistViewModel.State.None(false)
            return
        }
        // Keeps the current variant and sets the waiting flag, so the Editing screen shows the
        // spinner until the store answers.
        state = state.copyState(true)

        (if (isNewPlaylist) playlistStore.createPlaylist(
            PlaylistEdit.new(
                edits.tracks,
                edits.name
            )
        ) else playlistStore.editPlaylist(
            edits.guid,
            PlaylistEdit.edit(
                edits.tracks,
                edits.name,
                edits.revision
            )
        )).subscribeBy(
            { error ->
                Log.warn(error)
                Toast.makeText(view.context, R.string.booklibraryui_playlist_edit_failed, Toast.LENGTH_SHORT).show()
                // On failure the draft is kept and editing resumes, so the user can retry or
                // cancel.
                state = PlaylistViewModel.State.Editing(false)
                updateViews()
            },
            { playlistResponse ->
                Log.debug { "Playlist edited successfully" }
                editedPlaylist = null
                tentativePlaylist = null
                // The arguments are replaced with just the saved guid. isNewPlaylist then becomes
                // false, and playlist() and the download manager read the stored playlist.
                arguments = Bundle().apply {
                    putParcelable(KEY_PLAYLIST_GUID, playlistResponse.guid)
                    remove(KEY_NEW_TRACK_GUID)
                }
                state = PlaylistViewModel.State.None(false)
                updateViews()
            }
        ).let { disposeBag.add(it) }
    }

    private fun onRecyclerViewItemMoved(fromViewHolder: RecyclerView.ViewHolder, toViewHolder: RecyclerView.ViewHolder, recyclerView: RecyclerView): Boolean {
        // Adapter position 0 is the header row, so no drag may start from it or land on it.
        val beginningPosition = fromViewHolder.adapterPosition
        val targetPosition = toViewHolder.adapterPosition
        if (beginningPosition == 0 || targetPosition == 0) {
            return false
        }

        val viewModel = this.viewModel ?: return false
        // Reordering happens only during editing, when a draft exists.
        val playlist = this.editedPlaylist ?: return false

        // Update the edited playlist and notify the adapter of changes
        val fromPlaylistIndex = viewModel.playlistIndexForViewModelIndex(beginningPosition)
        val toPlaylistIndex = viewModel.playlistIndexForViewModelIndex(targetPosition)
        if (fromPlaylistIndex != -1 && toPlaylistIndex != -1) {
            // The two entries are swapped, not shifted. Each drag step moves one row, and for
            // neighbours a swap and a move agree: [A, B, C] with indices 0 and 1 becomes [B, A,
            // C].
            val tracks = playlist.tracks.toMutableList()
            tracks[fromPlaylistIndex] = playlist.tracks[toPlaylistIndex]
            tracks[toPlaylistIndex] = playlist.tracks[fromPlaylistIndex]
            editedPlaylist = playlist.copy(tracks = tracks)

            // Update the view model and notify adapter of changes
            val vm = viewModel(null)
            this.viewModel = vm
            listAdapter?.viewModel = vm

            // Returning true tells ItemTouchHelper the move happened, so it keeps the drag going
            // from the new position.
            recyclerView.adapter?.notifyItemMoved(beginningPosition, targetPosition)
            return true
        }
        return false
    }

    private fun deletePlaylistAndClose() {
        val playlistStore = playlistStore.get()?.value ?: return
        val playlistGuid: Guid = playlistGuid ?: return
        // The context is captured now because the view may be gone when the delete finishes and
        // the error toast is shown.
        val context: Context = view?.context ?: return
        // The state is restored on both outcomes, so the spinner always clears before the screen
        // closes or the toast appears.
        val prevDeleting = this.state
        this.state = this.state.copyState(true)
        updateViews()

        playlistStore.deletePlaylist(playlistGuid).subscribeBy(
            onSuccess = {
                this.state = prevDeleting
                updateViews()
                tryCatch {
                    CompatUtils.getCompatFragmentManager(this)?.popBackStack()
                }
            },
            onError = {
                Log.error(it)
                this.state = prevDeleting
                updateViews()
                Toast.makeText(context, R.string.booklibraryui_playlist_delete_failed, Toast.LENGTH_SHORT).show()
            }
        ).let { disposeBag.add(it) }
    }

    private fun downloadErrorToast() {
        val context = context ?: return
        Toast.makeText(context, R.string.booklibraryui_download_failed, Toast.LENGTH_SHORT).show()
    }

    private fun closeViewIfNotLoggedIn() {
        // Checked on every updateViews; once the token is gone the fragment pops itself off the
        // back stack.
        val currentToken = Provider.tokenProvider.hasToken
        if (!currentToken) {
            tryCatch {
                CompatUtils.getCompatFragmentManager(this)?.popBackStack()
            }
        }
    }

    private fun openPlaylist(startPosition: Position? = null) {
        val context = context ?: return
        val playlistStore = playlistStore.get()?.value ?: return
        val playlistGuid = playlistGuid ?: return
        // Sets the waiting flag for the spinner, which is cleared when the store reports the
        // outcome. Any outcome other than Success shows the download-failed toast.
        state = state.copyState(true)
        updateViews()

        playlistStore.openPlaylist(context, playlistGuid, true, startPosition).subscribeBy {
            state = state.copyState(false)
            updateViews()

            if (it != PlaylistOpeningPolicy.Success) {
                downloadErrorToast()
            }
        }
    }

    companion object {
        /**
         * Bundle keys behind playlistGuid and newTrackGuid. commitEdits rewrites them after a
         * successful save.
         */
        private const val KEY_PLAYLIST_GUID = "playlistguid"
        private const val KEY_NEW_TRACK_GUID = "newtrackguid"

        /**
         * Opens a stored playlist. With newTrack the fragment starts in editing with that track
         * appended.
         */
        fun create(playlist: PlaylistResponse, newTrack: Guid? = null): PlaylistFragment {
            val fragment = PlaylistFragment()
            val arguments = Bundle()
            arguments.putParcelable(KEY_PLAYLIST_GUID, playlist.guid)
            if (newTrack != null) {
                arguments.putParcelable(KEY_NEW_TRACK_GUID, newTrack)
            }
            fragment.arguments = arguments
            return fragment
        }

        /**
         * No playlist guid is set, so isNewPlaylist is true and the fragment starts editing a new
         * one-track playlist.
         */
        fun create(track: Guid): PlaylistFragment {
            val fragment = PlaylistFragment()
            val arguments = Bundle()
            arguments.putParcelable(KEY_NEW_TRACK_GUID, track)
            fragment.arguments = arguments
            return fragment
        }
    }
}
