/*
 * Runs FFMPEGUtils conversion and trim jobs inside a bound service, and turns the tool's callbacks
 * into notifications and local broadcasts. Clients bind, fetch the service through BinderService,
 * and call the start methods, which need onCreate to have built ffmpegUtils first. Each job
 * reports onStart, which puts the service in the foreground with one shared progress notification,
 * then onProgress, onDone and onFinish, which removes that notification. The builder field carries
 * this state between callbacks: null means no progress notification is showing.
 */
package dalvoto.audio.videotoaudio.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.data.local.VideoConverter
import dalvoto.audio.videotoaudio.ui.save.SaveAudioActivity
import dalvoto.audio.videotoaudio.uitls.FFMPEGUtils
import dalvoto.audio.videotoaudio.uitls.updateContentProvider

@SuppressLint("UnspecifiedImmutableFlag")
class ConverterService : Service() {
    val ID_CHANEL = "chanel_id"
    private val binder = BinderService()
    private var ffmpegUtils: FFMPEGUtils? = null
    /**
     * Set by createNotification and cleared by onFinish and onStopTask; updateNotification
     * dereferences it with !!, so it must be non-null whenever progress arrives.
     */
    private var builder: NotificationCompat.Builder? = null
    val ID = 10000
    val ID_DONE = 20000

    override fun onCreate() {
        super.onCreate()
        // callbackFFMPEG is declared below, but property initializers run at construction, before
        // onCreate, so it is already set when passed here.
        ffmpegUtils = FFMPEGUtils(this, callbackFFMPEG)
    }

