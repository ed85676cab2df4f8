package fi.selbenix.booklibraryui

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.ISlotAdSelector
import fi.selbenix.editions.internal.ads.AdManagerHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import testsupport.AppTest

class AnalyticsJobsTest : AppTest() {
    companion object {
        /** The served config's first-launch template, also showing the consent-bound parameter (set before the app starts). */
        @JvmStatic
        @BeforeClass
        fun firstLaunchTemplate() {
            server.setAppconfigValue("analytics_config", """{"events": {"First launch": [{"url": "{{base}}/analytics/events",
                "method": "POST", "body": "{\"event\": \"{{event.name}}\", \"consent\": {{analytics_consent}}, \"attributes\": {{{attributes}}}}"}]},
                "bound_parameters": [{"type": "consent", "name": "analytics_consent", "key": "analytics"}]}""")
        }
    }

    @Test
    fun firstLaunchIsPostedWithItsRenderedBodyAndTheConsentRule() {
        launch()
        assertTrue(waitFor { server.analyticsEvents().isNotEmpty() })
        // No consent is known, so the bound parameter says false.
        assertEquals("""{"event": "First launch", "consent": false, "attributes": {}}""", server.analyticsEvents()[0])
    }

    @Test
    fun selectorScriptAnswersThroughSlotAdSelector() {
        launch()
        val field = AdManager::class.java.getDeclaredField("slotAdSelector").apply { isAccessible = true }
        assertTrue(waitFor { field.get(AdManagerHolder.adManager()) != null })
        val selector = field.get(AdManagerHolder.adManager()) as ISlotAdSelector
        selector.setState("""{"seen":3}""")
        assertEquals("""{"seen":3}""", selector.getState())
        assertEquals("[]", selector.getAdList())
        assertNull(selector.getAd("top"))
    }
}

class BillingAnalyticsJobTest : AppTest() {
    @Test
    fun audioProgressReachesTheServerThroughTheAdsStandIn() {
        launch()
        // As the player service broadcasts its play position: started at 1 s, 30 s played by 31 s.
        val broadcaster = fi.selbenix.booklibraryui.audiobooks.PlayerAnalyticsEventBroadcaster(
            org.robolectric.RuntimeEnvironment.getApplication(), "10000000-0000-4000-8000-000000000004")
        broadcaster.sendPlaybackStarted(1000)
        broadcaster.sendPlaybackProgress(31000)
        assertTrue(waitFor { server.adEvents().isNotEmpty() })
        val event = org.json.JSONObject(server.adEvents()[0])
        assertEquals("book", event.getString("category"))
        assertEquals("""["audio","progress"]""", event.getJSONArray("names").toString())
        assertEquals("10000000-0000-4000-8000-000000000004", event.getJSONObject("attributes").getString("guid"))
        assertEquals(30, event.getJSONObject("attributes").getInt("seconds"))
    }
}

class ReviewPromptJobTest : AppTest() {
    private fun opportune(prompt: ReviewPrompt): Boolean? {
        var result: Boolean? = null
        prompt.opportuneMomentForReviewPrompt().subscribe { it -> result = it }
        waitFor { result != null }
        return result
    }

    @Test
    fun thresholdsOfTheAppconfigAndTheReadBooksCountDecide() {
        launch()
        assertTrue(waitFor { Provider.reviewPrompt.get()?.value != null })
        val prompt = Provider.reviewPrompt.get()!!.value!!
        assertEquals(2, prompt.reviewPromptConfig.minimumBooksRead)
        // No books read yet: fewer than the appconfig's two.
        assertEquals(false, opportune(prompt))
        // As a later appconfig with no read-books minimum sets it: the check the app makes on going to the
        // background finds the prompt due and the activity asks Play review, whose failure here is only logged.
        prompt.reviewPromptConfig = prompt.reviewPromptConfig.copy(minimumBooksRead = 0)
        var due = false
        BookLibraryController.opportuneMomentForReviewPrompt.subscribe { due = true }
        fi.selbenix.common.Log.level = fi.selbenix.common.Log.DEBUG
        BookLibraryController.checkForReviewPrompt()
        assertTrue(waitFor { due })
        // The activity asked Play review, whose failure here takes the code's failure path.
        assertTrue(waitFor { org.robolectric.shadows.ShadowLog.getLogs().any { it.msg.contains("Could not show review prompt") } })
        // Then the 30-day pause holds.
        assertEquals(false, opportune(prompt))
    }
}
