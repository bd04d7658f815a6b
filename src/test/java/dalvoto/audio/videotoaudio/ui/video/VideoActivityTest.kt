/*
 * Checks the video picker. Rows are put in a test media store through TestHost, and Robolectric's
 * media extractor is told which tracks each file has. The list must keep only videos that have a
 * sound track, last at least 1000 ms and are not empty, ordered by the store's fourth argument
 * from highest to lowest. Tapping a thumbnail must open ConvertVideoActivity with that video's
 * path. With no videos, the list stays empty and the loading dialog is dismissed.
 */
package dalvoto.audio.videotoaudio.ui.video

import android.media.MediaFormat
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {
    /** The host's media extractor finds a picture track, and a sound track where there is one. */
    private fun tracks(path: String, sound: Boolean) {
        val source = DataSource.toDataSource(path)
        // Only the track formats matter here, so the sample data is empty.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 160, 120), ByteArray(0))
        if (sound) ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(0))
    }

    @Test
    fun listsVideosWithSoundOfASecondOrMoreByDateTakenAndOpensTheTappedOne() {
        val store = TestHost.setUp()
        val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        store.add(videos, "/DCIM/old.mp4", 5000, 100)
        // At 999 ms this video is just under a second and must be left out.
        store.add(videos, "/DCIM/short.mp4", 999, 200)
        store.add(videos, "/DCIM/mute.mp4", 5000, 300)
        store.add(videos, "/DCIM/new.mp4", 61000, 400)
        // This video has a sound track and enough length, but its size of 0 must keep it out.
        store.add(videos, "/DCIM/empty.mp4", 5000, 500, size = 0)
        for (name in listOf("old", "short", "new", "empty")) tracks("/DCIM/$name.mp4", sound = true)
        tracks("/DCIM/mute.mp4", sound = false)

        val activity = Robolectric.setupActivity(VideoActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.rc_media)
        val adapter = list.adapter as VideoAdapter
        TestHost.runUntil { adapter.itemCount > 0 && list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(listOf("/DCIM/new.mp4", "/DCIM/old.mp4"), (0 until adapter.itemCount).map { adapter.getItem(it).path })
        // The one cursor the load opened must be closed once the list is filled.
        assertTrue(store.cursors.single().isClosed)
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        val item = list.findViewHolderForAdapterPosition(0)!!.itemView
        // 61000 ms shows as one minute and one second.
        assertEquals("01:01", item.findViewById<TextView>(R.id.tv_duration).text)
        item.findViewById<ImageView>(R.id.iv_thumb).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ConvertVideoActivity::class.java.name, started.component!!.className)
        assertEquals("/DCIM/new.mp4", started.getStringExtra("extra_media"))
    }

    @Test
    fun withNoVideoTheListIsEmptyAndNoDialogStays() {
        TestHost.setUp()
        val activity = Robolectric.setupActivity(VideoActivity::class.java)
        // The loading dialog must be dismissed even when the query finds nothing.
        TestHost.runUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.rc_media).adapter!!.itemCount)
    }
}
