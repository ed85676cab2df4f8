package fi.selbenix.booklibraryui

import android.content.ComponentName
import android.content.Intent
import android.view.View
import androidx.media.MediaBrowserServiceCompat
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.common.Guid
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testsupport.AppTest

/**
 * E25: a free audiobook opened from its details through BookLoadingController into the player screen.
 * (Playback itself does not yet start under the host: the player's media browser never connects to
 * the service bound here, so the playing state, speed, sleep timer and notification are not tested.)
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ListenTest : AppTest() {
    @Test
    fun freeAudiobookOpensInThePlayerScreen() {
        val activity = launch()
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(AudiobookPlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudiobookPlayerService::class.java),
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        val guid = Guid.newGuid("10000000-0000-4000-8000-000000000003")!!
        assertTrue(waitFor { BookLibraryHolder.bookLibrary?.book(guid) != null })
        BookLibraryController.openFragmentInCurrentTab(BookDetailsFragment.createBookDetailsFragment(BookLibraryHolder.bookLibrary!!.book(guid)!!))
        settle()
        activity.findViewById<View>(R.id.bookDetailsListenButton).performClick()
        var intent: Intent? = null
        assertTrue(waitFor(30) { intent = shadowOf(activity).nextStartedActivity ?: intent; intent?.component?.className?.endsWith("AudiobookPlayerActivity") == true })
        val player = open(intent!!)
        assertTrue(texts(player).toString(), texts(player).containsAll(listOf("Stories for the Road", "Mika Lahti")))
    }
}
