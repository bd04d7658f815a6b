/*
 * Lists files directly inside Constants.FOLDER on a background thread and reports them as Audio
 * entries through the callback, newest modification first. An empty or missing folder yields
 * getError.
 */
package dalvoto.audio.videotoaudio.data.local

import android.os.AsyncTask

import java.io.File

import dalvoto.audio.videotoaudio.data.ICallback
import dalvoto.audio.videotoaudio.data.model.Audio
import dalvoto.audio.videotoaudio.uitls.Constants

class LoadCollectionTask(private val callback: ICallback<Audio>) :
    AsyncTask<Void, Void, List<Audio>>() {

    private companion object {
        const val DATA: Int = 0
        const val DATE_ADD: Int = 1
        const val DURATION: Int = 2
        const val SIZE: Int = 3
    }

    override fun doInBackground(vararg params: Void?): List<Audio> {
        return getAllAudio()
    }

    override fun onPostExecute(result: List<Audio>?) {
        if (result.isNullOrEmpty()) {
            callback.getError()
        } else {
            callback.getData(result);
        }
    }

    private fun getAllAudio(): List<Audio> {
        val file = File(Constants.FOLDER)
        // A missing or unreadable folder (listFiles returns null) counts as empty.
        if (file.listFiles() == null) {
            return emptyList()
        }
        // An existing but empty folder also returns early with no entries.
        if (file.listFiles().isEmpty()) return emptyList()

        val result = mutableListOf<Audio>();

        // Subdirectories are skipped; only plain files become entries.
        for (i in file.listFiles()) {
            if (i.isFile) {
                val data = i.absolutePath
                val size = i.length()
                // With no dot, lastIndexOf gives -1, so the substring starts at 0 and the whole
                // path becomes the type.
                val type = i.absolutePath.substring(i.absolutePath.lastIndexOf(".") + 1)
                val dateAdd = i.lastModified()
                // Duration is not read from the file, so it is always 0 here.
                result.add(Audio(data, 0, size, type, dateAdd))
            }
        }

        result.sortBy { it.date }
        result.reverse()
        return result
    }
}
