package fi.selbenix.booklibraryui.audiobooks

/**
 * These strings are keys in bundle extras. AudiobookPlayerListener reads KEY_STATE_CONTEXT, so any
 * renamed value must match on every side that writes or reads it.
 */
const val EVENT_CONNECTION_UPDATE = "connectionupdate"
const val EVENT_PERMANENT_PLAYER_ERROR = "drmerror"
const val KEY_METADATA = "audiobook"
const val KEY_TOC = "toc"
const val KEY_PLAYBACK_SPEED = "playbackspeed"
const val KEY_CONNECTION_AVAILABLE = "connectionavailable"
const val KEY_CONNECTION_ERROR_REASON = "connectionerrorreason"
const val KEY_EXCEPTION = "exception"
const val KEY_STATE_CONTEXT = "statecontext"
const val KEY_TRACK_NUMBER = "tracknumber"
const val KEY_TRACK_POSITION = "trackposition"
const val KEY_EXTRA_CONTEXT = "extracontext"
const val KEY_ERROR_SOURCE = "errorsource"
const val KEY_START_PLAYBACK = "startplayback"

private const val EMPTY_MEDIA_ROOT_ID = "audiobooks_empty_root_id"

private const val EVENT_SEND_INTERVAL_MS = 1000L

private const val MUSIC_REWIND_SKIP_THRESHOLD_MS = 2000L
