package dalvoto.audio.videotoaudio.uitls

import android.content.Context
import android.util.Log

import java.util.Stack

import dalvoto.audio.videotoaudio.data.local.VideoConverter

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler
import nl.bravobit.ffmpeg.FFmpeg
import nl.bravobit.ffmpeg.FFtask

/**
 * Runs one ffmpeg command at a time; requests made while one runs wait in pendingConverters and
 * start from onFinish of the previous command.
 */
class FFMPEGUtils(private val context: Context, private val callback: FFMPEGCallback) {

    /**
     * Private member to hold the FFmpeg Instance.
     *
     */
    private var ffmpeg: FFmpeg? = null

    /**
     * Private member to hold the FFTask instance.
     *
     */
    private var ffTask: FFtask? = null

    /**
     * Member to hold the FFmpeg duration.
     *
     */
    var duration: Int = 0


    private var videoConverterCurrent: VideoConverter? = null
    /**
     * A Stack, so waiting jobs are popped last-in, first-out, not in request order.
     */
    var pendingConverters = Stack<VideoConverter>()


    interface FFMPEGCallback {
        fun onStart(duration:Int)
        fun onProgress(progress: Int, time: String)
        fun onDone(path: String)
        fun onFinish(path: String)
        fun onFail(mess:String)
    }

    init {
        loadLibFFMPEG()
    }

    /**
     * Private method to load the ffmpeg lib.
     *
     */
    private fun loadLibFFMPEG() {

        if (ffmpeg == null) {
            ffmpeg = FFmpeg.getInstance(context)
        }

        // When the device is unsupported ffmpeg stays null, and later calls through ffmpeg?. do
        // nothing.
        if (ffmpeg != null && !ffmpeg!!.isSupported) {
            // If ffmpeg is not supported on the device, set the local ffmpeg to null.
            ffmpeg = null
            Log.e("FFMPEGUtils", "ffmpeg not supported")
        } else {
            // Query the binary version to load it.
            ffmpeg!!.execute(arrayOf("-version"), object : ExecuteBinaryResponseHandler() {
                override fun onFailure(s: String) {}

                override fun onSuccess(s: String) {}

                override fun onProgress(s: String) {}

                override fun onStart() {}

                override fun onFinish() {}
            })
            Log.e("FFMPEGUtils", "ffmpeg supported")
        }
    }

    /**
     * Private method to execute the FFMPEG binary.
     *
     * @param cmd The ffmpeg lib command to execute.
     */
    private fun execFFMPEGBinary(cmd: Array<String>) {

        // Each run replaces ffTask, so isCommandRunning and stopCommand only ever see the latest
        // task.
        ffTask = ffmpeg?.execute(cmd, object : ExecuteBinaryResponseHandler() {

            override fun onStart() {
                callback.onStart(duration)
                Log.e("FFMPEGUtils START", "on start")
            }

            override fun onProgress(message: String?) {
                if (message != null) {
                    val timeCurrent = getTimeFromCmd(message)
                    if (timeCurrent != null) {
                        val time = getTimeCurrent(timeCurrent)
                        callback.onProgress(
                            (time.toFloat() / duration * 100).toInt(),
                            time.formatDuration() + "/" + duration.formatDuration()
                        )
                    }
                }
            }

            override fun onSuccess(message: String?) {
                Log.e("FFMPEGUtils SUCCESS", message.toString())
            }

            override fun onFailure(message: String?) {
                Log.e("FFMPEGUtils FAILURE", message.toString())
                message?.let { callback.onFail(it) }
            }

            override fun onFinish() {
                // onDone is reported for every finished job; onFinish only once pendingConverters
                // is empty.
                videoConverterCurrent?.pathOut?.let { callback.onDone(it) }
                if (pendingConverters.isEmpty()) {
                    videoConverterCurrent?.pathOut?.let {
                        callback.onFinish(it)
                    }
                } else {
                    videoConverterCurrent = pendingConverters.pop()
                    // The duration must be set before starting the next job, because onStart and
                    // onProgress report it.
                    duration = videoConverterCurrent!!.duration
                    videoConverterCurrent?.cmd?.let { execFFMPEGBinary(it) }
                }
            }
        })
    }

