/*
 * Errors of the audiobook code as one sealed Exception hierarchy, so a when over them can be
 * exhaustive; each builds its message from its fields.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import java.net.URL

sealed class AudiobooksError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    object PlayerNotUsable : AudiobooksError("Player not usable")

    /**
     * Example: status 404 gives "HTTP status 404 from " followed by the url.
     */
    class BadHttpStatus(val url: URL, val statusCode: Int) : AudiobooksError("HTTP status $statusCode from $url")

    /**
     * exception, when given, becomes the Exception's cause.
     */
    class BadResponse(
        val url: URL,
        val response: String,
        val statusCode: Int,
        val exception: Exception? = null,
    ) : AudiobooksError("Bad response (status $statusCode) from $url", exception)

    class TrackNotFound(val trackGuid: Guid) : AudiobooksError("Track not found: $trackGuid")
}
