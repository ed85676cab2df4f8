/*
 * Lists the user's playlists, sorted by name, so that the track given in the arguments can be
 * appended to one of them or used to start a new playlist. Each refresh builds a fresh view model
 * from the playlist store, the cover provider and the local state field. It pushes that model to
 * the adapter and the spinner only when it differs from the last one. Refreshes run when the view
 * is created, on each store update signal, on library updates and around a playlist edit.
 * Subscriptions go into one disposable bag that is cleared when the view is destroyed.
 */
package fi.selbenix.booklibraryui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.ModalSpinner
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.playlists.PlaylistEdit
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.viewmodel.AddToPlaylistViewModel
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.tryCatch
import fi.selbenix.common.utils.CompatUtils
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale

class AddToPlaylistFragment : ActionBarUpdatingFragment(), AddToPlaylistAdapter.Listener {

    private var listView: RecyclerView? = null
    private var listAdapter: AddToPlaylistAdapter? = null
    private var viewModel: AddToPlaylistViewModel? = null
    private var modalSpinner: ModalSpinner? = null
    private val playlistStore: ProviderSingleWrapper<Optional<PlaylistStore>> = Provider.playlistStore
    private val coverInfoProvider: ProviderSingleWrapper<CoverInfoProvider> = Provider.coverInfoProvider

    private val disposeBag = CompositeDisposable()
    /**
     * Set to WAITING while a playlist edit is running and back to NONE when it ends; each new view
     * model is built from it, which is how the spinner follows it.
     */
    private var state = AddToPlaylistViewModel.State.NONE

    override fun getActionBarTitle(): String = getString(R.string.booklibraryui_add_to_playlist_title)

    override fun getActionBarId(): Int? = R.id.booklibraryui_navigation_add_to_playlist

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val fragmentView = inflater.inflate(R.layout.booklibraryui_fragment_add_to_playlist, container, false)

        listAdapter = AddToPlaylistAdapter(inflater, this)

        // The cast requires that view id in the layout to be a RecyclerView, otherwise inflation
        // of this fragment throws here.
        listView = (fragmentView.findViewById(R.id.booklibraryui_add_to_playlist_recycler_view) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(this.context)
            adapter = listAdapter
        }

        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the store provider has no value, no update subscription is made and only the single
        // refresh below runs.
        playlistStore.get()?.value?.apply {
            val disposeBagUpdate = didUpdate?.subscribeBy(onNext = {
                updateView()
            })

            if (disposeBagUpdate != null) {
                disposeBag.add(disposeBagUpdate)
            }
        }

        // This is the first render; without it the list stays empty until the store emits.
        updateView()
    }

    override fun onDestroyView() {
        // Clearing keeps the bag reusable if the view is created again, and nulling viewModel
        // makes the next refresh push a model to the new adapter.
        disposeBag.clear()
        viewModel = null
        listView = null
        listAdapter = null
        super.onDestroyView()
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        updateView()
    }

    /**
     * Returns null while the fragment has no context or either provider has no value, which makes
     * updateView skip the refresh. The sort uses lower-cased names under Locale.ROOT, so "apple"
     * comes before "Banana".
     */
    private fun viewModel(): AddToPlaylistViewModel? {
        val context = this.context ?: return null
        val coverInfoProvider = this.coverInfoProvider.get() ?: return null
        val playlistStore = playlistStore.get()?.value ?: return null

        return AddToPlaylistViewModel.create(
            context,
            playlistStore.allPlaylists().sortedBy { it.name.lowercase(Locale.ROOT) },
            coverInfoProvider,
            state
        )
    }

    private fun updateView() {
        // This runs before the null check, so a user without a token is sent back even when no
        // view model can be built.
        closeViewIfNotLoggedIn()

        val newViewModel = viewModel() ?: return

        // Skipping equal models avoids dismissing and recreating the spinner, and rebinding the
        // whole list, when the store emits without a real change.
        if (newViewModel != viewModel) {
            Log.debug { "View model changed, updating view" }

            // Other states leave the spinner as it is.
            when (newViewModel.state) {
                AddToPlaylistViewModel.State.NONE -> setSpinnerVisible(false)
                AddToPlaylistViewModel.State.WAITING -> setSpinnerVisible(true)
                else -> {}
            }

            viewModel = newViewModel

            listAdapter?.viewModel = newViewModel
            listAdapter?.notifyDataSetChanged()
        }
    }

    private fun setSpinnerVisible(isVisible: Boolean) {
        // Any current spinner is dismissed first, so two calls with true replace the spinner
        // rather than stacking two of them.
        modalSpinner?.dismiss()
        modalSpinner = null

        if (isVisible) {
            val context = context ?: return
            val modalSpinner = ModalSpinner(context)
            this.modalSpinner = modalSpinner
            modalSpinner.show()
        }
    }

    private fun closeViewIfNotLoggedIn() {
        if (!Provider.tokenProvider.hasToken) {
            tryCatch {
                // A null fragment manager makes this a no-op.
                CompatUtils.getCompatFragmentManager(this)?.popBackStack()
            }
        }
    }

    override fun onDidClickItem(item: AddToPlaylistViewModel.Item) {
        // Without a track in the arguments, taps do nothing.
        val trackGuid = trackGuid ?: return

        if (item is AddToPlaylistViewModel.Item.NewPlaylist) {
            val playlistFragment = PlaylistFragment.create(trackGuid)
            BookLibraryController.openFragmentInCurrentTab(playlistFragment)
        } else if (item is AddToPlaylistViewModel.Item.ExistingPlaylist) {
            val playlistStore = playlistStore.get()?.value ?: return
            val playlist = playlistStore.playlist(item.guid) ?: return
            val context = context ?: return

            // The state is set before the edit starts, so this refresh shows the spinner.
            state = AddToPlaylistViewModel.State.WAITING
            updateView()

            // The new track list is the old one with the track appended, for example [a, b]
            // becomes [a, b, t].
            val playlistEdit = PlaylistEdit.edit(
                playlist.tracks + trackGuid,
                playlist.name,
                playlist.revision,
                playlist.description,
                playlist.coverImageUrl
            )

            // doFinally restores NONE and refreshes after success, error or disposal, so the
            // spinner is always removed.
            val disposeBagEditPlaylist = playlistStore.editPlaylist(playlist.guid, playlistEdit).doFinally {
                state = AddToPlaylistViewModel.State.NONE
                updateView()
            }.subscribeBy(
                onError = {
                    Toast.makeText(context, R.string.booklibraryui_playlist_edit_failed, Toast.LENGTH_SHORT).show()
                },
                onSuccess = {
                    Toast.makeText(context, getString(R.string.booklibraryui_playlist_edit_successful, playlist.name), Toast.LENGTH_SHORT).show()
                }
            )

            disposeBag.add(disposeBagEditPlaylist)
        }
    }

    private val albumGuid: Guid?
        get() = arguments?.getParcelable(KEY_ALBUM_GUID)

    private val trackGuid: Guid?
        get() = arguments?.getParcelable(KEY_TRACK_GUID)

    companion object {
        // Both guids go into the arguments bundle so they survive recreation of the fragment; the
        // private properties read them back.
        fun create(albumGuid: Guid, trackGuid: Guid): AddToPlaylistFragment {
            val fragment = AddToPlaylistFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_ALBUM_GUID, albumGuid)
            bundle.putParcelable(KEY_TRACK_GUID, trackGuid)
            fragment.arguments = bundle
            return fragment
        }

        const val KEY_ALBUM_GUID = "albumguid"
        const val KEY_TRACK_GUID = "trackguid"
    }
}
