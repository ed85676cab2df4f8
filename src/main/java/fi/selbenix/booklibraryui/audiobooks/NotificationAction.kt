/*
 * Names the playback controls offered from the notification, and fromString parses them back from
 * strings.
 */
package fi.selbenix.booklibraryui.audiobooks

enum class NotificationAction {
    PLAY,
    PAUSE,
    REWIND,
    FORWARD;

    companion object {
        /**
         * Returns null for null input or for any string that is not an exact constant name; for
         * example "play" gives null because valueOf is case-sensitive.
         */
        fun fromString(value: String?): NotificationAction? {
            value?.let {
                return try {
                    NotificationAction.valueOf(value)
                } catch (e: Exception) {
                    null
                }
            }
            return null
        }
    }
}
