/*
 * Runs real conversions end to end through the convert screen and the save screen. saveScreen
 * picks a format and bitrate on ConvertVideoActivity, takes the intent it would start, closes that
 * screen, and builds SaveAudioActivity from the intent. Each test starts the service through
 * TestHost, and the output lands in Constants.FOLDER. The tests then check the output's codec,
 * duration and bitrate with a probe. They also check the progress shown on screen and in the
 * notification, that back asks first and OK halts the job, and that running in the background
 * finishes the screen while the file is still written.
 */
package dalvoto.audio.videotoaudio.ui.save

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.TestHost
import dalvoto.audio.videotoaudio.ui.convertvideo.ConvertVideoActivity
import dalvoto.audio.videotoaudio.uitls.Constants
import kotlinx.android.synthetic.main.activity_save_audio.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveAudioActivityTest {
    /**
     * This is lazy, so the notification manager's shadow is taken inside a running test, after
     * Robolectric has built the application. The shadow keeps posted notifications by id.
     */
    private val notifications by lazy {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    }

    @Before
    fun setUp() {
        TestHost.setUp()
    }

    /**
     * Picks a format and a bitrate on the convert screen, names the output and opens the save
     * screen that the convert screen starts.
     */
    private fun saveScreen(video: File, format: Int, bitrate: Int, name: String): ActivityController<SaveAudioActivity> {
        val controller = Robolectric.buildActivity(
            ConvertVideoActivity::class.java, Intent().putExtra("extra_media", video.path)
        ).setup()
        val activity = controller.get()
        // Clicks wait until the end-time label leaves "00:00", which shows the media's length has
        // been read.
        TestHost.runUntil { activity.findViewById<TextView>(R.id.tv_time_end).text != "00:00" }
        activity.findViewById<TextView>(format).performClick()
        activity.findViewById<TextView>(bitrate).performClick()
        val intent = TestHost.convertAs(activity, name)!!
        // The convert screen is torn down before the save screen is built, so only one of them is
        // alive at a time.
        controller.pause().stop().destroy()
        return Robolectric.buildActivity(SaveAudioActivity::class.java, intent).setup()
    }

    @Test
    fun convertsAVideoToEachFormatShowsDoneAndRemoveDeletesTheFile() {
        TestHost.startService()
        val video = TestHost.video(3)
        // Each entry holds the format view, the file extension, and the codec a probe should
        // report. An m4a file carries aac, and a wav file carries 16-bit little-endian PCM.
        val formats = listOf(
            Triple(R.id.tv_format_aac, "aac", "aac"), Triple(R.id.tv_format_mp3, "mp3", "mp3"),
            Triple(R.id.tv_format_m4a, "m4a", "aac"), Triple(R.id.tv_format_wav, "wav", "pcm_s16le"),
            Triple(R.id.tv_format_flac, "flac", "flac")
        )
        for ((view, type, codec) in formats) {
            val controller = saveScreen(video, view, R.id.tv_bitrate64, "song_$type")
            val activity = controller.get()
            TestHost.runUntil { activity.tv_progress.text == "Done" }
            TestHost.assertDone(activity)
            val output = File(Constants.FOLDER, "song_$type.$type")
            assertEquals(type, codec, TestHost.probe(output, "stream=codec_name")["codec_name"])
            assertEquals(type, 3.0, TestHost.duration(output), 0.1)
            // Only mp3 has its bitrate checked: choosing tv_bitrate64 must yield 64000 bits per
            // second.
            if (type == "mp3") assertEquals("64000", TestHost.probe(output, "stream=bit_rate")["bit_rate"])
            // flac comes last in the list, so the screen finishing after remove cannot disturb any
            // later format.
            if (type == "flac") {
                activity.iv_remove.performClick()
                assertFalse(output.exists())
                assertTrue(activity.isFinishing)
            }
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun progressReachesTheSaveScreenAndTheNotificationWhileTheJobRuns() {
        val service = TestHost.startService()
        val controller = saveScreen(TestHost.video(3), R.id.tv_format_mp3, R.id.tv_bitrate128, "progress")
        val activity = controller.get()
        var notified = 0
        var shown = 0
        var time = ""
        // The loop gives up after 30 seconds. The assertions below then report how far progress
        // got.
        val end = System.currentTimeMillis() + 30_000
        while (activity.tv_progress.text != "Done" && System.currentTimeMillis() < end) {
            // The main looper runs one task at a time so the notification and seek bar can be
            // sampled between updates. When the looper is idle, the test sleeps to let the
            // conversion thread post more.
            if (ShadowLooper.shadowMainLooper().isIdle) Thread.sleep(10) else ShadowLooper.runMainLooperOneTask()
            notifications.getNotification(service.ID)?.let {
                notified = maxOf(notified, it.extras.getInt(Notification.EXTRA_PROGRESS))
            }
            shown = maxOf(shown, activity.sb_progress.progress)
            // Only progress text contains "/", for example "00:02/00:03". The last such text is
            // kept.
            if ("/" in activity.tv_progress.text) time = activity.tv_progress.text.toString()
        }
        assertTrue("notification $notified", notified >= 90)
        assertTrue("screen $shown", shown >= 90)
        // The elapsed part must be 00:00 to 00:09 and the total must be 00:03, the video's length.
        assertTrue(time, time.matches(Regex("00:0\\d/00:03")))
        assertEquals("Done", activity.tv_progress.text)
    }

    @Test
    fun backDuringAConversionAsksFirstAndOkStopsTheJob() {
        val service = TestHost.startService()
        // A 600-second file keeps the conversion running when back is pressed right away.
        val controller = saveScreen(TestHost.audio("long.m4a", 600), R.id.tv_format_mp3, R.id.tv_bitrate192, "stopped")
        val activity = controller.get()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.tv_ok).performClick()
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(service).isForegroundStopped)
        val output = File(Constants.FOLDER, "stopped.mp3")
        // The file size is read twice, a second apart. An unchanged size shows nothing is still
        // writing the output.
        Thread.sleep(500)
        val size = output.length()
        Thread.sleep(1000)
        // Pending main-thread work runs first, so a done notification posted late would still be
        // caught.
        ShadowLooper.idleMainLooper()
        assertEquals(size, output.length())
        assertNull(notifications.getNotification(service.ID_DONE))
    }

    @Test
    fun runInBackgroundClosesTheScreenWhileTheJobGoesOn() {
        val service = TestHost.startService()
        val controller = saveScreen(TestHost.video(3), R.id.tv_format_wav, R.id.tv_bitrate192, "background")
        // The background button must close the screen. The job then keeps going until the done
        // notification appears, and the wav file still lasts 3 seconds.
        controller.get().tv_run_background.performClick()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        TestHost.runUntil { notifications.getNotification(service.ID_DONE) != null }
        assertEquals(3.0, TestHost.duration(File(Constants.FOLDER, "background.wav")), 0.1)
    }
}
