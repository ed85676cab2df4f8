package fi.syrinex.julkaisut

import fi.selbenix.booksappui.BooksAppActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest

class AppStartTest : AppTest() {
    @Test
    fun startShowsTheFeaturedCompositionOfTheServedFeed() {
        val activity = launch()
        assertTrue(activity is BooksAppActivity)
        assertTrue(waitFor { texts(activity).contains("Morning Coffee") })
        assertTrue(texts(activity).contains("Book of the week"))
    }
}
