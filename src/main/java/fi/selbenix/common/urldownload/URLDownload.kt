package fi.selbenix.common.urldownload

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.interfaces.Cancelable
import java.io.File
import java.net.MalformedURLException
import java.net.URL

/**
 * One HTTP request and its response. Without a destination file the body is kept in memory.
 * Queue it on an IUrlDownloadQueue to start it; the listener is called on the main thread.
 *
 * Callers use both the property and the setter form of several members, so each such property
 * also has a setter function (its property setter gets another JVM name).
 */
open class URLDownload(val url: URL, val destinationFile: File?) : Cancelable {

    enum class RequestMethod { GET, POST, PUT, DELETE, HEAD }

    interface Listener {
        fun onCompletion(download: URLDownload, success: Boolean, error: Exception?)

        fun onReceivedResponse(download: URLDownload) {}
    }

    /**
     * Decides, once status and headers are in, whether the body is read at all.
     */
    fun interface ResponseInterceptor {
        fun shouldDownloadBody(statusCode: Int, requestMethod: RequestMethod, responseHeaders: Map<String, String>?): Boolean
    }

    @set:JvmName("assignListener")
    var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    var requestMethod: RequestMethod = RequestMethod.GET

    private val headers = LinkedHashMap<String, String>()

    val requestHeaders: Map<String, String>?
        get() = headers

    /**
     * A null value removes the header.
     */
    fun setRequestHeader(name: String, value: String?) {
        headers.keys.firstOrNull { it.equals(name, ignoreCase = true) }?.let { headers.remove(it) }
        if (value != null) {
            headers[name] = value
        }
    }

    @set:JvmName("assignBearerToken")
    var bearerToken: String? = null
        set(value) {
            field = value
            setRequestHeader("Authorization", value?.let { "Bearer $it" })
        }

    fun setBearerToken(token: String?) {
        bearerToken = token
    }

    var bytesToUpload: ByteArray? = null

    /**
     * Content-Type of [bytesToUpload] when no Content-Type header is set.
     */
    var uploadContentType: String? = null

    @set:JvmName("assignConnectTimeout")
    var connectTimeout: Long = 30_000

    fun setConnectTimeout(milliseconds: Long) {
        connectTimeout = milliseconds
    }

    @set:JvmName("assignReadTimeout")
    var readTimeout: Long = 30_000

    fun setReadTimeout(milliseconds: Long) {
        readTimeout = milliseconds
    }

    /**
     * Counted from the last activity on the request.
     */
    var callTimeout: Long = 60_000

    /**
     * A negative count means the default of three retries.
     */
    var maxRetryCount: Int = -1

    private var canTryResume = true

    fun canTryResume(): Boolean = canTryResume

    fun setCanTryResume(canTryResume: Boolean) {
        this.canTryResume = canTryResume
    }

    @set:JvmName("assignResponseInterceptor")
    var responseInterceptor: ResponseInterceptor = ResponseInterceptor { _, _, _ -> true }

    fun setResponseInterceptor(interceptor: ResponseInterceptor) {
        responseInterceptor = interceptor
    }

    var httpStatusCode: Int = 0
    var etag: String? = null
    var responseHeaders: Map<String, String>? = null

    /**
     * Length of the response body the server announced; after a 206 that of the remaining part.
     */
    var expectedTotalContentLength: Long = 0
    var receivedResponseLength: Long = 0
        private set

    @set:JvmName("assignDownloadedBytes")
    var downloadedBytes: ByteArray = ByteArray(0)

    fun setDownloadedBytes(bytes: ByteArray) {
        downloadedBytes = bytes
    }

    val responseAsUTF8String: String?
        get() = destinationFile?.let { file -> if (file.exists()) file.readText() else null }
            ?: String(downloadedBytes, Charsets.UTF_8)

    fun getResponseHeader(name: String): String? =
        responseHeaders?.entries?.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    fun getURL(): URL = url

    fun requestMethodString(): String = requestMethod.name

    private var checkForFullFileInNextRetry = false

    fun checkForFullFileInNextRetry(): Boolean = checkForFullFileInNextRetry

    fun setCheckForFullFileInNextRetry(check: Boolean) {
        checkForFullFileInNextRetry = check
    }

    private var didTimeout = false

    fun didTimeout(): Boolean = didTimeout

    fun setDidTimeout(didTimeout: Boolean) {
        this.didTimeout = didTimeout
    }

    /**
     * The first byte asked for with a Range header, 0 when the whole body is asked for.
     */
    var rangeBeginValue: Long = 0
        private set

    fun setRangeBeginValue(value: Long) {
        rangeBeginValue = value
    }

    @Volatile
    private var networkRequest: Cancelable? = null

    fun setNetworkRequest(request: Cancelable?) {
        networkRequest = request
        if (canceled) {
            request?.cancel()
        }
    }

    @Volatile
    private var canceled = false

    override val isCanceled: Boolean
        get() = canceled

    @JvmName("isCanceledNow")
    fun isCanceled(): Boolean = canceled

    /**
     * Stops the request. The listener is not called after this.
     */
    override fun cancel() {
        canceled = true
        networkRequest?.cancel()
    }

    fun onProgressUpdate(bytesReceivedSoFar: Long, totalBytesExpectedForDownload: Long) {
        receivedResponseLength = bytesReceivedSoFar
        expectedTotalContentLength = totalBytesExpectedForDownload
    }

    fun notifyListenerOnReceivedResponse() {
        listener?.let { listener -> mainHandler.post { if (!canceled) listener.onReceivedResponse(this) } }
    }

    fun notifyListenerOnDownloadComplete(success: Boolean, error: Exception?) {
        listener?.let { listener ->
            mainHandler.post {
                if (!canceled) {
                    listener.onCompletion(this, success, error)
                }
            }
        }
    }

    override fun toString(): String = "URLDownload(${requestMethod.name} $url)"

    companion object {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun getUrlFromString(urlString: String?): URL? = try {
            urlString?.let { URL(it) }
        } catch (e: MalformedURLException) {
            null
        }
    }
}
