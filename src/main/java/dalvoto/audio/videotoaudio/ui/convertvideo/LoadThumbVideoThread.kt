/*
 * Extracts square thumbnails from a video on a background thread and posts each one to a Handler.
 * onStart sets the volatile flag and starts the thread. run makes a single pass over the video: it
 * crops each frame to a centered square and scales it, then sends it with what 100 and its second
 * in arg1. onStop clears the flag, so the pass ends before the next frame.
 */
package dalvoto.audio.videotoaudio.ui.convertvideo

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Message

class LoadThumbVideoThread(
    private val handler: Handler,
    private val maxThumbs: Int,
    private val sizeThumbs: Int,
    private val path: String,
    private var duration: Int
) : Runnable {

    val thread = Thread(this)

    @Volatile
    private var isRunning = false

    fun onStart() {
        isRunning = true
        thread.start()
    }

    override fun run() {
        // One pass: it ends when the pass is done or onStop is called.
        while (isRunning) {
            if (this.isRunning) {
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(path)
                val seconds = duration / 1000
                // With a 95-second video and 10 thumbs, delta is 9, which gives frames at 0, 9, …,
                // 90 s, eleven in all. If the video is shorter than maxThumbs seconds, delta is 0,
                // which becomes 1.
                var delta = seconds / maxThumbs
                if (delta == 0) {
                    delta = 1
                }
                for (i in 0 until seconds step delta) {
                    if (!isRunning) {
                        break
                    }
                    // getFrameAtTime takes microseconds, so the second is multiplied by 1,000,000.
                    var bmp: Bitmap = retriever.getFrameAtTime(i * 1000L * 1000)
                    val msg = Message()
                    msg.what = 100
                    val width = bmp.width
                    val height = bmp.height

                    // Crop the frame to a centered square
                    bmp = if (width >= height) {
                        // For a 1920×1080 frame, x starts at 960−540=420 and a 1080×1080 square is
                        // kept.
                        Bitmap.createBitmap(bmp, (width / 2 - height / 2), 0, height, height)
                    } else {
                        Bitmap.createBitmap(bmp, 0, (height / 2 - width / 2), width, width)
                    }
                    bmp = Bitmap.createScaledBitmap(bmp, sizeThumbs, sizeThumbs, true)
                    msg.obj = bmp
                    msg.arg1 = i
                    handler.sendMessage(msg)
                }
                retriever.release()
                isRunning = false
            } else {
                Thread.sleep(1000)
            }
            onStop()
        }

    }

    fun onStop() {
        this.isRunning = false
    }
}
