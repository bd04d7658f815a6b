/*
 * Cuts a time range out of a video file into a new MP4 on a background thread, copying compressed
 * samples without re-encoding. doInBackground creates a temporary output path and runs trimVideo
 * with both audio and video kept, turning any exception into a null result. onPostExecute then
 * runs on the main thread and passes either the path or the failure to the TrimCallback.
 */
package dalvoto.audio.videotoaudio.ui.save

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.AsyncTask
import java.io.FileOutputStream
import java.nio.ByteBuffer
import dalvoto.audio.videotoaudio.uitls.FileUtils

class TrimVideo(
    private val pathIn: String,
    private val timeStart: Int, private val timeEnd: Int,
    private val callback: TrimCallback
) : AsyncTask<Void, Void, String?>() {

    override fun doInBackground(vararg params: Void?): String? {
        val pathOut = FileUtils.createFileVideoTemp()
        return try {
            trimVideo(pathIn, pathOut, timeStart, timeEnd, true, true)
            pathOut
        } catch (e: Exception) {
            null
        }
    }

    override fun onPostExecute(result: String?) {
        if (result == null) {
            callback.onFailure()
        } else {
            callback.onDone(result)
        }
    }

    /***
     * @param pathIn: Đường dẫn đến video đầu vào.
     * @param pathOut: Đường dẫn đến video đầu ra.
     * @param startMs: Thời gian bắt đầu cắt (tính theo ms).
     * @param endMs: Thời gian kết thúc cắt (tính theo ms).
     * @param useAudio: Chọn lấy Audio hay không?
     * @param useVideo: Chọn lấy Video hay không?
     ***/
    private fun trimVideo(pathIn: String, pathOut: String, startMs: Int, endMs: Int, useAudio: Boolean, useVideo: Boolean) {
        // Creates pathOut, or empties an existing file, before the muxer opens the same path.
        val saveout = FileOutputStream(pathOut)
        saveout.close()
        val extractor = MediaExtractor()
        extractor.setDataSource(pathIn);

        val trackCount = extractor.trackCount;

        val muxer = MediaMuxer(pathOut, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        val indexMap = HashMap<Int, Int>(trackCount)

        var bufferSize = -1
        for (i in 0 until trackCount) {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)!!

            var selectCurrentTrack = false
            // Only audio and video tracks are selected, so every sample read later has an entry in
            // indexMap.
            if (mime.startsWith("audio/") && useAudio) {
                selectCurrentTrack = true
            } else if (mime.startsWith("video/") && useVideo) {
                selectCurrentTrack = true
            }
            if (selectCurrentTrack) {
                extractor.selectTrack(i)
                val dstIndex = muxer.addTrack(format)
                indexMap[i] = dstIndex
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    val newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                    // The one shared buffer must fit the largest sample of any selected track,
                    // e.g. sizes 1048576 and 8192 give 1048576; 8192 is the fallback when no
                    // selected track declares a size.
                    bufferSize = if (newSize > bufferSize) newSize else bufferSize
                }
            }
        }

        if (bufferSize < 0) {
            bufferSize = 8192
        }

        // Set time to seek.
        if (startMs > 0) {
            // Milliseconds become microseconds, e.g. 2500 ms seeks to 2,500,000 us, but only to
            // the closest sync frame, so the output may start a little before or after startMs.
            extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        }

        val dstBuff: ByteBuffer = ByteBuffer.allocate(bufferSize)
        val bufferInfo = MediaCodec.BufferInfo()
        // All addTrack calls must come before start, and samples may only be written after it.
        muxer.start()

        while (true) {
            bufferInfo.offset = 0
            bufferInfo.size = extractor.readSampleData(dstBuff, 0)
            if (bufferInfo.size < 0) {
                bufferInfo.size = 0
                break
            } else {
                // Timestamps are copied unchanged, so the output keeps the source's time values.
                bufferInfo.presentationTimeUs = extractor.sampleTime
                // An endMs of 0 or less copies to the end of the file; otherwise the loop stops at
                // the first sample of any track later than endMs, and a sample exactly at endMs is
                // still kept.
                if (endMs > 0 && bufferInfo.presentationTimeUs > endMs * 1000L) {
                    break
                } else {
                    bufferInfo.flags = extractor.sampleFlags
                    val trackIndex = extractor.sampleTrackIndex
                    muxer.writeSampleData(indexMap[trackIndex]!!, dstBuff, bufferInfo)
                    extractor.advance()
                }
            }
        }

        muxer.stop()
        muxer.release()
        extractor.release()
    }

    interface TrimCallback {
        fun onDone(path: String)
        fun onFailure()
    }
}
