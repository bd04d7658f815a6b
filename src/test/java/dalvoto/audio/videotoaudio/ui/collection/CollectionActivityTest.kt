/*
 * Drives CollectionActivity over two lists, chosen by its converted and gallery tabs: files in the
 * app's output folder, newest modified first, and the media store's audio. setUp writes two files
 * with set modification times, adds one song to the store, then starts the screen. paths() and
 * popup() run the looper until the list's first row is bound before acting on it. The tests cover
 * switching tabs, a folder with one file, back closing the popup before the screen, and the
 * popup's trim, share and set-ringtone entries.
 */
package dalvoto.audio.videotoaudio.ui.collection

import android.app.AppOpsManager
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.TestHost
import dalvoto.audio.videotoaudio.ui.audio.AudioAdapter
import dalvoto.audio.videotoaudio.ui.convertvideo.ConvertVideoActivity
import dalvoto.audio.videotoaudio.uitls.Constants
import dalvoto.audio.videotoaudio.uitls.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CollectionActivityTest {
    private lateinit var store: TestHost.MediaStore
    private lateinit var activity: CollectionActivity
    /**
     * These are looked up on each use because a test may replace activity with a new screen.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.rc_media)
    private val adapter get() = list.adapter as AudioAdapter

    /** Two converted files in the app's folder, older first, and one song in the media store. */
    @Before
    fun setUp() {
        store = TestHost.setUp()
        FileUtils.createFolder()
        // Each file holds its own name as text, so later reads show which file was shared or
        // copied; the times make second.wav the newer.
        for ((name, time) in listOf("first.mp3" to 1000L, "second.wav" to 2000L)) {
            File(Constants.FOLDER, name).apply { writeText(name) }.setLastModified(time)
        }
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/Music/song.flac", 5000, 10)
        activity = Robolectric.setupActivity(CollectionActivity::class.java)
    }

    private fun paths(): List<String> {
        TestHost.runUntil { list.findViewHolderForAdapterPosition(0) != null }
        return (0 until adapter.itemCount).map { adapter.getItem(it).path }
    }

    /** Opens the popup of the list's first item and taps one of its entries. */
    private fun popup(entry: Int): Intent? {
        paths()
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.iv_more).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<TextView>(entry).performClick()
        // Null when the tapped entry started no activity.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun theTabsSwitchListAndUnderline() {
        assertEquals(listOf("second.wav", "first.mp3").map { File(Constants.FOLDER, it).path }, paths())
        activity.findViewById<TextView>(R.id.tv_gallery).performClick()
        // The gallery list fills from the store, so the looper runs until its one song is in.
        TestHost.runUntil { adapter.itemCount == 1 }
        assertEquals(listOf("/Music/song.flac"), paths())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_line_gallery).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.view_line_converted).visibility)
        assertEquals(
            ContextCompat.getColor(activity, R.color.colorAccent),
            activity.findViewById<TextView>(R.id.tv_gallery).currentTextColor
        )
        activity.findViewById<TextView>(R.id.tv_converted).performClick()
        TestHost.runUntil { adapter.itemCount == 2 }
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.view_line_gallery).visibility)
    }

    @Test
    fun aFolderHoldingOneConvertedFileListsIt() {
        // With first.mp3 and the temp entry removed, the folder holds only second.wav, and a new
        // screen lists just that.
        File(Constants.FOLDER, "first.mp3").delete()
        File(Constants.TEMP).delete()
        activity = Robolectric.setupActivity(CollectionActivity::class.java)
        assertEquals(listOf(File(Constants.FOLDER, "second.wav").path), paths())
    }

    @Test
    fun backFirstClosesAnOpenPopup() {
        paths()
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.iv_more).performClick()
        assertEquals(true, adapter.isShowPopup())
        // The first back press only closes the popup; the second finishes the screen.
        activity.onBackPressed()
        assertEquals(false, adapter.isShowPopup())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun trimOpensTheConvertScreenInAudioModeAndShareOffersAContentUri() {
        // Popups act on the list's first row, which is the newest file, second.wav.
        val trim = popup(R.id.tv_trim)!!
        assertEquals(ConvertVideoActivity::class.java.name, trim.component!!.className)
        assertEquals(File(Constants.FOLDER, "second.wav").path, trim.getStringExtra("extra_media"))
        assertFalse(trim.getBooleanExtra("extra_is_video", true))

        val chooser = popup(R.id.tv_share)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("dalvoto.audio.videotoaudio.provider", uri.authority)
        // Reading through the content uri gives second.wav's written text, so the uri resolves to
        // that file.
        assertEquals("second.wav", activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun setRingtoneAsksForWriteSettingsFirstThenMakesACopyTheDefaultRingtone() {
        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        // While app ops deny write-settings, set-ringtone sends the user to this package's
        // write-settings screen instead.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ERRORED)
        val ask = popup(R.id.tv_set_ringtone)!!
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.action)
        assertEquals(Uri.parse("package:dalvoto.audio.videotoaudio"), ask.data)

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        // Once write-settings is allowed, the entry copies the file to myringtone.wav in
        // Constants.RINGTONE. The default ringtone uri then points at a store row with that path
        // and is_ringtone 1.
        popup(R.id.tv_set_ringtone)
        val copy = File(Constants.RINGTONE, "myringtone.wav")
        assertEquals("second.wav", copy.readText())
        val ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)
        activity.contentResolver.query(ringtone, arrayOf("_data", "is_ringtone"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(copy.path, it.getString(0))
            assertEquals(1, it.getInt(1))
        }
        // The success toast is read once the looper has shown it.
        assertEquals(activity.getString(R.string.ringtonesucces), TestHost.toast())
    }
}
