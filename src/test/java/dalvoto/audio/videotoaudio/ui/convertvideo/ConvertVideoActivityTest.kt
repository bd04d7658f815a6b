/*
 * Drives ConvertVideoActivity on a 6-second video and on an 8-second mp3, both made with ffmpeg.
 * The video test drags the trim bar's thumbs, picks a format and a bitrate, names the output and
 * checks the extras that reach SaveAudioActivity. It then checks that too short a range is refused
 * and that nothing stays scheduled once the screen is destroyed. The audio test checks that an
 * untrimmed length is refused and that the rename dialog rejects an empty or taken name and stays
 * open. A fresh name must then open SaveTrimAudioActivity.
 */
package dalvoto.audio.videotoaudio.ui.convertvideo

import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import androidx.core.content.ContextCompat
import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.TestHost
import dalvoto.audio.videotoaudio.ui.save.SaveAudioActivity
import dalvoto.audio.videotoaudio.ui.save.SaveTrimAudioActivity
import dalvoto.audio.videotoaudio.uitls.Constants
import kotlinx.android.synthetic.main.activity_convert_video.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConvertVideoActivityTest {
    @Test
    fun onAVideoTheRangeFormatAndBitrateChosenReachTheSaveScreenAndTooShortARangeIsRefused() {
        TestHost.setUp()
        val video = TestHost.video(6)
        val controller = Robolectric.buildActivity(
            ConvertVideoActivity::class.java, Intent().putExtra("extra_media", video.path)
        ).create()
        val activity = controller.get()
        // Convert tapped after create alone, before start and resume, is refused with the video
        // error toast.
        activity.tv_convert.performClick()
        assertEquals(activity.getString(R.string.mess_video_error), TestHost.toast())
        controller.start().resume().visible()

        TestHost.runUntil { activity.tv_time_end.text == "00:06" }
        // One thumbnail per second arrives, 6 for 6 s, matching the frames TestHost.video
        // registers.
        TestHost.runUntil { activity.sb_trim_ranger.bitmaps?.size == 6 }

        val bar = activity.sb_trim_ranger
        // The track is inset by _8sdp on each side, so width is its usable length. Dragging the
        // left thumb half of it puts the start at 3 s of 6.
        val left = activity.resources.getDimension(R.dimen._8sdp)
        val width = bar.width - 2 * left
        TestHost.drag(bar, left, left + width / 2)
        assertEquals("00:03", activity.tv_time_start.text)
        // Moving the right thumb back a quarter of the track takes the end from 6 s to 4.5 s,
        // which shows as 00:04.
        TestHost.drag(bar, bar.width - left, bar.width - left - width / 4)
        assertEquals("00:04", activity.tv_time_end.text)

        val accent = ContextCompat.getColor(activity, R.color.colorAccent)
        val white = ContextCompat.getColor(activity, R.color.color_white)
        activity.tv_format_mp3.performClick()
        activity.tv_bitrate64.performClick()
        // The chosen format and bitrate are drawn in the accent colour, and every other choice in
        // white.
        assertEquals(
            listOf(white, accent, white, white, white, accent, white, white, white),
            listOf(
                activity.tv_format_aac, activity.tv_format_mp3, activity.tv_format_m4a, activity.tv_format_wav,
                activity.tv_format_flac, activity.tv_bitrate64, activity.tv_bitrate94, activity.tv_bitrate128,
                activity.tv_bitrate192
            ).map { it.currentTextColor }
        )

        val started = TestHost.convertAs(activity, "song")!!
        assertEquals(SaveAudioActivity::class.java.name, started.component!!.className)
        assertEquals("song", started.getStringExtra("extra_name_audio"))
        assertEquals(video.path, started.getStringExtra("extra_media"))
        assertEquals("mp3", started.getStringExtra("extra_type"))
        assertEquals(64000, started.getIntExtra("extra_kbps", 0))
        assertEquals(3000.0, started.getIntExtra("extra_start", -1).toDouble(), 100.0)
        assertEquals(4500.0, started.getIntExtra("extra_end", -1).toDouble(), 100.0)

        // Dragging the left thumb from the middle to the bar's end leaves too short a range. It is
        // refused with the same toast, the second toast shown.
        TestHost.drag(bar, left + width / 2, bar.width.toFloat())
        activity.tv_convert.performClick()
        assertEquals(activity.getString(R.string.mess_video_error), TestHost.toast())
        assertEquals(2, ShadowToast.shownToastCount())

        // With its thumbnails given, the thumbnail thread has ended; once the screen is gone,
        // nothing of it stays scheduled on the main thread.
        TestHost.runUntil(5) {
            // Waits up to 5 s until no thread's stack holds a LoadThumbVideoThread frame.
            Thread.getAllStackTraces().values.none { stack -> stack.any { it.className == LoadThumbVideoThread::class.java.name } }
        }
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        // After destroy and 5 s of looper time, no task is left on the main looper.
        assertEquals(Duration.ZERO, ShadowLooper.shadowMainLooper().nextScheduledTaskTime)
    }

    @Test
    fun onAnAudioTheWholeLengthIsNoTrimAndTheRenameDialogWantsANewName() {
        TestHost.setUp()
        val audio = TestHost.audio("tone.mp3", 8)
        val activity = Robolectric.buildActivity(
            ConvertVideoActivity::class.java,
            Intent().putExtra("extra_media", audio.path).putExtra("extra_is_video", false)
        ).setup().get()
        TestHost.runUntil { activity.tv_time_end.text == "00:08" }
        assertEquals(View.GONE, activity.tv_format_mp3.visibility)
        activity.tv_convert.performClick()
        // Converting the whole length unchanged is refused with the trim message, and no dialog
        // opens.
        assertEquals(activity.getString(R.string.mess_trim), TestHost.toast())
        assertNull(ShadowDialog.getLatestDialog())

        val bar = activity.sb_trim_ranger
        val left = activity.resources.getDimension(R.dimen._8sdp)
        TestHost.drag(bar, left, left + (bar.width - 2 * left) / 4)
        // An empty taken.wav in the output folder makes "taken" a name already in use.
        File(Constants.FOLDER, "taken.wav").apply { parentFile!!.mkdirs() }.writeText("")
        assertNull(TestHost.convertAs(activity, ""))
        assertEquals(activity.getString(R.string.mess_input_name), TestHost.toast())
        assertNull(TestHost.convertAs(activity, "taken"))
        assertEquals(activity.getString(R.string.mess_name_exist), TestHost.toast())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        val started = TestHost.convertAs(activity, "fresh")!!
        // A fresh name closes the dialog and starts the trim save screen, while this activity
        // stays open.
        assertFalse(dialog.isShowing)
        assertEquals(SaveTrimAudioActivity::class.java.name, started.component!!.className)
        assertEquals("fresh", started.getStringExtra("extra_name_audio"))
        assertEquals(audio.path, started.getStringExtra("extra_media"))
        assertEquals("mp3", started.getStringExtra("extra_type"))
        assertEquals(8000.0, started.getIntExtra("extra_duration", 0).toDouble(), 100.0)
        // The start moved a quarter of the 8 s, to about 2000 ms; the end stays at the full 8000
        // ms.
        assertEquals(2000.0, started.getIntExtra("extra_start", 0).toDouble(), 100.0)
        assertEquals(8000.0, started.getIntExtra("extra_end", 0).toDouble(), 100.0)
        assertFalse(activity.isFinishing)

        // A measure pass with no height leaves the bar laid out, with no height.
        bar.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY))
        assertEquals(0, bar.measuredHeight)
    }
}
