/*
 * Gson shapes of the position sync service: the positions and registrations it returns and the
 * positions a device uploads. ServerState and ContentPositionsResponse hold the same two fields.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import java.util.Date
import java.util.UUID

/**
 * The etag can be passed to the next positions request as If-None-Match; it is null when none was
 * given.
 */
data class ServerState(
    val contentPositions: ContentPositions,
    val etag: String?,
)

data class ContentPositions(
    @SerializedName("positions")
    val positions: List<ContentPosition>,
)

/**
 * deviceKey may be null in a server entry, while UploadablePosition requires one.
 */
data class ContentPosition(
    @SerializedName("content_id")
    val serverContentId: ServerContentId,
    @SerializedName("device_key")
    val deviceKey: String?,
    @SerializedName("time")
    val time: Date,
    @SerializedName("position")
    val position: Position,
)

data class ContentPositionsResponse(
    val contentPositions: ContentPositions,
    val etag: String?,
)

/**
 * A content id pairs a UUID with a media type, so the same id can have separate e-book and audio
 * entries.
 */
data class ServerContentId(
    @SerializedName("id")
    val id: UUID,
    @SerializedName("media_type")
    val mediaType: MediaType,
)

enum class MediaType {
    AUDIO,
    EPUB,
}

/**
 * An upload carries both the device key and the user key along with the content and its position.
 */
data class UploadablePosition(
    @SerializedName("device_key")
    val deviceKey: String,
    @SerializedName("content_id")
    val contentId: ServerContentId,
    @SerializedName("position")
    val position: Position,
    @SerializedName("user_key")
    val userKey: String,
)

data class UserRegistrationResponse(
    @SerializedName("user_key")
    val userKey: String,
)

data class DeviceRegistrationRequest(
    @SerializedName("user_key")
    val userKey: String,
)

data class DeviceRegistrationResponse(
    @SerializedName("device_key")
    val deviceKey: String,
)
