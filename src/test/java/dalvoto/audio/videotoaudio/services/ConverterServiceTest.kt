/*
 * Checks that ConverterService holds back a second conversion asked for while one runs. Each job's
 * length and its completion must reach a local broadcast receiver, in the order asked. TestHost
 * supplies the storage, the bound service and a 3-second clip, and the main looper runs until both
 * completions arrive.
 */
package dalvoto.audio.videotoaudio.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dalvoto.audio.videotoaudio.TestHost
import dalvoto.audio.videotoaudio.uitls.Constants
import dalvoto.audio.videotoaudio.uitls.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConverterServiceTest {
    @Test
    fun aJobAskedForWhileOneRunsWaitsAndEachStartAndDoneIsBroadcast() {
        TestHost.setUp()
        FileUtils.createFolder()
        val service = TestHost.startService()
        val done = mutableListOf<Pair<String?, Int>>()
        val durations = mutableListOf<Int>()
        val filter = IntentFilter("action_converted_done").apply { addAction("action_update_duration") }
        LocalBroadcastManager.getInstance(service).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.action == "action_update_duration") durations += intent.getIntExtra("value_update_duration", 0)
                else done += intent.getStringExtra("value_path_done") to intent.getIntExtra("action_converted_done", -2)
            }
        }, filter)
        val video = TestHost.video(3)
        val first = File(Constants.FOLDER, "first.wav")
        val second = File(Constants.FOLDER, "second.flac")

        service.startConvertVideoToAudio(video.path, first.path, "wav", 0, 3000)
        // With one job running, countProcessing gives -1; once a second is waiting, it gives 1.
        assertEquals(-1, service.countProcessing())
        service.startConvertVideoToAudio(video.path, second.path, "flac", 0, 2900)
        assertEquals(1, service.countProcessing())
        TestHost.runUntil { done.size == 2 }

        // The first completion carries 1 in its action_converted_done extra and the second 0; -2
        // would mean the extra was absent.
        assertEquals(listOf(first.path to 1, second.path to 0), done)
        assertEquals(listOf(3000, 2900), durations)
        for (file in listOf(first, second)) {
            // Each output's length, as ffprobe reads it, is within 0.1 s of the 3-second clip.
            assertEquals(3.0, TestHost.duration(file), 0.1)
        }
    }
}
