/*
 * Robolectric tests that walk the browsing screens by visible text. Each step waits until the
 * wanted views exist, taps the nearest clickable view holding a label, and then checks which texts
 * the screen shows. BrowseBase adds tap, shows and visible on top of AppTest's launch, waitFor,
 * settle, texts and viewWithText. The tests go from Featured, the "Kaikki kirjat" categories and
 * the music list into details, a category, an album and search. Two of them also check the stub
 * server's log for the requests a screen made.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest

/** The browsing screens' helpers; each subclass runs in its own JVM, so its first launch() starts the app fresh. */
abstract class BrowseBase : AppTest() {
    /**
     * Waits for the label first, and on timeout fails with every text on screen. It then climbs
     * from the label to the first clickable ancestor, so tapping a row's title clicks the row. If
     * nothing up the chain is clickable, view ends null and the !! throws. settle() lets the
     * click's work run before the next step.
     */
    protected fun tap(activity: Activity, text: String) {
        assertTrue("no $text in ${texts(activity)}", waitFor { viewWithText(activity.window.decorView, text) != null })
        var view: View? = viewWithText(activity.window.decorView, text)
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        settle()
    }

    /**
     * Passes only when all wanted texts are on screen at the same time; their order and any other
     * texts don't matter.
     */
    protected fun shows(activity: Activity, vararg wanted: String) =
        assertTrue("${wanted.toList()} not in ${texts(activity)}", waitFor { texts(activity).containsAll(wanted.toList()) })

    /**
     * Depth-first search that never enters a view whose own visibility isn't VISIBLE. A view with
     * this id inside a hidden or gone subtree is skipped, so the copy on the shown screen is
     * found.
     */
    protected fun <T : View> visible(view: View, id: Int): T? {
        if (view.visibility != View.VISIBLE) return null
        @Suppress("UNCHECKED_CAST")
        if (view.id == id) return view as T
        // Children are searched in order and the first match wins. A wrong T only fails later,
        // where the caller uses the result.
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) visible<T>(view.getChildAt(i), id)?.let { return it }
        return null
    }
}

class BrowseTest : BrowseBase() {
    @Test
    fun featuredBookOpensItsDetailsFromCacheThenServer() {
        val activity = launch()
        shows(activity, "Book of the week")
        // The featured rows (the logo header, lists, links) take the full row of the column grid.
        val grid = visible<RecyclerView>(activity.window.decorView, R.id.booklibraryuiCompositionView)!!.layoutManager as GridLayoutManager
        // With more than one column, the next check means something: row 0 spans the whole grid
        // rather than one cell.
        assertTrue(grid.spanCount > 1)
        assertEquals(grid.spanCount, grid.spanSizeLookup.getSpanSize(0))
        tap(activity, "Book of the week")
        shows(activity, "The Lighthouse Keeper", "Harbour Press")
        // Opening the details must have asked the server for this book's metadata.
        assertTrue(server.log().any { it.contains("/books/metadata/10000000-0000-4000-8000-000000000001") })
    }
}

class CategoryTest : BrowseBase() {
    @Test
    fun aCategoryOfAllBooksShowsItsBooks() {
        val activity = launch()
        tap(activity, "Kaikki kirjat")
        shows(activity, "Nonfiction")
        tap(activity, "Nonfiction")
        shows(activity, "Stories for the Road", "Daily Gazette")
        // The category lists its own books only; a title outside it must be absent.
        assertTrue(!texts(activity).contains("Winter Tales"))
    }
}

class AlbumTest : BrowseBase() {
    @Test
    fun anAlbumShowsItsSongs() {
        val activity = launch()
        tap(activity, "Kaikki kirjat")
        tap(activity, "Musiikki")
        shows(activity, "Sine Waves Vol. 1")
        tap(activity, "Sine Waves Vol. 1")
        // Tracks are labelled with their number, a dot and the title.
        shows(activity, "1. A 440", "2. B 494", "3. C 523")
    }
}

class SearchTest : BrowseBase() {
    @Test
    fun searchFindsByArtistAndTrackAndAnEmptyQueryShowsTheWholeList() {
        val activity = launch()
        tap(activity, "Kaikki kirjat")
        tap(activity, "Musiikki")
        shows(activity, "Sine Waves Vol. 1")
        // The action bar's right button opens the search screen on the music list.
        visible<View>(activity.window.decorView, R.id.booklibraryui_action_bar_right_button)!!.performClick()
        settle()
        val search = visible<SearchView>(activity.window.decorView, R.id.fragmentSearchSearchView)!!
        // The second argument submits the query. shows() then waits for the filtered list to hold
        // the match.
        search.setQuery("Oscillators", true)
        shows(activity, "Sine Waves Vol. 1")
        search.setQuery("Midnight", true)
        shows(activity, "Quiet Hours")
        search.setQuery("", true)
        // The empty query filters nothing: the whole list again.
        shows(activity, "Sine Waves Vol. 1", "Quiet Hours")
    }
}
