/*
 * Turns each position-sync command into a new immutable state plus a list of effects for the store
 * to run. The user and device keys come first: a user key triggers a read of the stored device
 * keys, and then either a device registration or a server read. Audio and EPUB position changes
 * are merged into the local positions. Only the first change while no upload is pending schedules
 * a delayed upload. UploadPositions snapshots the pending positions and sends them;
 * ClearUploadList drops the uploaded ones and stamps the time. Network and device-key save effects
 * go through receiveOn with a scheduler built from the given executor.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor

/**
 * The clock is injectable and returns milliseconds. It sets previousUpload and is passed to the
 * upload scheduler.
 */
class PositionSyncReducerContext(
    val clock: () -> Long = { System.currentTimeMillis() },
    val delay: PositionSyncDelay,
    val localStore: PositionSyncLocalStore,
    mainExecutor: Executor,
    val networking: PositionSyncNetworking
) {
    // Built once, so every effect with receiveOn shares the same executor-backed scheduler.
    private val mainScheduler: Scheduler = Schedulers.from(mainExecutor)

    // Guard cases return the state unchanged (or with hasScheduledUpload cleared) and an empty
    // effect list rather than throwing.
    fun reduce(
        state: PositionSyncState,
        command: PositionSyncCommand
    ): Pair<PositionSyncState, List<Effect<PositionSyncCommand>>> {
        when (command) {
            RegisterUser -> {
                return Pair(
                    state,
                    listOf(
                        networking.registerUser()
                            .receiveOn(mainScheduler)
                    )
                )
            }

            is UpdateUser -> {
                return Pair(
                    state.copy(userKey = command.userKey),
                    listOf(
                        localStore.readStoredKeys()
                    )
                )
            }

            is UpdateWithStoredKeys -> {
                val newState = state.copy(deviceKeys = command.deviceKeys)
                // There are three outcomes. With no user key, nothing happens. With no device key
                // stored for that user, a device is registered. Otherwise the server is read with
                // the cached etag, which is null when no server state has been received yet.
                return Pair(
                    newState,
                    if (newState.userKey == null) {
                        // no user key, no-op
                        listOf()
                    } else if (command.deviceKeys[newState.userKey] == null) {
                        // no existing deviceKey, trying to register a new one
                        listOf(
                            networking.registerDevice(newState.userKey)
                                .receiveOn(mainScheduler)
                        )
                    } else {
                        listOf(
                            networking.readFromServer(
                                userKey = newState.userKey, etag = newState.serverState?.etag
                            )
                                .receiveOn(mainScheduler)
                        )
                    }
                )
            }

            is UpdateDevice -> {
                // The user key can be gone when the device key arrives, for example after
                // ClearUserState reset the state. The key is then logged and dropped, not saved.
                val userKey = state.userKey
                if (userKey == null) {
                    Log.debug("Device key ${command.deviceKey} received but looks like we no longer have an user key")
                    return Pair(state, listOf())
                }
                // A copied map is edited, so the previous state's map is never mutated.
                val newKeys = state.deviceKeys.toMutableMap()
                newKeys[userKey] = command.deviceKey
                val newState = state.copy(deviceKeys = newKeys)
                // The new key is persisted locally and the server read starts at once, using the
                // etag from current server state.
                return Pair(
                    newState,
                    listOf(
                        localStore.saveDeviceKey(userKey, command.deviceKey)
                            .receiveOn(mainScheduler),

                        networking.readFromServer(
                            userKey = userKey, etag = newState.serverState?.etag
                        )
                            .receiveOn(mainScheduler)
                    )
                )
            }

            ReadFromServer -> {
                val userKey = state.userKey
                if (userKey == null) {
                    Log.debug("Can't read network without userKey")
                    return Pair(state, listOf())
                }

                return Pair(
                    state,
                    listOf(
                        networking.readFromServer(
                            userKey = userKey, etag = state.serverState?.etag
                        )
                            .receiveOn(mainScheduler)
                    )
                )
            }

            is UpdateWithServerState -> {
                return Pair(state.copy(serverState = command.serverState), listOf())
            }

            is UpdateWithAudioPosition -> {
                // An existing entry keeps its EPUB part and only the audio part is replaced. A
                // content id seen for the first time gets an entry with a null EPUB part.
                val updatedPosition = state.localPositions[command.contentId]?.copy(
                    audio = command.audioPosition
                ) ?: Position(
                    null,
                    command.audioPosition
                )
                val newMap = state.localPositions.toMutableMap()
                newMap[command.contentId] = updatedPosition
                val newState = state.copy(
                    localPositions = newMap, hasScheduledUpload = true
                )
                // Scheduling is decided from the old state's flag. For example, three audio
                // updates in a row produce one scheduleUploadPositions call, and the later two
                // only update the map.
                return Pair(
                    newState,
                    if (state.hasScheduledUpload)
                        listOf()
                    else
                        listOf(delay.scheduleUploadPositions(newState.previousUpload, clock))
                )
            }

            is UpdateWithEpubPosition -> {
                // This mirrors the audio case: the audio part is kept and a new entry gets a null
                // audio part.
                val updatedPosition = state.localPositions[command.contentId]?.copy(
                    epub = command.epubPosition
                ) ?: Position(
                    command.epubPosition,
                    null
                )
                val newMap = state.localPositions.toMutableMap()
                newMap[command.contentId] = updatedPosition
                val newState = state.copy(
                    localPositions = newMap, hasScheduledUpload = true
                )
                return Pair(
                    newState,
                    if (state.hasScheduledUpload)
                        listOf()
                    else
                        listOf(delay.scheduleUploadPositions(newState.previousUpload, clock))
                )
            }

            UploadPositions -> {
                // Each early exit clears hasScheduledUpload, so the next position change can
                // schedule a new upload.
                if (state.userKey == null) {
                    Log.debug("Not uploading without an user key")
                    return Pair(state.copy(hasScheduledUpload = false), listOf())
                }

                if (state.currentDeviceKey == null) {
                    Log.debug("Not uploading without a device key")
                    return Pair(state.copy(hasScheduledUpload = false), listOf())
                }

                val allPositionsForUpload = state.getAllPositionsForUpload()
                // With nothing to upload, the command turns into a server read instead.
                if (allPositionsForUpload.isEmpty()) {
                    return Pair(state.copy(hasScheduledUpload = false), listOf(Effect.action(ReadFromServer)))
                }

                // hasScheduledUpload stays true while the upload is in flight, so new position
                // changes don't schedule a second upload. Only ClearUploadList or ReportError
                // clears the flag again.
                val newState = state.copy(
                    localPositionsWaitingForUpload = allPositionsForUpload,
                    hasScheduledUpload = true
                )

                // Any pending delayed upload is cancelled before the snapshot is sent, so the same
                // batch isn't triggered twice.
                return Pair(
                    newState,
                    listOf(
                        delay.deschedule(),

                        networking.uploadPositions(newState.localPositionsWaitingForUpload)
                            .receiveOn(mainScheduler)
                    )
                )
            }

            ClearUploadList -> {
                // Only uploaded positions are removed, so changes made during the upload stay
                // local. previousUpload feeds the next scheduleUploadPositions call.
                val newState = state.copy(
                    localPositions = state.getLocalPositionsWithUploadedRemoved(),
                    localPositionsWaitingForUpload = listOf(),
                    hasScheduledUpload = false,
                    previousUpload = clock()
                )
                return Pair(newState, listOf())
            }

            ClearUserState -> {
                // State goes back to the defaults, dropping keys and positions, and any pending
                // delayed upload is cancelled.
                return Pair(
                    PositionSyncState(),
                    listOf(
                        delay.deschedule()
                    )
                )
            }

            is ReportError -> {
                Log.warn(command.error)
                // An error ends any upload in flight (a failed one sends no ClearUploadList), so the
                // next position change schedules another.
                return Pair(state.copy(hasScheduledUpload = false), listOf())
            }
        }
    }
}
