/*
 * Takes a free issue through its life in the app. It downloads the issue, opens it in the reader
 * through the intent the presenter starts, and types and deletes crossword letters on page 3. It
 * reopens the issue to check that the letters stayed, then deletes the download. It downloads the
 * issue again and drops its book from the server's feed. After the app is sent to the background
 * and brought back, the download must be gone. The Listener flags and the reflected view models
 * are the state the waits poll.
 */
package fi.selbenix.editions

import fi.selbenix.booklibraryui.BookLibraryHolder
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import fi.selbenix.common.Guid
import fi.selbenix.maggio.reader.crosswords.PuzzleView
import fi.selbenix.maggio.reader.crosswords.PuzzleViewModel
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

    /**
     * Must run first: it sets activity, which openEdition later needs. It waits for book …0009,
     * the one the test removes from the feed at the end, and for the free issue.
     */
    private fun editions(): Editions {
        activity = launch()
        assertTrue(waitFor { BookLibraryHolder.bookLibrary?.book(Guid.newGuid("10000000-0000-4000-8000-000000000009")!!) != null })
        val library = BookLibraryHolder.bookLibrary!!
        val editions = library.javaClass.getDeclaredField("editionsLibrary").apply { isAccessible = true }.get(library) as Editions
        assertTrue(waitFor { editions.getEditionProvider().editions().contains(free) })
        return editions
    }

    /**
     * Each callback only sets a flag; a test polls these flags through waitFor, since downloads
     * finish on other threads.
     */
    private class Listener : DownloadProgressListener {
        var done = false; var failed: Exception? = null; var noEntitlements = false
        override fun editionWillStartDownload(editionId: UUID) {}
        override fun editionDownloadProgress(editionId: UUID, progress: Float, isBeingPreparedForPresentation: Boolean, downloadedBytes: Long, totalBytes: Long) {}
        override fun editionDidDownload(editionId: UUID) { done = true }
        override fun editionDidFailDownload(editionId: UUID, exception: Exception) { failed = exception }
        override fun editionDidFailWithNoEntitlements(editionId: UUID) { noEntitlements = true }
    }

    /**
     * Clicks Next, settling each time, until the pager shows "3 / 4", then waits for a PuzzleView
     * to appear in the tree.
     */
    private fun crosswordOnPage3(reader: android.app.Activity): PuzzleView {
        while (!texts(reader).contains("3 / 4")) { viewWithText(reader.window.decorView, "Next")!!.performClick(); settle(3) }
        var found: PuzzleView? = null
        assertTrue(waitFor { found = find(reader.window.decorView); found != null })
        return found!!
    }

    /**
     * Depth-first in child order: gives the first PuzzleView found, or null when the tree holds
     * none.
     */
    private fun find(view: View): PuzzleView? = view as? PuzzleView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * Reads the view's private viewModel by reflection and maps each box key to the character it
     * holds.
     */
    private fun chars(view: PuzzleView): Map<String, String> {
        val vm = view.javaClass.getDeclaredField("viewModel").apply { isAccessible = true }.get(view) as PuzzleViewModel
        return vm.boxViewModels.mapValues { it.value.char }
    }

    @Test
    fun freeIssueIsDownloadedOpenedItsCrosswordKeptAndDeleted() {
        val editions = editions()
        val listener = Listener()
        editions.editionPresenter.downloadEdition(free, listener)
        assertTrue(waitFor(90) { listener.done || listener.failed != null || listener.noEntitlements })
        assertNull(listener.failed); assertTrue(listener.done)
        assertTrue(editions.downloadedEditionsProvider.downloadedEditions().contains(free))
        // Starts as a non-null error, so assertNull below proves the callback ran and reported no
        // error.
        var opened: OpenError? = OpenError.EDITION_NOT_FOUND
        editions.editionPresenter.openEdition(free, activity) { opened = it }
        // openEdition starts the reader through the given activity; Robolectric only queues that
        // intent, so the test takes it and opens it itself.
        val intent = shadowOf(activity).nextStartedActivity
        assertNull(opened)
        val reader = open(intent)
        assertTrue(texts(reader).containsAll(listOf("Daily Gazette 1.12.2026", "1 / 4")))

        // A crossword's letter typed on page 3 is there when the page opens again. The next box's
        // letter, deleted with the keyboard's Delete back on that box, is gone and the first stays.
        val (box, next) = crosswordOnPage3(reader).let { view ->
            fun model() = view.javaClass.getDeclaredField("viewModel").apply { isAccessible = true }.get(view) as PuzzleViewModel
            // The box rect is shifted by the view's left and top to give view-local touch
            // coordinates; a down and an up at one point make a tap.
            fun tap(box: PuzzleViewModel.BoxVM) {
                val x = box.rect.exactCenterX() - view.left; val y = box.rect.exactCenterY() - view.top
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
                settle(3)
            }
            // Typed letters reach the puzzle through its first child, an EditText.
            val editText = view.getChildAt(0) as EditText
            val box = model().boxViewModels.values.first()
            tap(box)
            editText.append("K")
            settle(3)
            // After "K" fills the first box, the box that is active now is the one taken as the
            // next box.
            val next = model().activeBoxView!!
            editText.append("L")
            settle(3)
            // Tapping the next box again makes it active, so the Delete below clears it and not
            // the first box.
            tap(next)
            // The keyboard's Delete reaches the edit text later, through the window, as the system sends it.
            val connection = editText.onCreateInputConnection(EditorInfo()) as InputConnectionWrapper
            // The wrapped target posts the key event to the EditText, so the Delete arrives only
            // at the following settle, as a queued event.
            connection.setTarget(object : InputConnectionWrapper(null, false) {
                override fun sendKeyEvent(event: KeyEvent) = editText.post { editText.dispatchKeyEvent(event) }
            })
            connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
            settle(3)
            box.id to next.id
        }
        reader.finish()
        settle(3)
        editions.editionPresenter.openEdition(free, activity) { opened = it }
        val again = open(shadowOf(activity).nextStartedActivity)
        // waitFor allows for the reopened page loading its saved letters; the first box must still
        // hold "K".
        assertTrue(waitFor { chars(crosswordOnPage3(again))[box] == "K" })
        assertEquals("", chars(crosswordOnPage3(again))[next])
        again.finish()
        settle(3)
        var deleted = false
        // The callback only sets a flag; the check below runs once the wait sees it.
        editions.downloadedEditionsManager.deleteEdition(free) { deleted = true }
        assertTrue(waitFor { deleted })
        assertTrue(!editions.downloadedEditionsProvider.downloadedEditions().contains(free))

        // Downloaded again, it goes when its book leaves the content feed and the app, back in
        // the foreground, takes in the new feed.
        val redownload = Listener()
        editions.editionPresenter.downloadEdition(free, redownload)
        assertTrue(waitFor(90) { redownload.done || redownload.failed != null })
        assertTrue(editions.downloadedEditionsProvider.downloadedEditions().contains(free))
        server.removeItem("10000000-0000-4000-8000-000000000009")
        // Lets the app's pending activity starts and finishes happen before the lifecycle cycle
        // below.
        device.follow()
        // The pause and stop, then the restart and resume, are what the app treats as coming back
        // to the foreground, which reloads the feed.
        device.top!!.pause().stop()
        settle(3)
        device.top!!.restart().resume()
        assertTrue(waitFor(30) { !editions.downloadedEditionsProvider.downloadedEditions().contains(free) })
    }
}
