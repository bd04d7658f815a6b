package dalvoto.audio.videotoaudio.uitls

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File

fun Context.updateContentProvider(vararg path: String) {
    // Asks the media scanner to index the given paths; the completion callback is ignored.
    MediaScannerConnection.scanFile(
        this,
        path, null
    ) { path, uri -> }
}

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

fun File.deleteFile(contentResolver: ContentResolver){
    var file = this
    // Deletes the file from disk first, then the MediaStore row whose DATA equals its path.
    file.delete()
    contentResolver.delete(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Audio.Media.DATA + "=?", arrayOf(file.path)
    )
}
