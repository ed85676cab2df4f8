/*
 * Keeps the in-memory set of audiobooks, keyed by Guid, and the single active player for one of
 * them. startLoadingAudiobooksFromDisk must run first. It reads albums, tracks and stored playing
 * positions on the file-system executor, then fills the map on the main-thread executor and
 * completes audiobookLoadingCompleted. createAudiobook refuses to work until that has happened.
 * Deleting a book tears down its player, its loading, its stored position and its album, and
 * player state changes reach registered listeners through one shared forwarder.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor

class AudiobookLibrary(
    private val audiobooksDirectory: File,
    private val audiobookFactory: AudiobookFactory,
    private val fileSystemExecutor: Executor,
    private val mainThreadExecutor: Executor,
    private val context: Context,
    internal val trackStore: TrackStore,
) {
    /**
     * Set only on the main-thread executor once the disk load has finished, and it gates
     * createAudiobook.
     */
    private var hasLoadedBooks = false

    /**
     * Makes the disk load start at most once per instance, even while the first load is still
     * running.
     */
    private var hasStartedLoadingBooks = false

    private val books: MutableMap<Guid, Audiobook> = mutableMapOf()

    private val playingPositionsFile: File = FileProvider.playingPositionsFile(this.audiobooksDirectory)
    internal val playingPositionPersister: PlayingPositionPersister = PlayingPositionPersister(
        file = this.playingPositionsFile,
        mainThreadExecutor = this.mainThreadExecutor,
        fileSystemExecutor = this.fileSystemExecutor,
    )

    private val playerAnalyticsEventListeners = PlayerAnalyticsEventMultiListener()
    private val playerAnalyticsEventReceiver =
        PlayerAnalyticsEventReceiver(context, mainThreadExecutor, playerAnalyticsEventListeners)

    private val playerEventListeners: MutableSet<PlayerEventListener> = mutableSetOf()
    /**
     * Every player created by audiobookPlayer() reports to this one object, so listeners
     * registered on the library keep receiving events when the player is replaced.
     */
    private val playerEventListenerForwarder = object : PlayerEventListener {
        override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
            // Iterating a copy lets a listener add or remove listeners during the callback without
            // changing the set being iterated.
            playerEventListeners.toSet().forEach { it.onPlaybackStateChanged(audiobookPlayer, state) }
        }
    }

    /**
     * Holds at most one player, and replacing or closing it invalidates the previous one.
     */
    private var audiobookPlayer: AudiobookPlayer? = null
    var syncedAudioPositionController: SyncedAudioPositionController? = null

    /**
     * A SingleSubject emits once and replays that value to later subscribers, so subscribing after
     * loading still yields the completion.
     */
    private val audiobookLoadingCompletedSubject = SingleSubject.create<Unit>()
    val audiobookLoadingCompleted: Single<Unit> = this.audiobookLoadingCompletedSubject

    val audiobooks: Map<Guid, Audiobook>
        get() = this.books

    fun startLoadingAudiobooksFromDisk() {
        if (this.hasStartedLoadingBooks) {
            return
        }
        this.hasStartedLoadingBooks = true
        this.fileSystemExecutor.execute {
            this.trackStore.load()
            val albums = this.trackStore.allAlbums()
            // Within each album, track guids the store does not know are dropped, and albums for
            // which the factory returns null produce no book. If two books share a guid,
            // associateBy keeps the last one.
            val booksOnDisk = albums.mapNotNull { album ->
                this.audiobookFactory.audiobookFromTracks(
                    trackGuids = album.trackGuids.mapNotNull { this.trackStore.track(it) },
                    album = album,
                )
            }.associateBy { it.guid }
            this.playingPositionPersister.loadPositions()
            // The flag and the map change on the main-thread executor, where the other methods
            // read them. putAll overwrites any existing entry that has the same guid.
            this.mainThreadExecutor.execute {
                this.hasLoadedBooks = true
                if (this.books.isNotEmpty()) {
                    Log.warn { "Books have been loaded previously" }
                }
                this.books.putAll(booksOnDisk)
                this.audiobookLoadingCompletedSubject.onSuccess(Unit)
            }
        }
    }

    /**
     * Returns null with an error log if the disk load has not completed or the guid is already
     * taken, and otherwise registers the new book immediately.
     */
    fun createAudiobook(guid: Guid): Audiobook? {
        if (!this.hasLoadedBooks) {
            Log.error("Cannot create books before books have been loaded from disk")
            return null
        }
        if (audiobook(guid) != null) {
            Log.error("Book with guid '$guid' exists already.")
            return null
        }
        val newAudiobook = this.audiobookFactory.newAudiobook(guid)
        this.books.put(guid, newAudiobook)
        return newAudiobook
    }

    fun audiobook(guid: Guid): Audiobook? {
        return this.books.get(guid)
    }

    /**
     * The active player for this book is invalidated first, then loading stops and the stored
     * position is removed. After that the book is invalidated and dropped from the map, and
     * finally its album is deleted from the TrackStore. A book missing from the map throws when
     * hard assertions are enabled, and otherwise logs an error and changes nothing.
     */
    fun deleteAudiobook(audiobook: Audiobook) {
        if (!this.books.containsKey(audiobook.guid)) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(2)
            return
        }

        // Matching is by guid, not identity, so a player for any book with this guid is closed.
        if (this.audiobookPlayer?.audiobook?.guid == audiobook.guid) {
            this.audiobookPlayer?.invalidate()
            this.audiobookPlayer = null
        }

        if (audiobook.loadingState != null) {
            audiobook.stopLoading(true)
        }


        this.playingPositionPersister.removePosition(audiobook.guid)
        audiobook.invalidate()
        this.books.remove(audiobook.guid)

        // delete the now unused album
        audiobook.album?.let { album ->
            this.trackStore.delete(album.guid)
        }
    }

    /**
     * An unknown guid is ignored without logging, unlike the overload that takes a book.
     */
    fun deleteAudiobook(guid: Guid) {
        this.audiobook(guid)
            ?.let { deleteAudiobook(it) }
    }

    fun playingPositionForAudiobook(guid: Guid, positionCallback: (Position?) -> Unit) {
        this.playingPositionPersister.readStoredPosition(guid.toString(), positionCallback)
    }

    fun playingPositionsForAudiobook(guids: List<Guid>, positionsCallback: (Map<Guid, Position?>) -> Unit) {
        this.playingPositionPersister.readStoredPositions(guids, positionsCallback)
    }

    /**
     * True only when the held player belongs to a book with the same guid and has not been
     * invalidated.
     */
    fun hasAudiobookPlayer(audiobook: Audiobook): Boolean {
        return this.audiobookPlayer?.let {
            it.audiobook.guid == audiobook.guid && !it.invalidated
        } ?: false
    }

    /**
     * Reuses the held player when its book has the same guid and it is still valid, and in that
     * case initialPosition is ignored. Otherwise the old player is invalidated and a new one is
     * created, started at initialPosition, wired to the event forwarder and stored.
     */
    fun audiobookPlayer(
        audiobook: Audiobook,
        initialPosition: Position? = null,
    ): AudiobookPlayer {
        this.audiobookPlayer?.apply {
            if (this.audiobook.guid == audiobook.guid && !this.invalidated) {
                Log.debug { "Book hasn't changed, returning existing player" }
                return this
            }
            Log.debug { "Book has changed, invalidating existing player" }
            invalidate()
        }
        this.audiobookPlayer = null

        Log.debug { "Creating player for book: ${audiobook.guid}" }

        val audiobookPlayer = AudiobookPlayer(
            library = this,
            context = this.context,
            audiobook = audiobook,
            startAt = initialPosition,
        )

        audiobookPlayer.addListener(AudiobookPlayerListener(audiobookPlayer, this.playerEventListenerForwarder))
        this.audiobookPlayer = audiobookPlayer

        return audiobookPlayer
    }

    /**
     * When no player is held, this only clears the field.
     */
    fun closeAudiobookIfOpen() {
        this.audiobookPlayer?.apply {
            invalidate()
        }
        this.audiobookPlayer = null
    }

    fun setAnalyticsExtraAttributes(extraAttributes: Map<String, Any>?) {
        this.playerAnalyticsEventListeners.setAnalyticsExtraAttributes(extraAttributes)
    }

    fun addPlayerAnalyticsEventListener(playerAnalyticsEventListener: PlayerAnalyticsEventListener) {
        this.playerAnalyticsEventListeners.addListener(playerAnalyticsEventListener)
    }

    fun removePlayerAnalyticsEventListener(playerAnalyticsEventListener: PlayerAnalyticsEventListener) {
        this.playerAnalyticsEventListeners.removeListener(playerAnalyticsEventListener)
    }

    fun addPlayerEventListener(playerEventListener: PlayerEventListener) {
        this.playerEventListeners.add(playerEventListener)
    }

    fun removePlayerEventListener(playerEventListener: PlayerEventListener) {
        this.playerEventListeners.remove(playerEventListener)
    }
}
