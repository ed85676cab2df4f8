/*
 * Wraps a nullable ExoPlayer so every playback call and property read is caught in a try block.
 * Any exception is logged, the player reference is dropped and the exception is handed to
 * errorCallback through a zero-delay post on the current looper handler. Once the reference is
 * null, after release() or after any error, calls do nothing and reads return defaults: false,
 * null or -1.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackParameters
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed

class MediaPlayerWrapper(
        mediaPlayer: ExoPlayer?,
        private val errorCallback: (Exception) -> Unit) {

    /**
     * Cleared by release() and by postErrorCallback, so a failed player is never touched again
     * through this wrapper.
     */
    var mediaPlayer: ExoPlayer? = mediaPlayer
        private set

    fun isPlaying(): Boolean =
            try {
                mediaPlayer?.isPlaying ?: false
            } catch (e: Exception) {
                postErrorCallback(e)
                false
            }

    var playbackParams: PlaybackParameters?
        get() = try {
            mediaPlayer?.playbackParameters
        } catch (e: Exception) {
            postErrorCallback(e)
            null
        }
        set(params) {
            try {
                // A null argument changes nothing and is only logged as a warning.
                params?.let {
                    mediaPlayer?.playbackParameters = it
                } ?: Log.warn { "No params given" }
            } catch (e: Exception) {
                postErrorCallback(e)
            }
        }

    val currentPosition: Int
        get() = try {
            // ExoPlayer reports milliseconds as Long, and toInt keeps only the low 32 bits; -1
            // means there is no player or the read failed.
            mediaPlayer?.currentPosition?.toInt() ?: -1
        } catch (e: Exception) {
            postErrorCallback(e)
            -1
        }

    val duration: Int
        get() = try {
            // -1 means there is no player or the read failed.
            mediaPlayer?.duration?.toInt() ?: -1
        } catch (e: Exception) {
            postErrorCallback(e)
            -1
        }

    /**
     * With postCallbackOnError false, a failure is neither logged nor reported, and mediaPlayer
     * keeps its old value because the null assignment is skipped.
     */
    fun release(postCallbackOnError: Boolean = true) {
        try {
            mediaPlayer?.apply {
                // A playing player is stopped first, then released.
                if (isPlaying) {
                    stop()
                }
                release()
            }
            mediaPlayer = null
        } catch (e: Exception) {
            if (postCallbackOnError) {
                postErrorCallback(e)
            }
        }
    }

    fun start() {
        try {
            mediaPlayer?.play()
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    fun pause() {
        try {
            mediaPlayer?.pause()
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    fun stop() {
        try {
            mediaPlayer?.stop()
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    fun seekTo(position: Int) {
        try {
            mediaPlayer?.seekTo(position.toLong())
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    /**
     * The reference is cleared before the callback is posted, so by the time errorCallback runs
     * the wrapper is already detached.
     */
    private fun postErrorCallback(exception: Exception) {
        Log.error(exception)
        mediaPlayer = null
        // The zero delay defers errorCallback until the failing call has returned to its caller,
        // instead of running it inside the catch block.
        AndroidVersionUtils.currentLooperHandler().postDelayed(0L) {
            errorCallback(exception)
        }
    }
}
