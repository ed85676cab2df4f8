/*
 * Groups an Int ordinal, a Float value and a String label for one playback speed.
 */
package fi.selbenix.booklibraryui.audiobooks

data class PlaybackSpeed(val ordinal: Int, val floatValue: Float, val stringValue: String)
