package fi.selbenix.editions

import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.common.Guid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import testsupport.AppTest
import java.util.UUID

class EditionsJobTest : AppTest() {
    private val free = UUID.fromString("30000000-0000-4000-8000-000000000001")
    private val paid = UUID.fromString("30000000-0000-4000-8000-000000000002")

    private lateinit var activity: android.app.Activity

    private fun editions(): Editions {
        activity = launch()
        assertTrue(waitFor { BookLibraryHolder.bookLibrary?.book(Guid.newGuid("10000000-0000-4000-8000-000000000009")!!) != null })
        val library = BookLibraryHolder.bookLibrary!!
        val editions = library.javaClass.getDeclaredField("editionsLibrary").apply { isAccessible = true }.get(library) as Editions
        assertTrue(waitFor { editions.getEditionProvider().editions().contains(free) })
        return editions
    }

    private class Listener : DownloadProgressListener {
        var done = false; var failed: Exception? = null; var noEntitlements = false
        override fun editionWillStartDownload(editionId: UUID) {}
        override fun editionDownloadProgress(editionId: UUID, progress: Float, isBeingPreparedForPresentation: Boolean, downloadedBytes: Long, totalBytes: Long) {}
        override fun editionDidDownload(editionId: UUID) { done = true }
        override fun editionDidFailDownload(editionId: UUID, exception: Exception) { failed = exception }
        override fun editionDidFailWithNoEntitlements(editionId: UUID) { noEntitlements = true }
    }

    @Test
    fun freeIssueIsDownloadedOpenedOnItsPagesAndDeleted() {
        val editions = editions()
        val listener = Listener()
        editions.editionPresenter.downloadEdition(free, listener)
        assertTrue(waitFor(40) { listener.done || listener.failed != null || listener.noEntitlements })
        assertNull(listener.failed); assertTrue(listener.done)
        assertTrue(editions.downloadedEditionsProvider.downloadedEditions().contains(free))
        var opened: OpenError? = OpenError.EDITION_NOT_FOUND
        editions.editionPresenter.openEdition(free, activity) { opened = it }
        val intent = shadowOf(activity).nextStartedActivity
        assertNull(opened)
        val reader = open(intent)
        assertTrue(texts(reader).containsAll(listOf("Daily Gazette 1.12.2026", "1 / 4")))
        var deleted = false
        editions.downloadedEditionsManager.deleteEdition(free) { deleted = true }
        assertTrue(waitFor { deleted })
        assertTrue(!editions.downloadedEditionsProvider.downloadedEditions().contains(free))
    }
}
