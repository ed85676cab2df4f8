package fi.selbenix.booklibraryui.audiobooks

import androidx.annotation.WorkerThread
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor
import org.json.JSONException
import org.json.JSONObject

/**
 * Persists last played position for `guid`s to disk.
 */
class PlayingPositionPersister(
    private val file: File,
    private val mainThreadExecutor: Executor,
    private val fileSystemExecutor: Executor
) {

    /**
     * Set only by loadPositions. That must run before any other call's executor task reads or
     * writes this field.
     */
    private lateinit var positions: JSONObject

    @WorkerThread
    fun loadPositions() {
        Assertions.assertNotMainThread()
        // If loading yields null, an empty object is used and written to disk immediately, so
        // later reads and writes start from a valid file.
        positions = Helpers.loadJsonObject(file) ?: JSONObject().also { emptyObject ->
            Helpers.saveStringToDisk(file, emptyObject.toString())
        }
    }

    /**
     * Reads the stored [Position] for provided `guidString` in [fileSystemExecutor] thread
     * and forwards result to [completion] lambda in [mainThreadExecutor].
     *
     * @param guidString string representation of guid to search for
     * @param completion forwarded to UI thread with stored [Position] for `guidString`, null if not found
     */
    fun readStoredPosition(guidString: String, completion: (Position?) -> Unit) {
        Log.verbose { "Reading position for guid: $guidString" }
        fileSystemExecutor.execute {
            val position = this@PlayingPositionPersister.position(guidString)
            mainThreadExecutor.execute {
                completion(position)
            }
        }
    }

    /**
     * Reads the stored [Position]s for provided `guids` in [fileSystemExecutor] thread
     * and forwards result to [completion] lambda in [mainThreadExecutor].
     *
     * @param guids to search for
     * @param completion forwarded to UI thread with stored [Position]s for `guids`
     */
    fun readStoredPositions(guids: List<Guid>, completion: (Map<Guid, Position>) -> Unit) {
        Log.verbose { "Reading positions for multiple guids, count: ${guids.size}" }
        fileSystemExecutor.execute {
            val map = mutableMapOf<Guid, Position>()
            guids.forEach {
                // Guids with no stored or no parseable position are left out, so the map can be
                // smaller than guids. An empty list gives an empty map.
                this.position(it.toString())?.let { position -> map[it] = position }
            }
            mainThreadExecutor.execute {
                completion(map)
            }
        }
    }

    fun storePosition(guid: Guid, fileIndex: Int, positionInFile: Long, progress: Double) {
        Log.verbose {
            "Saving "
                .plus("file index $fileIndex ")
                .plus("position in file $positionInFile ")
                .plus("(progress: ${String.format("%.2f", progress)}) ")
                .plus("guid: $guid")
        }
        fileSystemExecutor.execute {
            try {
                val positionJson = jsonFromPosition(fileIndex, positionInFile, progress)
                // org.json rejects NaN or infinite doubles, so a progress of Double.NaN makes
                // jsonFromPosition return null and nothing is saved.
                if (positionJson != null) {
                    positions.put(guid.toString(), positionJson)
                } else {
                    return@execute
                }
                // The whole positions object is rewritten on every store, not just the changed
                // entry.
                Helpers.saveStringToDisk(file, positions.toString())
            } catch (ex: Exception) {
                Log.error(ex)
            }
        }
    }

    /**
     * Remove the stored [Position] for provided `guid`.
     *
     * @param guid to search for
     */
    fun removePosition(guid: Guid) {
        Log.verbose { "Removing position for guid: $guid" }
        fileSystemExecutor.execute {
            try {
                positions.remove(guid.toString())
                Helpers.saveStringToDisk(file, positions.toString())
            } catch (ex: Exception) {
                Log.warn(ex)
            }
        }
    }

    @WorkerThread
    private fun position(guidString: String): Position? {
        Assertions.assertNotMainThread()
        return try {
            positions.optJSONObject(guidString)
                ?.let { positionFromJson(it) }
        } catch (ex: Exception) {
            Log.error(ex)
            null
        }
    }

    companion object {

        private fun positionFromJson(positionJson: JSONObject?) =
            if (positionJson == null) {
                null
            } else {
                try {
                    // fileIndex and positionInFile are required, and a missing one yields null. A
                    // missing progress reads as 0.0.
                    Position(
                        positionJson.getInt("fileIndex"),
                        positionJson.getLong("positionInFile"),
                        positionJson.optDouble("progress", 0.0)
                    )
                } catch (ex: JSONException) {
                    Log.error(ex)
                    null
                }
            }

        private fun jsonFromPosition(fileIndex: Int, positionInFile: Long, progress: Double): JSONObject? {
            return try {
                JSONObject().apply {
                    put("fileIndex", fileIndex)
                    put("positionInFile", positionInFile)
                    put("progress", progress)
                }
            } catch (ex: JSONException) {
                Log.error(ex)
                null
            }
        }
    }
}
