/*
 * Fills the fake media store with three audio rows and checks AudioActivity's list. Rows under
 * 3000 ms are dropped and the rest are ordered by date_added, newest first. The query's cursor
 * must be closed, and tapping a row opens ConvertVideoActivity in audio mode with that path.
 */
package dalvoto.audio.videotoaudio.ui.audio

import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.TestHost
import dalvoto.audio.videotoaudio.ui.convertvideo.ConvertVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioActivityTest {
    @Test
    fun listsAudioOfThreeSecondsOrMoreNewestFirstAndOpensTheTappedOneInAudioMode() {
        val store = TestHost.setUp()
        val audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // old.mp3 is exactly 3000 ms and stays. short.mp3 is 2999 ms and is left out though its
        // date, 30, is the newest, so the order is seen only between new.wav (20) and old.mp3
        // (10).
        store.add(audio, "/Music/old.mp3", 3000, 10)
        store.add(audio, "/Music/short.mp3", 2999, 30)
        store.add(audio, "/Music/new.wav", 200000, 20)

        val activity = Robolectric.setupActivity(AudioActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.rc_media)
        val adapter = list.adapter as AudioAdapter
        // The main looper is run until the first row has a view holder, since the list may fill
        // after setup returns.
        TestHost.runUntil { adapter.itemCount > 0 && list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(listOf("/Music/new.wav", "/Music/old.mp3"), (0 until adapter.itemCount).map { adapter.getItem(it).path })
        assertTrue(store.cursors.single().isClosed)

        val item = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("new.wav", item.findViewById<TextView>(R.id.tv_name).text)
        assertEquals("wav", item.findViewById<TextView>(R.id.tv_format).text)
        // Rows on this screen show no more-button.
        assertEquals(View.GONE, item.findViewById<ImageView>(R.id.iv_more).visibility)
        item.findViewById<ConstraintLayout>(R.id.ln_audio).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ConvertVideoActivity::class.java.name, started.component!!.className)
        assertEquals("/Music/new.wav", started.getStringExtra("extra_media"))
        assertFalse(started.getBooleanExtra("extra_is_video", true))
    }
}
