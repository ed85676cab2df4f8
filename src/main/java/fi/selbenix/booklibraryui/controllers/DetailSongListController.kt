/*
 * Builds the song rows in a book's detail view and marks the row that is playing. populateSongs
 * clears and hides the container, then stops unless dimensions, resources and an inflater are
 * given and the book has a non-empty audioItems list. Otherwise it inflates one row per item,
 * wires clicks to the two subjects, stores the rows and the book guid, and refreshes the play
 * indicators. Player state changes call updateItemViews again, so the play and playing icons
 * follow the player.
 */
package fi.selbenix.booklibraryui.controllers

import android.annotation.SuppressLint
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class DetailSongListController : PlayerEventListener {

    /**
     * PublishSubject does not replay, so only subscribers present at click time receive the guid.
     */
    private val didClickCoverSubject = PublishSubject.create<Guid>()
    private val didClickItemSubject = PublishSubject.create<Guid>()
    val didClickCover: Observable<Guid> = didClickCoverSubject
    val didClickItem: Observable<Guid> = didClickItemSubject

    /**
     * Set only when rows are built; compared with the player's guid to decide whether any row may
     * show as current.
     */
    private var guid: Guid? = null

    private var itemViews: List<View> = emptyList()

    fun populateSongs(
        view: View,
        book: BookMetadata,
        coverDimensions: IntSize?,
        resources: Resources?,
        layoutInflater: LayoutInflater?,
        audiobookPlayer: AudiobookPlayer?
    ) {
        // Clearing first means repopulating does not duplicate rows, and every early return leaves
        // the section hidden and empty.
        view.findViewById<LinearLayout>(R.id.bookDetailsSongsContainer).removeAllViews()
        view.findViewById<LinearLayout>(R.id.bookDetailsSongsContainer).visibility = View.GONE

        // audiobookPlayer may be null; then every row shows the play icon.
        if (coverDimensions == null || resources == null || layoutInflater == null) {
            return
        }
        val songs = book.audioItems ?: return
        if (songs.isEmpty()) {
            return
        }

        view.findViewById<LinearLayout>(R.id.bookDetailsSongsContainer).visibility = View.VISIBLE

        this.guid = book.guid
        // The same size is used for width and height, giving a square cover target.
        val coverSize = resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_music_cover_size)
        val views = songs.mapIndexed { index, imageAudioItem ->
            @SuppressLint("InflateParams")
            val view = layoutInflater.inflate(R.layout.booklibraryui_detail_music_item, null).apply {
                val divider = findViewById<LinearLayout>(R.id.booklibraryui_detail_music_item_top_divider)
                // Only the first row shows the top divider.
                if (index == 0) {
                    divider.visibility = View.VISIBLE
                } else {
                    divider.visibility = View.GONE
                }

                val imageView = findViewById<ImageView>(R.id.booklibraryui_detail_music_item_cover)
                CoverImageLoading.loadCover(
                    book.coverUrl,
                    imageView,
                    coverDimensions.width,
                    coverDimensions.height,
                    coverSize,
                    coverSize
                )

                // Rows are numbered from 1, so index 0 is shown as song 1.
                findViewById<TextView>(R.id.booklibraryui_detail_music_item_title).text = resources.getString(
                    R.string.booklibraryui_detail_song_item_title,
                    index + 1,
                    imageAudioItem.title
                )

                findViewById<TextView>(R.id.booklibraryui_detail_music_item_artist).text = imageAudioItem.artist

                val guid = imageAudioItem.guid
                // Items without a guid get no click listeners at all.
                if (guid != null) {
                    setOnClickListener {
                        didClickItemSubject.onNext(guid)
                    }

                    // The cover container has its own listener, so a tap on the cover is handled
                    // there and emits on didClickCover rather than didClickItem.
                    findViewById<FrameLayout>(R.id.booklibraryui_detail_music_item_cover_container).setOnClickListener {
                        didClickCoverSubject.onNext(guid)
                    }
                }
            }
            view
        }

        views.forEach { itemView ->
            view.findViewById<LinearLayout>(R.id.bookDetailsSongsContainer).addView(itemView)

        }
        itemViews = views
        updateItemViews(audiobookPlayer)
    }

    private fun updateItemViews(audiobookPlayer: AudiobookPlayer?) {
        if (itemViews.isEmpty()) {
            return
        }
        // -1 matches no row index, so without a player every row falls to the play icon.
        val currentIndex = audiobookPlayer?.currentTocEntryIndex ?: -1
        itemViews.forEachIndexed { index, view ->
            if (index == currentIndex && audiobookPlayer?.guid == guid) {
                // A row counts as current only when its position equals the player's
                // currentTocEntryIndex and the player's guid equals this book's. For example, if
                // the player is on entry 2 of this book and playing, the third row shows the
                // playing icon and all the others show play.
                if (audiobookPlayer?.isPlaying == true) {
                    view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_play).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_playing).visibility =
                        View.VISIBLE
                } else {
                    view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_play).visibility =
                        View.VISIBLE
                    view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_playing).visibility = View.GONE
                }
            } else {
                view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_play).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.booklibraryui_detail_music_item_playing).visibility = View.GONE
            }
        }
    }

    /**
     * Runs for every state, not just PLAYING, so pausing or stopping switches the icon back to
     * play.
     */
    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        updateItemViews(audiobookPlayer)
    }
}
