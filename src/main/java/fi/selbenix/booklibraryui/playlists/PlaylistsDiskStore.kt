/*
 * Persists playlists as one JSON file per playlist Guid in a single directory. Each operation does
 * its work on the background scheduler and delivers its result on the main scheduler. Dates are
 * written by the reading list date serializer through a copy of the injected Gson. Per-file
 * failures are handled differently by each call: reading skips the file, a single save emits an
 * error, and a bulk save only logs a warning.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.Gson
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncDateSerializer
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.tryCatch
import io.reactivex.Scheduler
import io.reactivex.Single
import java.io.File
import java.util.Date

class PlaylistsDiskStore(
    private val playlistsDirectory: File,
    gson: Gson,
    private val mainScheduler: Scheduler,
    private val backgroundScheduler: Scheduler,
) {

    private val gson: Gson

    init {
        val gsonBuilder = gson.newBuilder()
        // The adapter is registered on a new builder made from the given Gson, so the caller's
        // instance keeps its own settings.
        gsonBuilder.registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
        this.gson = gsonBuilder.create()
    }

    fun read(): Single<Map<Guid, PlaylistResponse>> {
        return Single.just(playlistsDirectory)
            .observeOn(backgroundScheduler)
            .map { directory ->
                val playlistFiles = directory.listFiles() ?: emptyArray()
                val playlists = ArrayList<PlaylistResponse>()
                for (file in playlistFiles) {
                    // Files that fail to load or parse are skipped; if two files hold the same
                    // guid, the one listed later replaces the earlier one in the map.
                    val playlist = tryCatch {
                        gson.fromJson(Helpers.loadStringFromDisk(file), PlaylistResponse::class.java)
                    }
                    if (playlist != null) {
                        playlists.add(playlist)
                    }
                }
                playlists.associateBy { it.guid }
            }
            .observeOn(mainScheduler)
    }

    fun save(playlist: PlaylistResponse): Single<PlaylistResponse> {
        return Single.just(playlist)
            .observeOn(backgroundScheduler)
            .map { response ->
                if (savePlaylist(response)) {
                    response
                } else {
                    // Throwing inside map makes the Single emit this exception as its error.
                    throw Exception("could not save playlist")
                }
            }
            .observeOn(mainScheduler)
    }

    fun save(playlists: PlaylistsResponse): Single<Map<Guid, PlaylistResponse>> {
        return Single.just(playlists)
            .observeOn(backgroundScheduler)
            .map { response ->
                var success = true
                // Saving stops at the first failed file, so later playlists stay unsaved, yet the
                // returned map still holds every playlist in the response.
                for (playlist in response.playlists) {
                    if (!savePlaylist(playlist)) {
                        success = false
                        break
                    }
                }
                if (success) {
                    Log.debug { "Playlists saved successfully" }
                } else {
                    Log.warn { "Errors saving playlists" }
                }
                response.playlists.associateBy { it.guid }
            }
            .observeOn(mainScheduler)
    }

    fun delete(playlistId: Guid): Single<Boolean> {
        return Single.just(playlistId)
            .observeOn(backgroundScheduler)
            .map { playlistFile(playlistId).delete() }
            .observeOn(mainScheduler)
    }

    fun clear(): Single<Boolean> {
        return Single.just(playlistsDirectory)
            .observeOn(backgroundScheduler)
            .map { directory -> Helpers.deleteDirectory(directory) }
            .observeOn(mainScheduler)
    }

    /** Assumes being called on the backgroundScheduler */
    private fun savePlaylist(playlist: PlaylistResponse): Boolean {
        // The directory is created on demand, so saving still works after clear has removed it.
        if (!playlistsDirectory.exists() && !playlistsDirectory.mkdirs()) {
            Log.error { "Could not create playlists dir" }
            return false
        }

        return Helpers.saveStringToDisk(playlistFile(playlist.guid), gson.toJson(playlist))
    }

    private fun playlistFile(playlistId: Guid) = File(playlistsDirectory, "$playlistId.json")
}
