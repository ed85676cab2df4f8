/*
 * Runs AppconfigDownload twice against a local HTTP server and checks what it stores and sends.
 * The handler answers 200 with a JSON config and an ETag, or 304 when If-None-Match carries that
 * ETag, and it records every If-None-Match it sees. setUp maps the appconfig host to this server
 * through a system property, and tearDown clears that property. download() runs the Robolectric
 * main looper in real time until the callback gives a result.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownloadQueue
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * AppconfigDownload through URLDownloadQueue and the Cronet engine, the appconfig host mapped to a
 * local server: the first run stores the config and its etag, the second sends the etag back and
 * is answered 304.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppconfigDownloadTest {
    private lateinit var server: HttpServer
    /**
     * Synchronized because the server's handler adds entries on its own thread while the test
     * reads them. A null entry records a request without the header.
     */
    private val ifNoneMatchSeen: MutableList<String?> = Collections.synchronizedList(mutableListOf())
    private val config = """{"richie_app_id": "test-app", "app_content_url": "http://127.0.0.1/feed", "book_prefix_url": "http://127.0.0.1/books/"}"""

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/config/v1") { exchange ->
            val ifNoneMatch = exchange.requestHeaders.getFirst("If-None-Match")
            ifNoneMatchSeen.add(ifNoneMatch)
            // The ETag goes on both answers, so the first 200 gives the client the value it sends
            // back on the second request.
            exchange.responseHeaders.add("ETag", "\"v1\"")
            if (ifNoneMatch == "\"v1\"") {
                // A length of -1 sends no body, since a 304 has none.
                exchange.sendResponseHeaders(304, -1)
                exchange.close()
            } else {
                val body = config.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        server.start()
        // Maps appdata.example to the local server's chosen port, so requests for the test URL's
        // host reach this handler.
        System.setProperty("cronet.stub.hostmap", "appdata.example=127.0.0.1:${server.address.port}")
    }

    @After
    fun tearDown() {
        System.clearProperty("cronet.stub.hostmap")
        server.stop(0)
    }

    private fun download(appconfigDownload: AppconfigDownload): EtagDownload.Result {
        var result: EtagDownload.Result? = null
        appconfigDownload.download { result = it }
        val end = System.currentTimeMillis() + 10_000
        var last = System.currentTimeMillis()
        // Polls every 20 ms for up to 10 seconds; checkNotNull then fails if no result came.
        while (result == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // The looper's clock follows the real one, so the timeouts run out in real time.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        }
        return checkNotNull(result)
    }

    @Test
    fun secondDownloadIsAnsweredNotModifiedByEtag() {
        val context = RuntimeEnvironment.getApplication()
        AppconfigHolder.configure(context)
        val preferences = context.getSharedPreferences("appconfig-test", Context.MODE_PRIVATE)
        val queue = URLDownloadQueue("appconfig", context)
        val url = URL("https://appdata.example/config/v1?bundle_identifier=test&device_type=phone")
        val networkState = NetworkStateProvider(context)

        // Each run builds a new AppconfigDownload over the same preferences, so the stored etag is
        // all that the second run carries over from the first.
        val first = download(AppconfigDownload(url, queue.urlDownloadFactory, queue, preferences, networkState))
        assertEquals(EtagDownload.Result.SUCCESS, first)
        assertEquals("test-app", AppconfigHolder.appconfig?.richieAppId)
        // The etag is stored with its quotes, exactly as the header carried it.
        assertEquals("\"v1\"", preferences.getString("almatalentkirjatappconfigetag", null))

        val second = download(AppconfigDownload(url, queue.urlDownloadFactory, queue, preferences, networkState))
        assertEquals(EtagDownload.Result.NOT_MODIFIED, second)
        assertEquals("\"v1\"", preferences.getString("almatalentkirjatappconfigetag", null))
        // Two requests reached the server: the first without If-None-Match, and the second with
        // the stored etag.
        assertEquals(2, ifNoneMatchSeen.size)
        assertNull(ifNoneMatchSeen[0])
        assertEquals("\"v1\"", ifNoneMatchSeen[1])
    }
}
