package fi.selbenix.common.urldownload

import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/** The appconfig's network error reporting switch decides whether a failed download is reported. */
class NetworkErrorReportingTest : AppTest() {
    private fun fetchMissing(): Boolean {
        var done = false
        val download = AppdataNetworkingHolder.INSTANCE.appdataNetworking.downloadToMemory(URL(server.baseUrl() + "/missing/a/b/c"))
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) { done = true }
        }
        AppdataNetworkingHolder.INSTANCE.appdataNetworking.queueDownload(download)
        return waitFor { done }
    }

    @Test
    fun aFailedDownloadIsReportedOnlyWhileTheAppconfigAllowsIt() {
        launch()
        // The reports the error reporting hands to Sentry, kept here instead of sent (there is no Sentry server).
        val reports = CopyOnWriteArrayList<String>()
        Sentry.getCurrentHub().options.setBeforeSend { event, _ -> reports.add(event.message?.formatted ?: ""); null }
        // The served appconfig switches network error reporting off.
        assertTrue(fetchMissing())
        settle(2)
        assertEquals(listOf<String>(), reports)
        // A later appconfig, read on the next foreground, switches it on.
        server.setAppconfigValue("network_error_reporting_disabled", "false")
        controller.pause().stop()
        controller.start().resume()
        assertTrue(waitFor { UrlDownloadQueueSettings.isErrorReportingDisabled.not() })
        assertTrue(fetchMissing())
        assertTrue(waitFor { reports.isNotEmpty() })
        assertEquals("HTTP status code 404 for URL: ${server.baseUrl()}/missing/a/b", reports[0])
    }
}