    /**
     * Builds the ffmpeg command for the requested audio type and runs it,
     * or queues it if a command is already running.
     *
     * @param videoConverter object used to pass data to convert to audio
     */
    fun convertVideo(videoConverter: VideoConverter) {
        // Any unrecognized type falls through to the same stream-copy command as "aac".
        val cmd = when (videoConverter.type) {
            "mp3" -> {
                arrayOf(
                    "-y",
                    "-i",
                    videoConverter.pathIn,
                    "-vn",
                    "-ar",
                    "44100",
                    "-ac",
                    "2",
                    "-b:a",
                    "${videoConverter.bitrate / 1000}k",
                    "-f",
                    "mp3",
                    videoConverter.pathOut
                )
            }

            "m4a" -> {
                // MPEG
                arrayOf("-i", videoConverter.pathIn, "-vn", videoConverter.pathOut)
            }

            "wav" -> {
                // 16-bit PCM, mono, 16 kHz.
                arrayOf("-i", videoConverter.pathIn,"-acodec", "pcm_s16le", "-ac", "1", "-ar",
                    "16000",videoConverter.pathOut)
            }

            "aac" -> {

                // Copies the audio stream without re-encoding, so the output container must accept
                // the source's audio codec.
                arrayOf(
                    "-y",
                    "-i",
                    videoConverter.pathIn,
                    "-vn",
                    "-acodec",
                    "copy",
                    videoConverter.pathOut
                )
            }

            "flac" -> {
                arrayOf("-i", videoConverter.pathIn, "-c:a", "flac", videoConverter.pathOut)
            }

            else -> {
                arrayOf(
                    "-y",
                    "-i",
                    videoConverter.pathIn,
                    "-vn",
                    "-acodec",
                    "copy",
                    videoConverter.pathOut
                )
            }
        }

        videoConverter.cmd = cmd
        // Queues the job while a task is running; otherwise it becomes the current job and starts
        // at once.
        if (ffmpeg != null && ffmpeg!!.isCommandRunning(ffTask)) {
            pendingConverters.add(videoConverter)
        } else {
            duration = videoConverter.duration
            videoConverterCurrent = videoConverter
            videoConverterCurrent?.cmd?.let { execFFMPEGBinary(it) }
        }
    }

    /**
     * Method to trim the audio clip.
     *
     * @param timeStart The start time in MS to trim the audio.
     * @param timeEnd   The end time in MS to trim the audio.
     */
    fun trimAudio(pathIn: String, pathOut: String, timeStart: Int, timeEnd: Int, type: String) {
        val videoConverter = VideoConverter(pathIn, pathOut, type, 0, 0, timeStart, timeEnd)
        // formatDuration drops the milliseconds, so start and length are whole seconds. With "-ss"
        // before "-i" the input is seeked before decoding. m4a is stream-copied; every other type
        // is re-encoded to flac.
        videoConverter.cmd = if (type == "m4a" ) {
            arrayOf(
                "-ss", timeStart.formatDuration(),
                "-i", pathIn,
                "-vn", "-c", "copy",
                "-t", (timeEnd - timeStart).formatDuration(),
                pathOut
            )
        } else {
            arrayOf("-ss", timeStart.formatDuration(),  "-i", pathIn,  "-vn",  "-c", "flac", "-t",(timeEnd - timeStart).formatDuration(), pathOut)
        }
        if (ffmpeg != null && ffmpeg!!.isCommandRunning(ffTask)) {
            pendingConverters.add(videoConverter)
        } else {
            duration = videoConverter.duration
            videoConverterCurrent = videoConverter
            videoConverterCurrent?.cmd?.let { execFFMPEGBinary(it) }
        }
    }

    /**
     * Method to pull the current time of the audio track from an ffmpeg output line.
     *
     * @param cmd The text from the cmd output.
     * @return The time of the current position in the audio track.
     */
    private fun getTimeFromCmd(cmd: String): String? {
        var time: String? = null
        // Expects ffmpeg's "time=00:01:23.45": skips the 5 chars of "time=" and takes the next 11.
        // A line too short for that makes substring throw, and null is returned.
        val strIndex = cmd.indexOf("time")
        if (strIndex != -1) {
            try {
                time = cmd.substring(strIndex + 5, strIndex + 16)

            } catch (e: Exception) {
            }

        }
        return time
    }

    /**
     * Method to convert the time stamp to MS. Useful for tracking progress.
     *
     * @param time The time stamp to convert.
     * @return time in MS.
     */
    private fun getTimeCurrent(time: String): Int {
        // "00:01:23.45" gives 83450. Fewer than three fields gives 0, and an unparsable field
        // counts as 0.
        val fields = time.split(":")
        var seconds: Float
        var minute: Float
        var hours: Float
        if (fields.size < 3)  {
            return 0
        }
        try {
            hours = fields[0].toFloat()
        } catch (e: NumberFormatException) {
            hours = 0F
        }

        try {
            minute = fields[1].toFloat()
        } catch (e: NumberFormatException) {
            minute = 0F
        }

        try {
            seconds = fields[2].toFloat()
        } catch (e: NumberFormatException) {
            seconds = 0F
        }

        return ((hours * 60 * 60 * 1000) + (minute * 60 * 1000) + (seconds * 1000)).toInt()
    }

    /**
     * Method to cancel the currently running ffmpeg command.
     */
    fun stopCommand() {
        if (ffmpeg != null)
            // Stops only the task in ffTask; jobs waiting in pendingConverters are not cleared.
            ffmpeg!!.killRunningProcesses(ffTask)
    }



    /**
     * Returns the value representing whether the ffmpeg process is currently running or not.
     */
    fun isFFmpegRunning(): Boolean {
        // False before any command has been started.
        return if (ffTask == null)
            false
        else
            ffmpeg != null && ffmpeg!!.isCommandRunning(ffTask)
    }
}
