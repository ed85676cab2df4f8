/*
 * RecyclerView adapter that lists playlist choices from an AddToPlaylistViewModel. A new-playlist
 * row shows a fixed drawable, and existing playlists load their cover at a size scaled from a
 * dimension resource. Item count, ids and binding all read the externally assigned viewModel. Taps
 * reach the Listener only while the view model state is NONE.
 */
package fi.selbenix.booklibraryui.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.viewmodel.AddToPlaylistViewModel

class AddToPlaylistAdapter(
    private val inflater: LayoutInflater,
    private val listener: Listener
) : RecyclerView.Adapter<AddToPlaylistViewHolder>() {
    /**
     * While null, the adapter reports zero items and binds nothing. Assigning it does not notify
     * the adapter by itself.
     */
    var viewModel: AddToPlaylistViewModel? = null

    private val coverSize: Int = inflater.context.resources.getDimensionPixelSize(
        R.dimen.booklibraryui_detail_music_cover_size
    )

    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddToPlaylistViewHolder {
        return AddToPlaylistViewHolder(
            inflater.inflate(
                R.layout.booklibraryui_add_to_playlist_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: AddToPlaylistViewHolder, position: Int) {
        val viewModel = viewModel ?: return
        // A position beyond the current items leaves the recycled holder's previous contents
        // untouched instead of throwing.
        val item = viewModel.items.getOrNull(position) ?: return

        if (item is AddToPlaylistViewModel.Item.NewPlaylist) {
            holder.view.findViewById<ImageView>(R.id.booklibraryui_add_to_playlist_item_cover)
                .setImageResource(R.drawable.booklibraryui_new_playlist_cover)
        } else if (item is AddToPlaylistViewModel.Item.ExistingPlaylist) {
            // Width and height come from CoverImageLoading using coverSize and the playlist's
            // reported cover width and height.
            val imageSize = CoverImageLoading.coverDimensions(
                coverSize,
                item.coverInfo.width,
                item.coverInfo.height
            )

            CoverImageLoading.loadCover(
                item.coverInfo.url,
                holder.view.findViewById(R.id.booklibraryui_add_to_playlist_item_cover),
                imageSize.width,
                imageSize.height
            )
        }

        // Setting null while WAITING clears any click listener a recycled holder kept from an
        // earlier bind, so taps are ignored until the state is NONE again.
        holder.view.setOnClickListener(
            when (viewModel.state) {
                AddToPlaylistViewModel.State.NONE -> {
                    { listener.onDidClickItem(item) }
                }

                AddToPlaylistViewModel.State.WAITING -> null
            }
        )
        holder.view.findViewById<TextView>(R.id.booklibraryui_add_to_playlist_item_title).text = item.title
    }

    override fun getItemId(position: Int): Long {
        // The new-playlist row always gets id 1 and each existing playlist gets its guid's hash,
        // so ids stay stable when the list changes. Positions without an item yield -1.
        return when (val item = viewModel?.items?.getOrNull(position)) {
            is AddToPlaylistViewModel.Item.NewPlaylist -> 1L
            is AddToPlaylistViewModel.Item.ExistingPlaylist -> item.guid.hashCode().toLong()
            else -> -1L
        }
    }

    override fun getItemCount(): Int {
        return viewModel?.items?.size ?: 0
    }

    interface Listener {
        fun onDidClickItem(item: AddToPlaylistViewModel.Item)
    }
}
