package testsupport

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioTrack
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.SystemClock
import androidx.media.MediaBrowserServiceCompat
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The device's part that Robolectric, the app's host, leaves undone; the start and the job tests share
 * it. It binds the manifest's media browser service and decodes AAC, validates the network, and keeps
 * the app's activities as a task does. (Audio plays by the clock, and transport controls and the
 * session's metadata pass between controllers and the session, through the shadows
 * robolectric.properties names: DeviceAudioTrack below, SessionTransportControls.)
 */
class Device {
    companion object {
        /** Creates the manifest's media browser service and hands Robolectric its binder, as binding it does on a device; its player gets an AAC decoder. */
        @JvmStatic
        fun playbackService(): Service {
            val aac = MediaFormat.MIMETYPE_AUDIO_AAC
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat(aac, 44100, 1)).build()).build())
            // An AAC frame is 1024 samples: the decoder gives that much (mono) silence for each.
            ShadowMediaCodec.addDecoder("aac.decoder", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
                input.position(input.limit())
                output.put(ByteArray(2048))
            })
            val app = RuntimeEnvironment.getApplication()
            val browse = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setPackage(app.packageName)
            val name = app.packageManager.queryIntentServices(browse, 0).single().serviceInfo.name
            val service = Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java)).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, name), service.onBind(browse))
            return service
        }

        /** Makes the device's connection a validated internet one, as ExoPlayer's download manager asks. */
        @JvmStatic
        fun validatedNetwork() {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)!!
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            shadowOf(cm).networkCallbacks.toList().forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** The app's task: its activities, the one on top last. */
    private val task = ArrayDeque<ActivityController<out Activity>>()

    /** The activity on top, or null when the app has none. */
    val top: ActivityController<out Activity>? get() = task.lastOrNull()

    /**
     * Opens an intent as the system does: one that no activity of the app takes goes outside it (null);
     * one for the singleTop activity on top reaches its onNewIntent; any other starts a new activity over
     * the top one, which is paused and stopped (and destroyed when finishing). Only the first activity is
     * its task's root.
     */
    fun open(intent: Intent): ActivityController<out Activity>? {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }
        if (info == null) {
            println("started outside the app: $intent")
            return null
        }
        val covered = top
        if (covered != null && !covered.get().isFinishing && covered.get().javaClass.name == info.name
            && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            return covered.pause().newIntent(intent).resume()
        }
        val type = Class.forName(info.name).asSubclass(Activity::class.java)
        val opened = Robolectric.buildActivity(type, Intent(intent).setClassName(info.packageName, info.name))
        shadowOf(opened.get()).setIsTaskRoot(covered == null)
        covered?.pause()
        opened.setup()
        covered?.saveInstanceState(Bundle())?.stop()
        if (covered != null && covered.get().isFinishing) {
            covered.destroy()
            task.remove(covered)
        }
        task.addLast(opened)
        return opened
    }

    /**
     * Does what the app asked meanwhile, as the system does: opens the activities it started, and
     * destroys the finished ones; a finished top one uncovers the one under it, restarted and resumed.
     */
    fun follow() {
        while (true) {
            val started = shadowOf(app).nextStartedActivity
            if (started != null) {
                open(started)
                continue
            }
            val finished = task.lastOrNull { it.get().isFinishing } ?: return
            if (finished === top) {
                finished.pause()
                task.removeLast()
                top?.restart()?.resume()
                finished.stop()
            } else {
                task.remove(finished)
            }
            finished.destroy()
        }
    }

    /** The back button: the top activity takes it, and what it finished is followed. */
    fun back() {
        top?.get()?.onBackPressed()
        follow()
    }
}

/**
 * The device's audio output: a playing track plays its frames at its sample rate as the clock moves,
 * where Robolectric's counts each frame played as soon as it is written (a 3 s track would end at once).
 */
@Implements(AudioTrack::class)
class DeviceAudioTrack : ShadowAudioTrack() {
    @RealObject
    lateinit var track: AudioTrack
    private var played = 0L
    private var since = 0L
    private var playing = false

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (playing) played += (now - since) * track.sampleRate / 1000
        since = now
        playing = track.playState == AudioTrack.PLAYSTATE_PLAYING
        played = minOf(played, super.getPlaybackHeadPosition().toLong())
        return played.toInt()
    }
}
