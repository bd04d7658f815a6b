/*
 * Trims audio end to end. It goes through the convert screen in audio mode and then
 * SaveTrimAudioActivity, with the service started before each test. trimIntent drags the range
 * bar's thumbs inward by a quarter of the track each and returns the intent the convert screen
 * would start. trimsToTheChosenRange runs that intent and compares the output's length with the
 * millisecond range the intent carries. m4a and flac must match to the whole second, while mp3 and
 * wav must match to a few hundredths. The last test feeds a text file as mp3 and checks the error
 * state, then checks that a stopped screen no longer reacts to progress broadcasts.
 */
package dalvoto.audio.videotoaudio.ui.save

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.TestHost
import dalvoto.audio.videotoaudio.ui.convertvideo.ConvertVideoActivity
import dalvoto.audio.videotoaudio.uitls.Constants
import dalvoto.audio.videotoaudio.widget.TrimRangerSeekBar
import kotlinx.android.synthetic.main.activity_save_trim_audio.*
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveTrimAudioActivityTest {
    @Before
    fun setUp() {
        TestHost.setUp()
        TestHost.startService()
    }

    /**
     * On the convert screen in audio mode, drags the start a quarter of the way in and the end a
     * quarter of the way back, and names the output.
     */
    private fun trimIntent(audio: File, name: String): Intent {
        val controller = Robolectric.buildActivity(
            ConvertVideoActivity::class.java,
            Intent().putExtra("extra_media", audio.path).putExtra("extra_is_video", false)
        ).setup()
        val activity = controller.get()
        TestHost.runUntil { activity.findViewById<TextView>(R.id.tv_time_end).text != "00:00" }
        val bar = activity.findViewById<TrimRangerSeekBar>(R.id.sb_trim_ranger)
        // The thumbs are taken to rest _8sdp in from each edge of the bar, so the track runs from
        // left to right.
        val left = activity.resources.getDimension(R.dimen._8sdp)
        val right = bar.width - left
        // For example, with width 1000 and left 20, right is 980 and the track is 960. The start
        // moves to 260 and the end to 740.
        TestHost.drag(bar, left, left + (right - left) / 4)
        TestHost.drag(bar, right, right - (right - left) / 4)
        val intent = TestHost.convertAs(activity, name)!!
        controller.pause().stop().destroy()
        return intent
    }

    /**
     * Trims each file through the screens and checks the output lasts the chosen range, or its
     * whole seconds where the trim goes to the second.
     */
    private fun trimsToTheChosenRange(types: List<String>, toTheSecond: Boolean, tolerance: Double) {
        for (type in types) {
            // Each source is an 8-second tone, and its output is named part_<type>.
            val intent = trimIntent(TestHost.audio("tone.$type", 8), "part_$type")
            assertEquals(SaveTrimAudioActivity::class.java.name, intent.component!!.className)
            // The range is in milliseconds, taken from the extras the convert screen set, for
            // example 6000 - 2000 = 4000.
            val range = intent.getIntExtra("extra_end", 0) - intent.getIntExtra("extra_start", 0)
            val controller = Robolectric.buildActivity(SaveTrimAudioActivity::class.java, intent).setup()
            val activity = controller.get()
            TestHost.runUntil { activity.tv_progress.text == "Done" }
            TestHost.assertDone(activity)
            val output = File(Constants.FOLDER, "part_$type.$type")
            // To the second, a range of 4250 ms expects 4.0 seconds, since the integer division
            // drops the rest. Otherwise it expects 4.25.
            val expected = if (toTheSecond) (range / 1000).toDouble() else range / 1000.0
            assertEquals(type, expected, TestHost.duration(output), tolerance)
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun trimsM4aAndFlacThroughTheServiceToTheSecond() {
        trimsToTheChosenRange(listOf("m4a", "flac"), toTheSecond = true, tolerance = 0.1)
    }

    @Test
    fun trimsMp3AndWavByTheirFramesToAFrame() {
        trimsToTheChosenRange(listOf("mp3", "wav"), toTheSecond = false, tolerance = 0.03)
    }

    @Test
    fun aFileThatCannotBeReadAsItsTypeEndsInErrorWithNoDone() {
        // The file holds plain text, so it cannot be read as mp3.
        val broken = File(Environment.getExternalStorageDirectory(), "broken.mp3").apply { writeText("not a sound") }
        // These extras are built by hand: an 8000 ms file trimmed from 1000 to 3000 ms, with
        // output named part.
        val intent = Intent().putExtra("extra_name_audio", "part").putExtra("extra_media", broken.path)
            .putExtra("extra_type", "mp3").putExtra("extra_duration", 8000)
            .putExtra("extra_start", 1000).putExtra("extra_end", 3000)
        val controller = Robolectric.buildActivity(SaveTrimAudioActivity::class.java, intent).setup()
        val activity = controller.get()
        // The wait ends once the DEBUG log tag records the message "error".
        TestHost.runUntil { ShadowLog.getLogsForTag("DEBUG").any { it.msg == "error" } }
        assertEquals(View.GONE, activity.iv_ringtone.visibility)
        assertEquals(View.GONE, activity.sb_progress.visibility)
        assertEquals(activity.getString(R.string.mess_trim_error), activity.tv_progress.text.toString())

        // Paused and resumed under a dialog, then stopped: the screen hears no more broadcasts.
        controller.pause().resume().pause().stop()
        // sendBroadcastSync delivers to registered receivers before it returns. An unchanged text
        // right after it shows that no receiver handled the update.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(
            Intent(SaveTrimAudioActivity.ACTION_UPDATE_PROGRESS).putExtra(SaveTrimAudioActivity.VALUE_TIME, "00:01/00:02")
        )
        assertEquals(activity.getString(R.string.mess_trim_error), activity.tv_progress.text.toString())
    }
}
