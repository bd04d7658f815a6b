/*
 * Loads external videos from the MediaStore on a background thread, ordered newest DATE_TAKEN
 * first by the query itself, and reports the list through the callback. Entries shorter than 1000
 * ms or with zero size are dropped. Each remaining file is opened with MediaExtractor, and only
 * those with at least two tracks are kept. An empty result is reported as getError.
 */
package dalvoto.audio.videotoaudio.data.local

import android.content.Context
import android.media.MediaExtractor
import android.os.AsyncTask
import android.provider.MediaStore

import dalvoto.audio.videotoaudio.data.ICallback
import dalvoto.audio.videotoaudio.data.model.Video

class LoadVideoTask(private val context: Context, private val callback: ICallback<Video>) :
    AsyncTask<Void, Void, List<Video>>() {

    /**
     * Indices follow the order of the projection array in the query.
     */
    private companion object {
        const val DATA: Int = 0
        const val DATE_ADD: Int = 1
        const val DURATION: Int = 2
        const val SIZE: Int = 3
    }

    override fun doInBackground(vararg params: Void?): List<Video> {
        return getAllVideo()
    }

    override fun onPostExecute(result: List<Video>?) {
        if (result.isNullOrEmpty()) {
            callback.getError()
        } else {
            callback.getData(result);
        }
    }

    private fun getAllVideo(): List<Video> {
        val result = mutableListOf<Video>();
        val allVideosUri =
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val cursor = context.contentResolver.query(
            allVideosUri,
            arrayOf(
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,

                ), null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC"
        )

        // Rows are added in cursor order, so the result keeps the query's descending sort without
        // re-sorting.
        cursor?.use {
            while (cursor.moveToNext()) {
                val data = cursor.getString(DATA)
                val dateAdd = cursor.getLong(DATE_ADD)
                val size = cursor.getLong(SIZE)
                val duration = cursor.getInt(DURATION)
                val type = if (data.lastIndexOf(".") == -1) "" else
                    data.substring(data.lastIndexOf(".") + 1, data.length)
                if (duration >= 1000 && size > 0) {
                    // checkSound opens the file, so it runs only after the cheaper duration and
                    // size checks pass.
                    if (checkSound(data)) result.add(Video(data, duration, size, type, dateAdd))
                }
            }
        }
        return result
    }

    // A video with fewer than two tracks is treated as having no sound track
    private fun checkSound(path: String): Boolean {
        val extractor = MediaExtractor()
        // Any failure to open the source counts as no sound; the extractor is released on every
        // path.
        return try {
            extractor.setDataSource(path)
            if (extractor.trackCount < 2) {
                extractor.release()
                false
            } else {
                extractor.release()
                true
            }
        } catch (e: Exception) {
            extractor.release()
            false
        }
    }
}
