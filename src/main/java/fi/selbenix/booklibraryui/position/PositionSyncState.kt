/*
 * Keeps an immutable snapshot of position syncing: the server's stored content positions, the user
 * key and device keys, local positions, and the positions queued for upload. The current device
 * key is found by looking up userKey in deviceKeys, and building uploads and every per-device
 * lookup depend on it. An upload combines queued and local positions, with one entry per content
 * id. After an upload, local halves that match what was queued are dropped. Lookups split server
 * entries by device key and compare their times to find the latest position on this device or
 * newer positions on other devices.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.booklibraryui.books.PositionMarker
import java.util.Date
import java.util.UUID
import fi.selbenix.booklibraryui.audiobooks.Position as AudioBookPosition

/**
 * With all defaults, the state has no server data, no keys and no local or queued positions.
 */
data class PositionSyncState(
    val serverState: ServerState? = null,
    val userKey: String? = null,
    val deviceKeys: Map<String, String> = mapOf(),
    val localPositions: Map<UUID, Position> = mapOf(),
    val localPositionsWaitingForUpload: List<UploadablePosition> = listOf(),
    val hasScheduledUpload: Boolean = false,
    val previousUpload: Long? = null,
) {
    /**
     * Null when userKey is null or deviceKeys has no entry for it.
     */
    val currentDeviceKey: String?
        get() = userKey?.let { deviceKeys[it] }

    /**
     * Returns the local positions as positions that can be uploaded to server,
     * one for each available media type (EPUB and audio) of each book.
     * Empty when there is no user key or current device key.
     */
    private fun getUploadableLocalPositions(): List<UploadablePosition> {
        val userKey = userKey
        val deviceKey = currentDeviceKey
        return if (userKey != null && deviceKey != null) {
            // Each book yields zero, one or two entries, and each entry carries only its own half.
            // A book with both halves gives an AUDIO entry holding only audio, then an EPUB entry
            // holding only epub.
            localPositions.entries
                .flatMap { (id, value) ->
                    val out = mutableListOf<UploadablePosition>()
                    if (value.audio != null) {
                        out.add(
                            UploadablePosition(
                                deviceKey,
                                ServerContentId(id, MediaType.AUDIO),
                                Position(null, value.audio),
                                userKey,
                            ),
                        )
                    }
                    if (value.epub != null) {
                        out.add(
                            UploadablePosition(
                                deviceKey,
                                ServerContentId(id, MediaType.EPUB),
                                Position(value.epub, null),
                                userKey,
                            ),
                        )
                    }
                    out
                }
        } else {
            emptyList()
        }
    }

    private fun contentPositionsOnOtherDevices(id: UUID, mediaType: MediaType): List<ContentPosition> {
        val state = serverState ?: return emptyList()
        // Assigned once inside the run block below, so the compiler accepts it as a definitely
        // assigned val.
        val currentDeviceStoredPosition: ContentPosition?
        val deviceKey = currentDeviceKey
        val otherDevicesStoredPositions = run {
            var current: ContentPosition? = null
            val list = mutableListOf<ContentPosition>()
            val contentId = ServerContentId(id, mediaType)
            for (element in state.contentPositions.positions) {
                if (element.serverContentId == contentId) {
                    // If several entries for this device match, the last one in server order is
                    // kept.
                    if (element.deviceKey == deviceKey) {
                        current = element
                    } else {
                        list.add(element)
                    }
                }
            }
            currentDeviceStoredPosition = current // Can be null
            list
        }
        // Without a position on this device, only positions newer than the epoch count
        val date = Date(0L)
        val comparable = otherDevicesStoredPositions.filter {
            it.time > (currentDeviceStoredPosition?.time ?: date)
        }
        // Newest first, so callers taking firstOrNull get the latest of the newer positions.
        return comparable.sortedByDescending { it.time }
    }

    fun getAllPositionsForUpload(): List<UploadablePosition> {
        // Queued entries come first, so distinctBy keeps a queued entry over a freshly built one
        // with the same id and media type.
        return (localPositionsWaitingForUpload + getUploadableLocalPositions())
            .distinctBy { it.contentId }
    }

    /**
     * For each queued entry, the book's current local position is taken and each half equal to the
     * queued one is cleared. Books with nothing left are dropped. For example, local audio A and
     * epub E with a queued AUDIO entry holding A gives a map with only epub E. When several queued
     * entries share a book, toMap keeps the last one's result.
     */
    fun getLocalPositionsWithUploadedRemoved(): Map<UUID, Position> {
        return localPositionsWaitingForUpload.mapNotNull { uploadedPosition ->
            localPositions[uploadedPosition.contentId.id]?.let { localPosition ->
                var audio: AudioPosition? = localPosition.audio
                var epub: EpubPosition? = localPosition.epub

                // Both halves must be non-null and equal by equals, so a position changed since
                // queueing stays local.
                if (localPosition.audio != null && uploadedPosition.position.audio != null) {
                    if (localPosition.audio == uploadedPosition.position.audio) {
                        audio = null
                    }
                }
                if (localPosition.epub != null && uploadedPosition.position.epub != null) {
                    if (localPosition.epub == uploadedPosition.position.epub) {
                        epub = null
                    }
                }

                if (audio != null || epub != null) {
                    uploadedPosition.contentId.id to Position(
                        epub = epub,
                        audio = audio,
                    )
                } else {
                    null
                }
            }
        }.toMap()
    }

    /**
     * The list is sorted newest first, so this is the latest EPUB position from another device
     * that is newer than this device's own entry. Otherwise it is null.
     */
    fun latestReadingPositionOnOtherDevice(contentId: UUID): PositionMarker? {
        return contentPositionsOnOtherDevices(contentId, MediaType.EPUB)
            .mapNotNull { it.position.epub }
            .firstOrNull()
            ?.positionMarker
    }

    fun latestReadingPositionOnThisDevice(contentId: UUID): PositionMarker? {
        val deviceKey = currentDeviceKey ?: return null
        val state = serverState ?: return null
        // Unlike the other-device lookup, no time cutoff applies: this is this device's newest
        // EPUB entry that has an epub part.
        return state.contentPositions.positions
            .filter { ctpos ->
                ctpos.deviceKey == deviceKey &&
                    ctpos.serverContentId == ServerContentId(contentId, MediaType.EPUB)
            }
            .sortedByDescending { it.time }
            .mapNotNull { it.position.epub?.positionMarker }
            .firstOrNull()
    }

    /**
     * Same as the reading lookup, but uses AUDIO entries and returns the inner audiobook position.
     */
    fun latestAudioPositionOnOtherDevice(contentId: UUID): AudioBookPosition? {
        return contentPositionsOnOtherDevices(contentId, MediaType.AUDIO)
            .mapNotNull { it.position.audio }
            .firstOrNull()
            ?.position
    }

    fun latestAudioPositionOnThisDevice(contentId: UUID): AudioBookPosition? {
        val deviceKey = currentDeviceKey ?: return null
        val state = serverState ?: return null
        // This is this device's newest AUDIO entry with an audio part, and null without a device
        // key or server state.
        return state.contentPositions.positions
            .filter { ctpos ->
                ctpos.deviceKey == deviceKey &&
                    ctpos.serverContentId == ServerContentId(contentId, MediaType.AUDIO)
            }
            .sortedByDescending { it.time }
            .mapNotNull { it.position.audio?.position }
            .firstOrNull()
    }
}
