/*
 * Checks the main screen's navigation under Robolectric. With storage permission granted before
 * the activity is built, each tile click starts the matching screen, and the rate tile starts a
 * view intent at the store's details page. Without that permission, a click asks for both storage
 * permissions and starts nothing. Both tests read outcomes through tap.
 */
package dalvoto.audio.videotoaudio.ui.main

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.ui.audio.AudioActivity
import dalvoto.audio.videotoaudio.ui.collection.CollectionActivity
import dalvoto.audio.videotoaudio.ui.video.VideoActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Clicks the view and pops the oldest intent the activity has started since the last pop, or
     * returns null if there is none. A tap that started nothing therefore returns null.
     */
    private fun tap(activity: MainActivity, id: Int): Intent? {
        activity.findViewById<ImageView>(id).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun withPermissionEachEntryOpensItsScreenAndRateOpensTheStore() {
        // The grant comes before setupActivity, so the screen already holds the permission when it
        // is created.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(*MainActivity.PERMISSION_EXTERNAL_STORAGE)
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        assertEquals(VideoActivity::class.java.name, tap(activity, R.id.iv_video_to_audio)!!.component!!.className)
        assertEquals(AudioActivity::class.java.name, tap(activity, R.id.iv_audio_edit)!!.component!!.className)
        assertEquals(CollectionActivity::class.java.name, tap(activity, R.id.iv_collection)!!.component!!.className)
        val rate = tap(activity, R.id.iv_rate)!!
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(Uri.parse("market://details?id=dalvoto.audio.videotoaudio"), rate.data)
    }

    @Test
    fun withoutPermissionATapAsksForItAndOpensNothing() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // Setup may already ask for permission at start, so that request is kept to tell it apart
        // from the one the tap makes.
        val askedAtStart = shadowOf(activity).lastRequestedPermission
        // Intents started during setup are dropped, so a null from tap can only mean the click
        // itself started nothing.
        shadowOf(activity).clearNextStartedActivities()
        assertNull(tap(activity, R.id.iv_video_to_audio))
        val request = shadowOf(activity).lastRequestedPermission
        // The tap must make a request of its own, not leave the start's request as the latest; a
        // null start request also passes this check.
        assertNotSame(askedAtStart, request)
        assertArrayEquals(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            request.requestedPermissions
        )
    }
}
