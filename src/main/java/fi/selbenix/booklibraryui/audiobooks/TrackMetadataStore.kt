/*
 * Persists Track and Album objects as Gson JSON in two directories, one file per guid. Loads list
 * a directory and parse each .json file at once. Saves and deletes are queued on the given
 * executor, so a load right after a save may not see it yet.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.Executor

/**
 * Keeps each Track and Album as one JSON file, named after its guid. Loading reads on the calling
 * thread; writes and deletes run in order on the file system executor.
 */
internal class TrackMetadataStore(
    private val trackMetadataFileDir: File,
    private val collectionMetadataFileDir: File,
    private val fileSystemExecutor: Executor,
) {
    private val gson = GsonProvider.defaultGson

    fun loadTracks(): List<Track> = load(trackMetadataFileDir, Track::class.java)

    fun loadAlbums(): List<Album> = load(collectionMetadataFileDir, Album::class.java)

    fun saveTrack(track: Track) = save(trackMetadataFileDir, track.guid, gson.toJson(track))

    fun saveAlbum(album: Album) = save(collectionMetadataFileDir, album.guid, gson.toJson(album))

    fun deleteTrack(guid: Guid) = delete(trackMetadataFileDir, guid)

    fun deleteAlbum(guid: Guid) = delete(collectionMetadataFileDir, guid)

    /**
     * If listFiles returns null, the result is an empty list. A file that fails to parse is logged
     * and skipped so the others still load. Leftover ".tmp" files fail the .json filter.
     */
    private fun <T> load(directory: File, type: Class<T>): List<T> =
        directory.listFiles()?.filter { it.isFile && it.name.endsWith(".json") }?.mapNotNull {
            try {
                gson.fromJson(it.readText(), type)
            } catch (e: Exception) {
                Log.error("Could not read ${it.name}", e)
                null
            }
        } ?: emptyList()

    private fun file(directory: File, guid: Guid) =
        File(directory, URLEncoder.encode(guid.toString(), "UTF-8") + ".json")

    private fun save(directory: File, guid: Guid, json: String) {
        fileSystemExecutor.execute {
            try {
                // Creates the directory on the first save.
                directory.mkdirs()
                val file = file(directory, guid)
                // The JSON is written to a sibling temp file and then renamed over the target, so
                // an interrupted write does not leave a partial .json file.
                val temp = File(directory, file.name + ".tmp")
                temp.writeText(json)
                // renameTo reports failure by returning false rather than throwing, so that case
                // is logged on its own.
                if (!temp.renameTo(file)) {
                    Log.error { "Could not write ${file.name}" }
                }
            } catch (e: Exception) {
                Log.error("Could not write metadata of $guid", e)
            }
        }
    }

    private fun delete(directory: File, guid: Guid) {
        fileSystemExecutor.execute {
            // The result of delete is ignored; a missing file just stays missing.
            file(directory, guid).delete()
        }
    }
}
