/*
 * Declares the position sync reducer's commands as a sealed hierarchy, so a when over them can
 * cover every case. Objects carry no data; data classes carry the value their step needs.
 */
package fi.selbenix.booklibraryui.position

import java.util.UUID

/**
 * The commands the position sync reducer handles.
 */
sealed class PositionSyncCommand

object RegisterUser : PositionSyncCommand()

object ReadFromServer : PositionSyncCommand()

object UploadPositions : PositionSyncCommand()

object ClearUploadList : PositionSyncCommand()

object ClearUserState : PositionSyncCommand()

data class UpdateUser(val userKey: String) : PositionSyncCommand()

/**
 * deviceKeys maps each user key to its device key, as StoredData keeps them.
 */
data class UpdateWithStoredKeys(val deviceKeys: Map<String, String>) : PositionSyncCommand()

data class UpdateDevice(val deviceKey: String) : PositionSyncCommand()

data class UpdateWithServerState(val serverState: ServerState) : PositionSyncCommand()

data class UpdateWithAudioPosition(val contentId: UUID, val audioPosition: AudioPosition) : PositionSyncCommand()

data class UpdateWithEpubPosition(val contentId: UUID, val epubPosition: EpubPosition) : PositionSyncCommand()

/**
 * Wraps a failure so that errors travel through the same command stream.
 */
data class ReportError(val error: Throwable) : PositionSyncCommand()
