package fi.syrinex.julkaisut

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import fi.selbenix.booksappui.BooksAppActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import testsupport.AppTest

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {
    @Test
    fun startShowsTheFeaturedCompositionOfTheServedFeedAndAChangedOneAfterAForegroundRefresh() {
        val activity = launch()
        assertTrue(activity is BooksAppActivity)
        assertTrue(waitFor { texts(activity).contains("Morning Coffee") })
        assertTrue(texts(activity).contains("Book of the week"))
        // A cover reaches its image view through Picasso over the Cronet stand-in: the served
        // solid PNG in the book's colour (The Lighthouse Keeper's, 3a7bd3).
        val lighthouse = Color.rgb(0x3a, 0x7b, 0xd3)
        assertTrue(waitFor { imageColors(activity.window.decorView).contains(lighthouse) })
        assertTrue(server.log().any { it.contains("/images/cover-10000000-0000-4000-8000-000000000001") })

        // A changed feed on the server shows after a foreground refresh. (One app per JVM: the
        // app's singletons outlive a second test's application.)
        server.setFeedValue("compositions", """[{"name": "featured", "members": [{"book_id": "10000000-0000-4000-8000-000000000001",
            "title": "Book of the month"}]}, {"name": "podcasts", "members": []}]""")
        // The app goes to the background and comes back, as its lifecycle code sees it.
        controller.pause().stop()
        settle()
        controller.restart().resume()
        assertTrue(waitFor { texts(activity).contains("Book of the month") })
        assertFalse(texts(activity).contains("Book of the week"))
    }

    /** The centre colours of the bitmaps the image views show. */
    private fun imageColors(view: View): List<Int> {
        val own = ((view as? ImageView)?.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { imageColors(group.getChildAt(it)) } }
        return listOfNotNull(own) + children.orEmpty()
    }
}
