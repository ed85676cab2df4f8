/*
 * Sends downloads through a URLDownloadQueue to a local HTTP server whose handlers break off,
 * stall, redirect or answer byte ranges, and checks how each download completes. handle()
 * registers a handler per path and passes it the count of requests to that path so far, so a
 * handler can answer a first attempt differently. requests keeps every exchange, so the tests can
 * check order and headers afterwards. run() sets a listener, queues the download and advances the
 * paused main looper in step with the real clock, so retry delays and read timeouts expire as they
 * would on a device. One test calls CronetRetryHandler directly to count its retries.
 */
package fi.selbenix.common.urldownload

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.Collections
import org.chromium.net.NetworkException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * The retry and timeout rules of CronetRetryHandler, CronetRequestFactory, CronetRequestCallback
 * and CronetRequestTimeoutHandler, run through URLDownloadQueue against a local server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CronetRequestRulesTest {
    private lateinit var server: HttpServer
    private lateinit var queue: URLDownloadQueue
    /**
     * Shared by every handler and filled from the server's threads, hence synchronized. The tests
     * read its size and each exchange's path and Range header.
     */
    private val requests: MutableList<HttpExchange> = Collections.synchronizedList(mutableListOf())

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Port 0 lets the system choose a free port, which url() reads back. Each test adds its
        // own paths through handle before queueing a download.
        server.start()
        queue = URLDownloadQueue("test", RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    private fun handle(path: String, handler: (HttpExchange, Int) -> Unit) {
        server.createContext(path) { exchange ->
            requests.add(exchange)
            // The count includes the current request, so the first request to a path sees 1, even
            // when other paths were requested before it.
            handler(exchange, requests.count { it.requestURI.path == path })
        }
    }

    private fun url(path: String) = URL("http://127.0.0.1:${server.address.port}$path")

    private fun respond(exchange: HttpExchange, status: Int, body: ByteArray, headers: Map<String, String> = emptyMap()) {
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        // An empty body is sent with length -1, meaning no body, as the 302 and 416 answers need;
        // any other body gets its exact length.
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** Announces 10 bytes, sends 2 and closes: the read fails. */
    private fun breakOff(exchange: HttpExchange) {
        exchange.sendResponseHeaders(200, 10)
        exchange.responseBody.write("ab".toByteArray())
        exchange.responseBody.flush()
        exchange.close()
    }

    /**
     * What the listener reported: whether the download succeeded, and the exception it gave on
     * failure.
     */
    private class Result(val success: Boolean, val error: Exception?)

    /** Queues the download and runs the main looper, its clock in step, until the listener is told. */
    private fun run(download: URLDownload, timeoutMillis: Long = 15_000): Result {
        var result: Result? = null
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                result = Result(success, error)
            }
        }
        queue.queueDownload(download)
        val end = System.currentTimeMillis() + timeoutMillis
        var last = System.currentTimeMillis()
        while (result == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // The looper's clock follows the real one, so the timeouts run out in real time.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        }
        /**
         * If no completion came within timeoutMillis, the test fails with a message naming the
         * download.
         */
        return checkNotNull(result) { "No completion for $download" }
    }

    @Test
    fun failedRequestIsRetriedAfterASecond() {
        // The first request is broken off and the second is answered, so success needs exactly one
        // retry.
        handle("/flaky") { exchange, count ->
            if (count == 1) breakOff(exchange) else respond(exchange, 200, "ok".toByteArray())
        }
        val started = System.currentTimeMillis()
        val download = queue.urlDownloadFactory.downloadToMemory(url("/flaky"))
        val result = run(download)
        assertTrue(result.success)
        assertEquals("ok", download.responseAsUTF8String)
        assertEquals(2, requests.size)
        // At least 1000 ms between start and completion shows the retry waited its delay rather
        // than going out at once.
        assertTrue(System.currentTimeMillis() - started >= 1000)
    }

    @Test
    fun zeroRetriesReportsTheFirstFailure() {
        handle("/down") { exchange, _ -> breakOff(exchange) }
        // With no retries allowed, the broken read is reported as it is, a NetworkException, after
        // a single request.
        val download = queue.urlDownloadFactory.downloadToMemory(url("/down")).apply { maxRetryCount = 0 }
        val result = run(download)
        assertFalse(result.success)
        assertTrue(result.error is NetworkException)
        assertEquals(1, requests.size)
    }

    @Test
    fun retryBudgetIsSpentAcrossAttempts() {
        // Even with maxRetryCount at -1, this handler gives three retries and then null, so the
        // budget checked here is three.
        val download = URLDownload(url("/x"), null).apply { maxRetryCount = -1 }
        val handler = CronetRetryHandler(download, CronetRequestFactory(CronetFactory.create(RuntimeEnvironment.getApplication()), {}, queue))
        // Each call spends one retry from the same handler, and the fourth call gives null.
        repeat(3) { assertNotNull(handler.retryRequest(null)) }
        assertNull(handler.retryRequest(null))
    }

    @Test
    fun resumedCompleteFileIsCheckedOneByteEarlyAfter416() {
        // Byte values run from 0 to 250 and then repeat, so a shifted or reordered byte would
        // change the file.
        val content = ByteArray(1000) { (it % 251).toByte() }
        handle("/file") { exchange, _ ->
            when (exchange.requestHeaders.getFirst("Range")) {
                "bytes=1000-" -> respond(exchange, 416, ByteArray(0))
                "bytes=999-" -> respond(exchange, 206, content.copyOfRange(999, 1000), mapOf("Content-Range" to "bytes 999-999/1000"))
                else -> respond(exchange, 200, content)
            }
        }
        // The file already holds all 1000 bytes, so the resume asks for bytes=1000-, which the
        // server refuses with 416.
        val file = File.createTempFile("download", ".bin").apply { writeBytes(content) }
        val download = queue.urlDownloadFactory.downloadToFile(url("/file"), file)
        val result = run(download)
        assertTrue(result.success)
        // After the 416 the download asks once more, from byte 999. The 206 answer with
        // Content-Range 999-999/1000 confirms the length, and no full download follows.
        assertEquals(listOf("bytes=1000-", "bytes=999-"), requests.map { it.requestHeaders.getFirst("Range") })
        assertArrayEquals(content, file.readBytes())
    }

    @Test
    fun partialFileIsResumedWithARange() {
        val content = ByteArray(1000) { (it % 251).toByte() }
        handle("/part") { exchange, _ ->
            val range = exchange.requestHeaders.getFirst("Range")
            if (range == "bytes=400-") {
                respond(exchange, 206, content.copyOfRange(400, 1000), mapOf("Content-Range" to "bytes 400-999/1000"))
            } else {
                respond(exchange, 200, content)
            }
        }
        // The file holds only the first 400 bytes, so the resume should ask for bytes=400-; any
        // other request gets the full 200 answer.
        val file = File.createTempFile("download", ".bin").apply { writeBytes(content.copyOf(400)) }
        val download = queue.urlDownloadFactory.downloadToFile(url("/part"), file)
        assertTrue(run(download).success)
        // A 206 status shows the data came from the range answer and was appended to the 400 bytes
        // already there, giving the full 1000.
        assertEquals(206, download.httpStatusCode)
        assertArrayEquals(content, file.readBytes())
    }

    @Test
    fun redirectSettingACookieIsRetriedWithTheCookie() {
        handle("/login") { exchange, _ ->
            if (exchange.requestHeaders.getFirst("Cookie") == null) {
                // Only the first, cookieless request gets Set-Cookie. A request that already
                // carries the cookie is redirected without setting it again.
                respond(exchange, 302, ByteArray(0), mapOf("Location" to "/home", "Set-Cookie" to "session=abc"))
            } else {
                respond(exchange, 302, ByteArray(0), mapOf("Location" to "/home"))
            }
        }
        handle("/home") { exchange, _ -> respond(exchange, 200, (exchange.requestHeaders.getFirst("Cookie") ?: "none").toByteArray()) }
        val download = queue.urlDownloadFactory.downloadToMemory(url("/login"))
        assertTrue(run(download).success)
        assertEquals("session=abc", download.responseAsUTF8String)
        // /login is requested twice: the redirect that set the cookie is retried with the cookie,
        // then followed to /home, which echoes the cookie it received.
        assertEquals(listOf("/login", "/login", "/home"), requests.map { it.requestURI.path })
    }

    @Test
    fun silenceLongerThanTheReadTimeoutFailsWithTimeout() {
        handle("/slow") { exchange, _ ->
            exchange.sendResponseHeaders(200, 4)
            exchange.responseBody.write("ab".toByteArray())
            exchange.responseBody.flush()
            Thread.sleep(3000)
            // The client may have given up by now, so this late write can fail; runCatching keeps
            // that failure inside the handler.
            runCatching { exchange.responseBody.use { it.write("cd".toByteArray()) } }
        }
        val download = queue.urlDownloadFactory.downloadToMemory(url("/slow")).apply {
            readTimeout = 300
            maxRetryCount = 0
        }
        val result = run(download)
        assertFalse(result.success)
        // The failure is a TimeoutException rather than a network error, and didTimeout records it
        // on the download.
        assertTrue(result.error is TimeoutException)
        assertTrue(download.didTimeout())
    }

    @Test
    fun dataArrivingWithinTheReadTimeoutKeepsTheRequestAlive() {
        handle("/trickle") { exchange, _ ->
            exchange.sendResponseHeaders(200, 5)
            exchange.responseBody.use { body ->
                repeat(5) {
                    Thread.sleep(150)
                    body.write('a'.code)
                    body.flush()
                }
            }
        }
        val download = queue.urlDownloadFactory.downloadToMemory(url("/trickle")).apply {
            readTimeout = 400
            maxRetryCount = 0
        }
        // Success here shows the read timeout measures silence between pieces of data, not the
        // length of the whole request.
        assertTrue(run(download).success)
        assertEquals("aaaaa", download.responseAsUTF8String)
        assertFalse(download.didTimeout())
    }
}
