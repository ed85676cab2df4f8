package fi.selbenix.editions

import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.Guid
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import testsupport.AppTest

/** An edition opened from the library, as its Read button does, logs its page displays to the ads stand-in. */
class EditionAnalyticsTest : AppTest() {
    @Test
    fun aPageTurnedInAnEditionOpenedFromTheLibraryReachesTheAdsStandIn() {
        val main = launch()
        val guid = Guid.newGuid("10000000-0000-4000-8000-000000000009")!!
        assertTrue(waitFor { BookLibraryHolder.bookLibrary?.book(guid) != null })
        val entry = BookLibraryHolder.bookLibrary!!.book(guid)!!
        while (shadowOf(main).nextStartedActivity != null) Unit
        // The first Read press downloads the issue; once its download has finished (the catalogue calls it presentable
        // while it is still being prepared, and a press then goes unanswered), a press opens it.
        Provider.bookLoadingController.openEdition(entry, main)
        assertTrue(waitFor(90) { entry.editionPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE && entry.editionLoadingState == null })
        Provider.bookLoadingController.openEdition(entry, main)
        var intent: android.content.Intent? = null
        assertTrue(waitFor { intent = shadowOf(main).nextStartedActivity; intent != null })
        val reader = open(intent!!)
        assertTrue(texts(reader).contains("1 / 4"))
        viewWithText(reader.window.decorView, "Next")!!.performClick()
        assertTrue(waitFor { server.adEvents().isNotEmpty() })
        val event = JSONObject(server.adEvents()[0])
        assertEquals("""["edition","page","display"]""", event.getJSONArray("names").toString())
        assertEquals(guid.toString(), event.getJSONObject("attributes").getString("guid"))
        assertEquals(4, event.getJSONObject("attributes").getInt("pages"))
    }
}
