/*
 * Combines system audio focus and phone call state into one Listener, which hears losses with a
 * LossReason and gains. requestAudioFocus asks for full focus and starts watching call state only
 * when focus is granted. abandonAudioFocus stops watching calls and gives focus back. A ringing
 * phone therefore reaches the caller in much the same way as a transient focus loss.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

class AudiobookPlayerFocusManager(context: Context, private val listener: Listener) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val telephonyManager = context.getSystemService((Context.TELEPHONY_SERVICE)) as TelephonyManager
    /**
     * Kept from the last request on API 26 and later so that abandonAudioFocus can pass back the
     * same request object; it stays null on older versions.
     */
    private var audioFocusRequest : AudioFocusRequest? = null

    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                listener.onDidLoseFocus(LossReason.FOCUS)
            }
            // Ducking is also reported as a transient loss. Because setWillPauseWhenDucked(true)
            // is set, the system leaves ducking to this listener instead of lowering the volume
            // itself. Focus values not listed here are ignored.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                listener.onDidLoseFocus(LossReason.FOCUS_TRANSIENT)
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                listener.onDidGainFocus(true)
            }
        }
    }

    fun requestAudioFocus(): Boolean {
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)

            val audioAttributesBuilder = AudioAttributes.Builder()
            audioAttributesBuilder.apply {
                setUsage(AudioAttributes.USAGE_MEDIA)
                setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            }
            builder.setAudioAttributes(audioAttributesBuilder.build())
            builder.setWillPauseWhenDucked(true)
            builder.setOnAudioFocusChangeListener(audioFocusChangeListener)

            audioFocusRequest = builder.build()
            audioManager.requestAudioFocus(audioFocusRequest!!)
        } else {
            audioManager.requestAudioFocus(
                    audioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN)
        }

        // Call-state watching starts only after a granted request, so a denied request leaves no
        // phone listener registered.
        val hasFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        if (hasFocus) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
        return hasFocus
    }

    fun abandonAudioFocus() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If no request was ever built, nothing is abandoned on API 26 and later.
            audioFocusRequest?.let {
                audioManager.abandonAudioFocusRequest(it)
            }
        } else {
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        }
    }

    enum class LossReason {
        PHONE_RING,
        PHONE_OFFHOOK,
        FOCUS,
        FOCUS_TRANSIENT
    }

    interface Listener {
        fun onDidLoseFocus(reason: LossReason)
        fun onDidGainFocus(focusGranted: Boolean)
    }

    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                // An idle line reports a gain with focusGranted false. This lets the listener tell
                // a return from a call apart from a gain sent by the system focus callback.
                TelephonyManager.CALL_STATE_IDLE -> listener.onDidGainFocus(false)
                TelephonyManager.CALL_STATE_RINGING -> listener.onDidLoseFocus(LossReason.PHONE_RING)
                TelephonyManager.CALL_STATE_OFFHOOK -> listener.onDidLoseFocus(LossReason.PHONE_OFFHOOK)
            }
        }
    }
}
