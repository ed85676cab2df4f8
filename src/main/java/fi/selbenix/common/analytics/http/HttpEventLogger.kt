/*
 * Renders and queues analytics HTTP requests for each event, and tracks the session those events
 * belong to. onCreate should run first: it loads or creates the installation id and fills in the
 * app package and version. Before it runs, app is empty and device lacks installation_id. The
 * session methods set the id and start time that eventContext reads. onEvent builds the context on
 * the caller's thread, renders on the CPU executor, and builds and queues each download on the UI
 * executor.
 */
package fi.selbenix.common.analytics.http

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.tryCatch
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Sends analytics events as HTTP requests, as the appconfig's analytics config says: for an event
 * each request listed under its name (or under "*") is rendered with Mustache and queued.
 *
 * Templates see: `event.name`, `event.attributes.<key>` (also as `attributes`); `session.id`, `session.start`;
 * `app.package`, `app.version`; `device.os`, `device.os_version`, `device.model`,
 * `device.user_agent`, `device.installation_id`; `timestamp`; `common.<key>` ([commonAttributes]);
 * and each bound parameter under its name. Attributes that need a privacy policy consent the user
 * has not given ([consentProvider]) are left out.
 */
class HttpEventLogger(
    private val configuration: HttpAnalyticsConfiguration,
    private val commonAttributes: Map<String, Any?>?,
    private val logRequests: Boolean,
    private val downloadQueue: IUrlDownloadQueue,
    private val userAgent: String,
    private val consentProvider: PrivacyPolicyConsentProvider,
    sessionTimeoutMillis: Long?,
) : LibraryEventLogger {

    /** The consent keys the user has agreed to; null when none is known. */
    fun interface PrivacyPolicyConsentProvider {
        /**
         * Null is handled like an empty set: every consent-gated attribute is dropped and every
         * consent parameter is false.
         */
        fun consentedKeys(): Set<String>?
    }

    /**
     * A null timeout falls back to 30 minutes.
     */
    private val sessionTimeoutMillis = sessionTimeoutMillis ?: DEFAULT_SESSION_TIMEOUT_MILLIS
    private var appContext: Map<String, Any> = emptyMap()
    /**
     * Kept in shared preferences, so it stays the same across launches. It is null until onCreate
     * runs.
     */
    private var installationId: String? = null
    /**
     * Null outside a session, and events sent then carry no session block.
     */
    private var sessionId: String? = null
    private var sessionStart: Date? = null
    /**
     * Uses elapsedRealtime, which keeps counting during sleep and ignores changes to the wall
     * clock.
     */
    private var backgroundedAt: Long? = null

    fun onCreate(context: Context) {
        val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        installationId = preferences.getString(KEY_INSTALLATION_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_INSTALLATION_ID, it).apply() }
        // A null versionName and a failed lookup both become an empty string.
        val versionName = tryCatch { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
        appContext = mapOf("package" to context.packageName, "version" to (versionName ?: ""))
    }

    override fun startSession() {
        sessionId = UUID.randomUUID().toString()
        sessionStart = Date()
        // Clearing this stops a stale background time from ending the fresh session at the next
        // foreground.
        backgroundedAt = null
        onEvent(Event.create(SESSION_START_EVENT))
    }

    override fun endSession() {
        if (sessionId == null) return
        // Sent before the fields are cleared, so the end event still carries the ending session's
        // id and start.
        onEvent(Event.create(SESSION_END_EVENT))
        sessionId = null
        sessionStart = null
    }

    override fun resumeSession() {
        if (sessionId == null) startSession()
    }

    override fun onAppToBackground() {
        backgroundedAt = SystemClock.elapsedRealtime()
    }

    /** After more than the session timeout in the background, a new session starts. */
    override fun onAppToForeground() {
        // A foreground with no recorded background does nothing.
        val since = backgroundedAt ?: return
        backgroundedAt = null
        // Example: backgrounded at 1,000,000 ms and foregrounded at 2,900,000 ms gives 1,900,000 >
        // 1,800,000, so a new session starts. A gap of exactly 1,800,000 ms keeps the old session.
        if (SystemClock.elapsedRealtime() - since > sessionTimeoutMillis) {
            endSession()
            startSession()
        }
    }

    override fun onEvent(event: Event) {
        val events = configuration.events ?: return
        // An event with its own entry uses only those requests. The "*" list applies only to
        // events without an entry, not in addition.
        val requests = events[event.name] ?: events[ANY_EVENT] ?: return
        // Built on the caller's thread, so consent and session state are read at the time of the
        // event.
        val eventContext = eventContext(event)
        ExecutorPool.cpuExecutor.execute {
            for (request in requests) {
                // Each request gets its own copy of the top-level map. A failure in one request is
                // logged and does not stop the rest.
                tryCatch { send(request, HashMap(eventContext)) }
            }
        }
    }

    private fun eventContext(event: Event): HashMap<String, Any> {
        val attributes = HashMap<String, Any>()
        event.attributes?.let { map ->
            for (i in 0 until map.size()) {
                // Null values are skipped, so templates see those keys as missing.
                map.valueAt(i)?.let { attributes[map.keyAt(i)] = it }
            }
        }
        val consented = consentProvider.consentedKeys() ?: emptySet()
        for (key in configuration.consentKeys) {
            // Each consent key the user lacks removes all its attributes. For example, with
            // consent {a} and keys a and b, only b's attributes are removed.
            if (key !in consented) configuration.attributesForConsentKey(key).forEach { attributes.remove(it) }
        }

        val context = HashMap<String, Any>()
        context["event"] = mapOf("name" to event.name, "attributes" to attributes)
        context["attributes"] = attributes
        // The session start falls back to the current time if it is missing.
        sessionId?.let { id -> context["session"] = mapOf("id" to id, "start" to isoDate(sessionStart ?: Date())) }
        context["app"] = appContext
        context["device"] = listOfNotNull(
            "os" to "android",
            "os_version" to Build.VERSION.RELEASE,
            "model" to Build.MODEL,
            "user_agent" to userAgent,
            installationId?.let { "installation_id" to it },
        ).toMap()
        context["timestamp"] = isoDate(Date())
        // Null common values are dropped, because the context holds only non-null values.
        commonAttributes?.let { common -> context["common"] = common.filterValues { it != null }.mapValues { it.value!! } }
        // Bound parameters are written last, so one named like a built-in key, such as event,
        // replaces that key.
        configuration.boundParameters?.forEach { parameter ->
            parameter.value(consented)?.let { context[parameter.name] = it }
        }
        return context
    }

    private fun send(request: HttpAnalyticsEvent, context: HashMap<String, Any>) {
        // If the URL does not render or parse, the request is skipped without logging.
        val urlString = HttpEventMustacheBodyRenderer.renderTemplate(request.url, context) ?: return
        val url = URLDownload.getUrlFromString(urlString) ?: return
        val json = request.json ?: true
        val body = request.body?.let { HttpEventMustacheBodyRenderer.renderTemplate(it, context, json) }
        val headers = request.headers?.mapValues { HttpEventMustacheBodyRenderer.renderTemplate(it.value, context) }
        // An unknown method name is treated like an absent one: POST when there is a body,
        // otherwise GET.
        val method = request.method?.let { tryCatch(false) { URLDownload.RequestMethod.valueOf(it.uppercase(Locale.ROOT)) } }
            ?: if (body != null) URLDownload.RequestMethod.POST else URLDownload.RequestMethod.GET

        if (logRequests) Log.debug { "Analytics request: $method $url $body" }
        ExecutorPool.uiExecutor.execute {
            val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
            download.requestMethod = method
            download.setRequestHeader("User-Agent", userAgent)
            if (body != null) {
                download.bytesToUpload = body.toByteArray(Charsets.UTF_8)
                download.setRequestHeader("Content-Type", if (json) "application/json; charset=utf-8" else "text/plain; charset=utf-8")
            }
            // Headers the config gives win over the defaults above.
            headers?.forEach { (name, value) -> download.setRequestHeader(name, value) }
            download.listener = object : URLDownload.Listener {
                override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                    // Failures are only logged and are not retried.
                    if (!success) Log.warn { "Analytics request to $url failed: ${download.httpStatusCode} $error" }
                }
            }
            downloadQueue.queueDownload(download)
        }
    }

    /**
     * A new formatter is created on each call, since SimpleDateFormat is not thread-safe. The
     * output is in UTC, with milliseconds and a literal Z.
     */
    private fun isoDate(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    companion object {
        const val ANY_EVENT = "*"
        const val SESSION_START_EVENT = "Session start"
        const val SESSION_END_EVENT = "Session end"
        private const val DEFAULT_SESSION_TIMEOUT_MILLIS = 30L * 60 * 1000
        private const val PREFERENCES_NAME = "fi.selbenix.common.analytics"
        private const val KEY_INSTALLATION_ID = "installation_id"
    }
}
