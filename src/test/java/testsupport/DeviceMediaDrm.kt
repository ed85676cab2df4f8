package testsupport

import android.media.MediaDrm
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric has no MediaDrm: its native parts answer nothing (a null session id). This device
 * opens a session and asks for a licence with the init data it is handed, so the player's licence
 * request goes out. Use with @Config(shadows = [DeviceMediaDrm::class]).
 */
@Implements(MediaDrm::class)
class DeviceMediaDrm {
    @Implementation
    protected fun openSessionNative(level: Int): ByteArray = byteArrayOf(1)

    @Implementation
    protected fun getKeyRequestNative(scope: ByteArray, init: ByteArray?, mime: String?, type: Int, params: HashMap<String, String>?): MediaDrm.KeyRequest =
        ReflectionHelpers.callConstructor(MediaDrm.KeyRequest::class.java).also {
            ReflectionHelpers.setField(it, "mData", init ?: ByteArray(0))
            ReflectionHelpers.setField(it, "mDefaultUrl", "")
            ReflectionHelpers.setField(it, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL)
        }
}
