/*
 * Checks the editions catalogue against the server. After launch, the test reaches the library's
 * Editions object and waits until the first full issue list holds both known issues. It then adds
 * an issue on the server and calls updateFeed, which must bring the issue in through a diff
 * request. Last, it asks for the paid issue while signed out: no file may come, and nothing may be
 * fetched for it.
 */
package fi.selbenix.editions

import fi.selbenix.booklibraryui.BookLibraryHolder
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest
import java.util.UUID

class EditionsCatalogueTest : AppTest() {
    private val free = UUID.fromString("30000000-0000-4000-8000-000000000001")
    private val paid = UUID.fromString("30000000-0000-4000-8000-000000000002")
    private val added = UUID.fromString("30000000-0000-4000-8000-000000000004")

    /** One flow, since the app's singletons live for the class's JVM: full list, diff by hash, refusal. */
    @Test
    fun catalogueFromFullListThenDiffAndNonFreeIssueRefusedForUnpaidAccount() {
        launch()
        assertTrue(waitFor { BookLibraryHolder.bookLibrary != null })
        val library = BookLibraryHolder.bookLibrary!!
        // Reaches the private editionsLibrary field by reflection; renaming that field makes
        // getDeclaredField throw before any assertion.
        val editions = library.javaClass.getDeclaredField("editionsLibrary").apply { isAccessible = true }.get(library) as Editions
        // toSet with containsAll makes the check pass whatever the order, and even with extra
        // issues listed.
        assertTrue(waitFor { editions.getEditionProvider().editions().toSet().containsAll(listOf(free, paid)) })
        assertTrue(server.log().any { it.contains("GET /editions/orgs/gazette/issues -> 200") })

        server.addIssue("""{"guid": "$added", "org": "gazette", "name": "Daily Gazette 3.12.2026", "product": "gazette-daily",
            "product_name": "Daily Gazette", "product_tag": "gazette", "publish_date": "2026-12-03T05:00:00",
            "is_available_free": true, "pages": 2, "color": "16a085"}""")
        var updated = false
        // The flag is set by the callback, but the wait also needs the added id in the provider,
        // so a callback without the new issue still fails.
        editions.updateFeed { updated = true }
        assertTrue(waitFor { updated && editions.getEditionProvider().editions().contains(added) })
        assertTrue(server.log().toString(), server.log().any { it.contains("/editions/orgs/gazette/issues/diff/") })

        var noEntitlements = false
        var other: String? = null
        editions.editionPresenter.downloadEdition(paid, object : DownloadProgressListener {
            override fun editionWillStartDownload(editionId: UUID) {}
            override fun editionDownloadProgress(editionId: UUID, progress: Float, isBeingPreparedForPresentation: Boolean, downloadedBytes: Long, totalBytes: Long) {}
            override fun editionDidDownload(editionId: UUID) { other = "downloaded" }
            override fun editionDidFailDownload(editionId: UUID, exception: Exception) { other = exception.toString() }
            override fun editionDidFailWithNoEntitlements(editionId: UUID) { noEntitlements = true }
        })
        // The wait is 40 s, not the default 20, and either outcome ends it; the assertion below
        // rejects only a completed download.
        assertTrue(waitFor(40) { noEntitlements || other != null })
        // Signed out, /dist/authenticate answers 401: no authorization blob, so the download fails before any file.
        assertTrue(other != "downloaded" && !editions.downloadedEditionsProvider.downloadedEditions().contains(paid))
        // Neither the file path nor download_info may appear in the log for the paid id.
        assertTrue(server.log().none { it.contains("/editions/files/$paid") || it.contains("download_info/$paid") })
    }
}
