/*
 * Queries the MediaStore for external audio on a background thread and keeps entries of at least
 * 3000 ms with non-zero size. The list is handed to the callback newest first on the main thread.
 * The callback receives getError instead when nothing qualifies.
 */
package dalvoto.audio.videotoaudio.data.local

import android.content.Context
import android.os.AsyncTask
import android.provider.MediaStore

import dalvoto.audio.videotoaudio.data.ICallback
import dalvoto.audio.videotoaudio.data.model.Audio

class LoadAudioTask(private val context: Context, private val callback: ICallback<Audio>) :
    AsyncTask<Void, Void, List<Audio>>() {

    /**
     * Column indices into the projection array below; they must stay in the same order as that
     * array.
     */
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
        // An empty list is reported as an error, not as empty data.
        if (result.isNullOrEmpty()) {
            callback.getError()
        } else {
            callback.getData(result);
        }
    }

    private fun getAllAudio(): List<Audio> {
        val result = mutableListOf<Audio>();
        val allSongsUri =
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val cursor = context.contentResolver.query(
            allSongsUri,
            arrayOf(
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,

                ), null, null, null
        )

        cursor?.use {
            while (cursor.moveToNext()) {
                val data = cursor.getString(DATA)
                val dateAdd = cursor.getLong(DATE_ADD)
                val size = cursor.getLong(SIZE)
                val duration = cursor.getInt(DURATION)
                // Text after the last dot, e.g. "/music/a.b.mp3" gives "mp3"; a path with no dot
                // gives an empty type.
                val type = if (data.lastIndexOf(".") == -1) "" else
                    data.substring(data.lastIndexOf(".") + 1, data.length)
                if (duration >= 3000 && size > 0) {
                    result.add(Audio(data, duration, size, type, dateAdd))
                }
            }
        }
        // An ascending sort by date followed by reverse yields newest first.
        result.sortBy { it.date }
        result.reverse()
        return result
    }
}
