/*
 * Keeps a map from user key to device key in a JSON file and reads the file only on the first
 * load. Both public effects go through load(), which moves loadState from Initial to LoadStarted,
 * sharing one cached disk read, and then to Updated, holding the in-memory data after a save. Disk
 * reads run on the background executor and deliver their result on the main executor. Each save
 * writes the whole map back to the file on the background executor.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.reducerstore.Effect
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Executor

private val emptyData = StoredData(deviceKeys = emptyMap())

class PositionSyncLocalStore(
    private val backgroundExecutor: Executor,
    private val file: File,
    private val gson: Gson,
    private val mainExecutor: Executor
) {
    // Never returns to Initial, so the file is parsed at most once per instance.
    private var loadState: LoadState = Initial

    fun readStoredKeys(): Effect<PositionSyncCommand> =
        Effect { send ->
            load().subscribe { storedData ->
                val deviceKeys = storedData?.deviceKeys ?: emptyMap()
                send(UpdateWithStoredKeys(deviceKeys))
            }
        }

    fun saveDeviceKey(userKey: String, deviceKey: String): Effect<PositionSyncCommand> =
        Effect { _ ->
            val future = load()
            future.subscribe { storedData ->
                val storedKeys = storedData?.deviceKeys?.toMutableMap() ?: mutableMapOf()
                storedKeys[userKey] = deviceKey

                val data = StoredData(deviceKeys = storedKeys)
                // Set before the write starts, so later loads return this data rather than the
                // older cached disk result.
                loadState = Updated(data)
                saveToDisk(data)
            }
        }

    private fun load(): Single<StoredData> {
        // Concurrent callers during the first read all get the same cached Single.
        return when (val currentState = loadState) {
            Initial -> {
                val future = loadFromDisk()
                loadState = LoadStarted(future)
                future
            }
            is LoadStarted -> currentState.future
            is Updated -> Single.just(currentState.storedData)
        }
    }

    private fun loadFromDisk(): Single<StoredData> {
        return Single.fromCallable<StoredData> {
            val json = Helpers.loadStringFromDisk(file)
            val storedData = try {
                gson.fromJson(
                    json,
                    StoredData::class.java
                )
            } catch (exception: Exception) {
                null
            }

            // Unparseable JSON, or a null result from Gson, falls back to an empty map.
            storedData ?: emptyData
        }
            .cache() // Allow other users to subscribe without re-invoking
            .subscribeOn(Schedulers.from(backgroundExecutor))
            .observeOn(Schedulers.from(mainExecutor))
    }

    private fun saveToDisk(data: StoredData) {
        // Write on the background executor
        backgroundExecutor.execute {
            Helpers.saveStringToDisk(file, gson.toJson(data))
        }
    }
}