    private val callbackFFMPEG = object : FFMPEGUtils.FFMPEGCallback {
        override fun onDone(path: String) {
            baseContext.updateContentProvider(path)
            createNotificationDone(path)
            // The count of jobs still waiting travels under the action's own key.
            val intent = Intent("action_converted_done")
            // For example, if pendingConverters holds two entries at this point, receivers get 2
            // under the action key and the output path under value_path_done.
            intent.putExtra("action_converted_done", ffmpegUtils?.pendingConverters?.size ?: 0)
            intent.putExtra("value_path_done", path)
            LocalBroadcastManager.getInstance(this@ConverterService).sendBroadcast(intent)
        }

        override fun onFail(mess: String) {

        }

        @SuppressLint("UnspecifiedImmutableFlag")
        override fun onProgress(progress: Int, time: String) {
            updateNotification(progress)
            val intent = Intent("action_update_progress_convert")
            intent.putExtra("value_progress", progress)
            intent.putExtra("value_time", time)
            LocalBroadcastManager.getInstance(this@ConverterService).sendBroadcast(intent)
        }

        override fun onStart(duration: Int) {
            // Only a job that starts while no progress notification exists creates one and enters
            // the foreground; later jobs reuse the existing builder.
            if (builder == null) {
                createNotification(0)
                startForeground(ID, builder!!.build())
            }
            val intent = Intent("action_update_duration")
            intent.putExtra("value_update_duration", duration)
            LocalBroadcastManager.getInstance(this@ConverterService).sendBroadcast(intent)

        }

        override fun onFinish(path: String) {
            val intent = Intent("action_converted_finish")
            intent.putExtra("value_path_done", path)
            LocalBroadcastManager.getInstance(this@ConverterService).sendBroadcast(intent)
            // Passing true also removes the progress notification, and clearing builder makes the
            // next onStart rebuild it.
            stopForeground(true)
            builder = null
        }

    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    fun startConvertVideoToAudio(
        pathIn: String,
        pathOut: String,
        type: String,
        bitrate: Int,
        duration: Int
    ) {
        if (ffmpegUtils == null) {
            Log.e("DEBUG", "ffmpegutil null")
            return
        }
        ffmpegUtils?.convertVideo(VideoConverter(pathIn, pathOut, type, bitrate, duration))
    }

    fun startTrimAudio(
        pathIn: String,
        pathOut: String,
        type: String,
        timeStart: Int,
        timeEnd: Int
    ) {
        if (ffmpegUtils == null) {
            Log.e("DEBUG", "ffmpegutil null")
            return
        }
        ffmpegUtils?.trimAudio(pathIn, pathOut, timeStart, timeEnd, type)
    }

    @SuppressLint("SuspiciousIndentation")
    fun onStopTask() {

        // With nothing queued, the running command is stopped and the foreground notification
        // removed; with jobs queued, pop removes one of them and the running command continues. A
        // null ffmpegUtils falls to the else branch, where ?. makes it a no-op.
        if (ffmpegUtils != null && ffmpegUtils?.pendingConverters?.isEmpty() == true) {
            ffmpegUtils?.stopCommand()
            stopForeground(true)
            builder = null
        } else {
            ffmpegUtils?.pendingConverters?.pop()
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private fun createNotification(progress: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
            builder = NotificationCompat.Builder(baseContext, ID_CHANEL)
        } else {
            builder = NotificationCompat.Builder(baseContext)
        }
        builder?.setSmallIcon(R.mipmap.ic_launcher_round)
        builder?.setLargeIcon(
            Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(
                    resources,
                    R.mipmap.ic_launcher_round
                ), 100, 100, true
            )
        )
        builder?.setContentTitle(getString(R.string.app_name))
        builder?.setContentText("$progress%")
        builder?.setProgress(100, 0, false)
        builder?.setOnlyAlertOnce(true)
        // Masking keeps the low 28 bits, so the value fits a non-negative Int between 0 and
        // 268435455 and changes with the clock from one notification to the next.
        val requestID = (System.currentTimeMillis() and 0xfffffff).toInt()
        val intent = startSaveAudioActivity()
        val pendingIntent = PendingIntent.getActivity(
            baseContext,
            requestID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder?.setContentIntent(pendingIntent)

    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(ID_CHANEL, name, importance)
            channel.description = description
            val notificationManager = getSystemService(
                NotificationManager::class.java
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Needs builder already set by onStart; a progress of 42 shows "42%" and fills 42 of the bar's
     * 100 steps.
     */
    fun updateNotification(progress: Int) {
        builder?.setContentText("$progress%")
        builder?.setProgress(100, progress, false)
        with(NotificationManagerCompat.from(baseContext)) {
            notify(ID, builder!!.build())
        }
    }

    /**
     * Returns the queue size when jobs are queued, e.g. 3 for three entries; with an empty queue
     * it returns -1 whenever isFFmpegRunning returns without throwing, whatever it reports.
     */
    fun countProcessing(): Int {
        val count = ffmpegUtils?.pendingConverters?.size ?: 0
        if (count > 0) {
            return count
        } else if (count == 0) {
            // The running state is queried but not used; only a failing query yields 0
            try {
                ffmpegUtils?.isFFmpegRunning()
                return -1
            } catch (ex: Exception) {
            }
        }
        return 0
    }

    fun createNotificationDone(pathOut: String) {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
            NotificationCompat.Builder(baseContext, ID_CHANEL)
        } else {
            NotificationCompat.Builder(baseContext)
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
        // The title is the text after the last slash, e.g. "/storage/Music/song.mp3" gives
        // "song.mp3"; with no slash, lastIndexOf gives -1, so the whole path is used.
        val textTitle = pathOut.substring(pathOut.lastIndexOf("/") + 1)
        builder.setContentTitle(textTitle)
        builder.setContentText(getString(R.string.convent_done))
        builder.setOngoing(false)
        builder.setAutoCancel(true)
        with(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
            notify(ID_DONE, builder.build())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The start intent is ignored; START_STICKY asks the system to recreate the service after
        // it is killed, calling this again with a null intent.
        return START_STICKY
    }

    private fun startSaveAudioActivity(): Intent {
        return Intent(this, SaveAudioActivity::class.java)
    }

    companion object {
        const val EXTRA_CREATE_NOTIFICATION = "create_notification_progress_converter"
    }

    inner class BinderService : Binder() {
        fun getService(): ConverterService {
            return this@ConverterService
        }
    }
}
