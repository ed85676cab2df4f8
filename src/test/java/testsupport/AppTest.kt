package testsupport

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Base of the job tests: the app as it joins itself (Robolectric creates SrkApplication from the
 * manifest) against the stand-in server, started on a free port before the application is created.
 * Each test class runs in its own JVM (surefire reuseForks=false), so the app's singletons start fresh.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
abstract class AppTest {
    companion object {
        lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubServer()
            server.start(0)
            // The appconfig's "once" alert would cover the first screen; tests that want it set it back.
            server.setAppconfigValue("alert", null)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server.stop()
        }
    }

    /** Launches the manifest's launcher activity, as a device would, and settles. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return open(intent)
    }

    /** The device the app runs on, with its task of activities. */
    val device = Device()

    /** The last opened activity's controller, to take it through its lifecycle. */
    lateinit var controller: ActivityController<out Activity>

    /** Opens the intent on the device, over the activity on top, and settles. */
    fun open(intent: Intent): Activity {
        controller = device.open(intent)!!
        settle()
        return controller.get()
    }

    /** Runs the main looper while the background work answers, until it stays idle for a second (bounded). */
    fun settle(maxSeconds: Long = 20) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + maxSeconds * 1000
        var idleRounds = 0
        while (idleRounds < 10 && System.currentTimeMillis() < end) {
            idleRounds = if (looper.isIdle) idleRounds + 1 else 0
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    /** Settles until the condition holds (bounded); gives whether it held. */
    fun waitFor(maxSeconds: Long = 20, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + maxSeconds * 1000
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        return condition()
    }

    /** The status the block ends the process with (System.exit is stopped), or null when it does not. */
    fun exitStatusOf(block: () -> Unit): Int? {
        var status: Int? = null
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(code: Int) {
                status = code
                throw SecurityException("exit $code")
            }
        })
        try {
            block()
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(previous)
        }
        return status
    }

    /** The texts a view tree shows, in drawing order. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = (view as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } }
        return listOfNotNull(own) + children.orEmpty()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** A request to the stand-in server with the user's bearer token and, if given, a JSON body; the connection is open for its answer. */
    fun serverRequest(method: String, path: String, token: String?, body: String? = null): HttpURLConnection {
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c
    }

    /** The visible view showing exactly this text. */
    fun viewWithText(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }
}
