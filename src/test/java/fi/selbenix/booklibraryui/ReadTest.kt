/*
 * Walks a free e-book from its details screen into the reader, checks that one forward page turn
 * is stored as a position and shown in the page counter, then opens the contents list. The book is
 * looked up only after the library has loaded it, because book(guid) returns null before that.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Intent
import android.view.View
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.common.Guid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import testsupport.AppTest

/** A free e-book opened from its details through BookLoadingController into the reader stand-in. */
class ReadTest : AppTest() {
    private val guid = Guid.newGuid("10000000-0000-4000-8000-000000000001")!!

    @Test
    fun freeEbookOpensInTheReaderAndAPageChangeReachesThePositionStore() {
        val activity = launch()
        assertTrue(waitFor { BookLibraryHolder.bookLibrary?.book(guid) != null })
        BookLibraryController.openFragmentInCurrentTab(BookDetailsFragment.createBookDetailsFragment(BookLibraryHolder.bookLibrary!!.book(guid)!!))
        settle()
        activity.findViewById<View>(R.id.bookDetailsReadButton).performClick()
        var intent: Intent? = null
        // The intent is carried over between polls because each nextStartedActivity call removes
        // the intent it returns, so a later poll that gets null would otherwise lose the reader's
        // intent.
        assertTrue(waitFor(30) { intent = shadowOf(activity).nextStartedActivity ?: intent; intent?.component?.className?.endsWith("ReaderActivity") == true })
        val reader: Activity = open(intent!!)
        assertTrue(texts(reader).toString(), texts(reader).contains("The Lighthouse Keeper"))
        viewWithText(reader.window.decorView, ">")!!.performClick()
        var page: Int? = null
        // positions hands its marker to a callback, and page stays null until a marker exists;
        // pageIndex counts from zero, so the single ">" press should give 1.
        assertTrue(waitFor { BookLibraryHolder.bookLibrary!!.positions(guid) { marker, _ -> page = marker?.pageIndex }; page == 1 })
        // The total after " / " is read back from the same label, so this checks only that the
        // current page reads 2.
        assertEquals("2 / ${texts(reader).first { it.contains(" / ") }.substringAfter(" / ")}", texts(reader).first { it.contains(" / ") })
        // The contents list each chapter under its own heading.
        viewWithText(reader.window.decorView, "\u2630")!!.performClick()
        assertTrue(texts(reader).toString(), waitFor { texts(reader).containsAll(listOf("Chapter 1", "Chapter 2", "Chapter 3")) })
    }
}
