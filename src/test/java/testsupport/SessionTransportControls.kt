package testsupport

import android.content.Context
import android.media.MediaMetadata
import android.media.session.ISessionCallback
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Process
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric's own TransportControls shadow only records the calls: no system server carries them
 * to the media session. This one hands each call to [session]'s ISessionCallback, as the system server
 * does, so the session's own callbacks run; SessionEvents and EventControllers carry the session's
 * events back to its controllers. robolectric.properties names the three for the tests and the start.
 */
@Implements(MediaController.TransportControls::class)
class SessionTransportControls {
    companion object {
        /** The app's media session: the last one made (SessionEvents). */
        var session: MediaSession? = null
    }

    private fun call(block: ISessionCallback.(String, Int, Int) -> Unit) {
        val stub = ReflectionHelpers.getField<ISessionCallback>(session ?: return, "mCbStub")
        stub.block(RuntimeEnvironment.getApplication().packageName, Process.myPid(), Process.myUid())
    }

    @Implementation fun play() = call { p, pid, uid -> onPlay(p, pid, uid) }
    @Implementation fun pause() = call { p, pid, uid -> onPause(p, pid, uid) }
    @Implementation fun stop() = call { p, pid, uid -> onStop(p, pid, uid) }
    @Implementation fun fastForward() = call { p, pid, uid -> onFastForward(p, pid, uid) }
    @Implementation fun rewind() = call { p, pid, uid -> onRewind(p, pid, uid) }
    @Implementation fun skipToNext() = call { p, pid, uid -> onNext(p, pid, uid) }
    @Implementation fun skipToPrevious() = call { p, pid, uid -> onPrevious(p, pid, uid) }
    @Implementation fun seekTo(pos: Long) = call { p, pid, uid -> onSeekTo(p, pid, uid, pos) }
    @Implementation fun skipToQueueItem(id: Long) = call { p, pid, uid -> onSkipToTrack(p, pid, uid, id) }
    @Implementation fun sendCustomAction(action: String, args: Bundle?) = call { p, pid, uid -> onCustomAction(p, pid, uid, action, args) }
}

/** Keeps the controllers made in the process, for SessionEvents. */
@Implements(MediaController::class)
class EventControllers : ShadowMediaController() {
    companion object {
        val all = mutableListOf<EventControllers>()
    }

    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        super.__constructor__(context, token)
        all += this
    }
}

/** A session event and the session's metadata reach the controllers, as the system server hands them on. */
@Implements(MediaSession::class)
class SessionEvents : ShadowMediaSession() {
    @RealObject
    lateinit var realSession: MediaSession

    /** Each session made (MediaSessionCompat makes it with this constructor) is the one the transport controls reach. */
    @Implementation
    protected fun __constructor__(context: Context, tag: String, sessionInfo: Bundle?) {
        Shadow.invokeConstructor(MediaSession::class.java, realSession, ClassParameter.from(Context::class.java, context),
            ClassParameter.from(String::class.java, tag), ClassParameter.from(Bundle::class.java, sessionInfo))
        SessionTransportControls.session = realSession
    }

    @Implementation
    protected fun sendSessionEvent(event: String, extras: Bundle?) {
        EventControllers.all.toList().forEach { c -> c.callbacks.toList().forEach { it.onSessionEvent(event, extras) } }
    }

    /** The session's metadata (the track's duration and number) reaches its controllers, as the system server hands it on. */
    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        EventControllers.all.toList().forEach { it.setMetadata(metadata); it.executeOnMetadataChanged(metadata) }
    }
}
