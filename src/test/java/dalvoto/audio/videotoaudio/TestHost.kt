package dalvoto.audio.videotoaudio

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import dalvoto.audio.videotoaudio.services.ConverterService
import dalvoto.audio.videotoaudio.ui.convertvideo.ConvertVideoActivity
import dalvoto.audio.videotoaudio.ui.main.MainActivity
import dalvoto.audio.videotoaudio.uitls.Constants
import dalvoto.audio.videotoaudio.widget.TrimRangerSeekBar
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The host's part for the tests: the device's media store, the storage a user grants, media made
 * with this machine's ffmpeg, and the main thread run until a job is done.
 */
object TestHost {
    /**
     * Grants storage, points the app's folders into this test's external storage and answers the
     * "media" authority from an empty store.
     */
    fun setUp(): MediaStore {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*MainActivity.PERMISSION_EXTERNAL_STORAGE)
        Constants.FOLDER = Environment.getExternalStorageDirectory().absolutePath + "/Video To Audio"
        Constants.TEMP = Constants.FOLDER + "/.temp"
        return Robolectric.setupContentProvider(MediaStore::class.java, "media")
    }

    /** Runs the main thread, its clock going on, until done() or the time is up. */
    fun runUntil(seconds: Long = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /** The text of the latest toast, once the main thread has shown it. */
    fun toast(): String? {
        ShadowLooper.idleMainLooper()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * The OS's part in binding: the app's ConverterService, created as Android does, answers the
     * screens' bindService with its binder.
     */
    fun startService(): ConverterService {
        val service = Robolectric.setupService(ConverterService::class.java)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ConverterService::class.java), service.onBind(null)
        )
        return service
    }

    /** Drags on a trim bar from one x to another, a few pixels a move, as a finger does. */
    fun drag(bar: TrimRangerSeekBar, from: Float, to: Float) {
        val time = SystemClock.uptimeMillis()
        val y = bar.height / 2f
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0))
        for (step in 0..20) {
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, from + (to - from) * step / 20, y, 0))
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, to, y, 0))
    }

    /**
     * Taps the screen's convert (or trim) button and, in the rename dialog that opens, OK on the
     * name; gives what the activity started then, if anything.
     */
    fun convertAs(activity: ConvertVideoActivity, name: String): Intent? {
        activity.findViewById<TextView>(R.id.tv_convert).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.ed_input_name).setText(name)
        dialog.findViewById<TextView>(R.id.tv_convert).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    fun ffmpeg(vararg args: String) {
        val process = ProcessBuilder("ffmpeg", "-v", "error", "-y", *args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
    }

    /**
     * An mp4 with a moving picture and a 440 Hz tone, of the given length; the host's media
     * retriever gives a frame of it for each second.
     */
    fun video(seconds: Int): File {
        val file = File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4")
        file.parentFile!!.mkdirs()
        ffmpeg(
            "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=$seconds",
            "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", file.path
        )
        for (second in 0 until seconds) {
            ShadowMediaMetadataRetriever.addFrame(file.path, second * 1_000_000L, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888))
        }
        return file
    }

    /** A tone of the given length, in the type of the name's extension. */
    fun audio(name: String, seconds: Int): File {
        val file = File(Environment.getExternalStorageDirectory(), "Music/$name")
        file.parentFile!!.mkdirs()
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", file.path)
        return file
    }

    /** The file's length in seconds, as ffprobe reads it. */
    fun duration(file: File) = probe(file, "format=duration")["duration"]!!.toDouble()

    /** A save screen's end: Done, with its ringtone, remove and share buttons. */
    fun assertDone(activity: Activity) {
        assertEquals("Done", activity.findViewById<TextView>(R.id.tv_progress).text)
        assertEquals(
            listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.iv_ringtone, R.id.iv_remove, R.id.iv_share).map { activity.findViewById<View>(it).visibility }
        )
    }

    /** ffprobe's entries for the file, such as "format=duration" or "stream=codec_name". */
    fun probe(file: File, entries: String): Map<String, String> {
        val process = ProcessBuilder(
            "ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=noprint_wrappers=1", file.path
        ).start()
        val output = process.inputStream.bufferedReader().readLines()
        process.waitFor()
        return output.filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
    }

    /**
     * The device's media store: each table answers queries, inserts and deletes as a device's
     * does, from an in-memory database.
     */
    class MediaStore : ContentProvider() {
        private lateinit var db: SQLiteDatabase
        /** Every cursor that a query has handed out. */
        val cursors = mutableListOf<Cursor>()

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            for (table in listOf("video", "audio")) {
                db.execSQL(
                    "CREATE TABLE $table (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER, " +
                        "datetaken INTEGER, duration INTEGER, _size INTEGER, title TEXT, mime_type TEXT, " +
                        "artist TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)"
                )
            }
            return true
        }

        private fun table(uri: Uri) = if ("video" in uri.pathSegments) "video" else "audio"

        fun add(uri: Uri, path: String, duration: Int, date: Long, size: Long = 1000) {
            insert(uri, ContentValues().apply {
                put("_data", path)
                put("duration", duration)
                put("date_added", date)
                put("datetaken", date)
                put("_size", size)
            })
        }

        /** A uri that ends in an id answers that row alone. */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
            uri.lastPathSegment?.toLongOrNull()?.let { db.query(table(uri), projection, "_id = ?", arrayOf("$it"), null, null, null) }
                ?: db.query(table(uri), projection, selection, args, null, null, sortOrder).also { cursors += it }

        override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete(table(uri), selection, args)

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
            db.update(table(uri), values, selection, args)

        override fun getType(uri: Uri): String? = null
    }
}
