/*
 * Holds external-storage paths for output, temp and ringtone files.
 */
package dalvoto.audio.videotoaudio.uitls

import android.annotation.SuppressLint
import android.os.Environment

object Constants {
    @SuppressLint("SdCardPath")
    var FOLDER = Environment.getExternalStorageDirectory().absolutePath + "/Video To Audio"
    /**
     * Computed once at init; later changes to FOLDER don't update it.
     */
    var TEMP = FOLDER + "/.temp"
    val RINGTONE: String = Environment.getExternalStorageDirectory().path + "/media/ringtone"
}
