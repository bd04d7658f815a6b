/*
 * Manages the app's audio files on external storage: making the output and temp folders, building
 * timestamped paths, installing a file as the default ringtone, and sharing, media-scanning or
 * deleting files. Paths come from Constants, so createFolder should run before anything is written
 * into FOLDER or TEMP. The ringtone path copies the file, replaces its MediaStore row, then hands
 * the new URI to RingtoneManager.
 */
package dalvoto.audio.videotoaudio.uitls

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

import dalvoto.audio.videotoaudio.R

object FileUtils {

    /**
     * Each folder is made only if absent; mkdirs also creates missing parents.
     */
    fun createFolder(){
        val folder = File(Constants.FOLDER)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val folderTemp = File(Constants.TEMP)
        if (!folderTemp.exists()) {
            folderTemp.mkdirs()
        }
    }

    /**
     * The millisecond timestamp distinguishes names: folder /x, name song, type mp3 gives
     * /x/song12345.mp3.
     */
    fun createFileAudio(folder: String, name: String, type: String): String {
        val calendar = Calendar.getInstance()
        return "$folder/$name${calendar.timeInMillis}.$type"
    }

    fun createFileVideoTemp(): String {
        val calendar = Calendar.getInstance()
        return "${Constants.TEMP}/${calendar.timeInMillis}.mp4"
    }

    /**
     * Every call writes to the same myringtone.<type> file, replacing the previous copy.
     */
    fun setDefaultRingTone(activity: Activity, path: String, type: String) {
        val ringtFolder = File(Constants.RINGTONE)
        if (!ringtFolder.exists()) {
            ringtFolder.mkdirs()
        }
        val mySong = File(Constants.RINGTONE, "myringtone.$type")
        if (!mySong.parentFile.exists()) {
            mySong.parentFile.mkdirs()
        }
        try {
            // Copies 1024-byte chunks until read returns -1; an IOException is only printed and
            // the MediaStore steps still run.
            val buf = ByteArray(1024)
            var len: Int
            val `in` = FileInputStream(path)
            val out = FileOutputStream(mySong)
            len = `in`.read(buf)
            while (len != -1) {
                out.write(buf, 0, len)
                len = `in`.read(buf)
            }
            out.close()
            `in`.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, mySong.absolutePath)
        values.put(MediaStore.MediaColumns.TITLE, "videotoaudio ringtone")
        // Fixed at audio/mp3 whatever type is passed.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
        values.put(MediaStore.MediaColumns.SIZE, mySong.length())
        values.put(MediaStore.Audio.AudioColumns.ARTIST, activity.getString(R.string.app_name))
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true)
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false)
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false)
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false)
        val uri: Uri = MediaStore.Audio.Media.getContentUriForPath(mySong.absolutePath)
        // Deleting the row for this path first makes the insert below create one fresh entry.
        activity.contentResolver.delete(
            uri, MediaStore.MediaColumns.DATA + "=?", arrayOf(mySong.absolutePath)
        )
        val newUri = activity.contentResolver.insert(uri, values)
        try {
            // Any Throwable is swallowed, so the toast appears only if this call returns normally.
            RingtoneManager.setActualDefaultRingtoneUri(
                activity,
                RingtoneManager.TYPE_RINGTONE,
                newUri
            )
            Toast.makeText(
                activity,
                activity.getString(R.string.ringtonesucces),
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Throwable) {
        }
    }

}

/**
 * Asks the media scanner to index the paths so MediaStore lists them.
 */
fun Context.updateContentProvider(vararg path: String) {
    MediaScannerConnection.scanFile(
        this,
        path, null
    ) { path, uri -> }
}

/**
 * Shares through a FileProvider content URI with read permission granted to the receiver.
 */
fun File.shareFile(activity: Activity) {
    val fileUri =
        FileProvider.getUriForFile(
            activity,
            "dalvoto.audio.videotoaudio.provider", this
        )
    val intent = Intent(Intent.ACTION_SEND)
    intent.putExtra(Intent.EXTRA_STREAM, fileUri)
    intent.type = "audio/*"
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    activity.startActivity(Intent.createChooser(intent, "Share audio File"))
}

/**
 * Removes the file on disk, then any MediaStore audio row whose DATA equals this path.
 */
fun File.deleteFile(contentResolver: ContentResolver){
    delete()
    contentResolver.delete(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Audio.Media.DATA + "=?", arrayOf(path)
    )
}
