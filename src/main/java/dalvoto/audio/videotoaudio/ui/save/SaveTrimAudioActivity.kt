/*
 * Shows the result of trimming one audio clip whose input path, output name, format and start and
 * end times in milliseconds arrive as intent extras. For m4a and flac, the activity binds to
 * ConverterService in onStart and asks it to trim once connected. It then follows progress and
 * completion through local broadcasts. Every other format is cut by TrimAudioTask on a background
 * thread, which reports back through TrimCallBack. Both paths end by hiding the progress bar and
 * showing the ringtone, remove and share buttons, which act on pathOut, the output path built in
 * onCreate that the service's done broadcast may replace.
 */
package dalvoto.audio.videotoaudio.ui.save

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.znitenda.A

import java.io.File

import kotlinx.android.synthetic.main.activity_save_trim_audio.*

import dalvoto.audio.videotoaudio.Ads
import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.services.ConverterService
import dalvoto.audio.videotoaudio.uitls.Constants
import dalvoto.audio.videotoaudio.uitls.FileUtils
import dalvoto.audio.videotoaudio.uitls.audio_trimmer.CheapSoundFile
import dalvoto.audio.videotoaudio.uitls.audio_trimmer.Util
import dalvoto.audio.videotoaudio.uitls.deleteFile
import dalvoto.audio.videotoaudio.uitls.shareFile

class SaveTrimAudioActivity : AppCompatActivity() {
    private var pathIn: String? = null
    private var type: String? = null
    private var pathOut: String? = null
    private var durationV: Int = 0
    private var isBound = false
    private var service: ConverterService? = null
    private var bManager: LocalBroadcastManager? = null
    private var receiver: ConvertBroadcastReceiver? = null
    /**
     * Keeps the service trim to a single request per activity instance, because onServiceConnected
     * runs again after each onStop and onStart rebind and would otherwise start another trim of
     * the same file.
     */
    private var isFirst = false

    /**
     * Shared by the three result buttons, each acting on pathOut; these buttons become visible
     * only once a trim reports done.
     */
    private val onClick = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.iv_ringtone -> {
                    startSetRingtone(pathOut!!)
                }
                R.id.iv_remove -> {
                    // finish follows the delete so the screen does not keep offering actions for
                    // the removed file.
                    removeFileAudio(pathOut!!)
                    finish()
                }
                R.id.iv_share -> {
                    shareAudio(pathOut!!)
                }
            }
        }
    }
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            isBound = false
        }

        // Runs after the bindService call in onStart connects; the cast requires the service to
        // hand back its BinderService.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder: ConverterService.BinderService = service as ConverterService.BinderService
            this@SaveTrimAudioActivity.service = binder.getService()
            isBound = true
            // Only the service-handled formats start a trim here or show the queue message; for
            // other formats the connection just holds the binding.
            if (getType() == "m4a" || getType() == "flac") {
                if (!isFirst && pathIn != null) {
                    isFirst = true
                    // The nested lets send the request only when the input path, output path and
                    // format are all non-null.
                    getPathIn()?.let { input ->
                        pathOut?.let { output ->
                            getType()?.let { format ->
                                this@SaveTrimAudioActivity.service!!.startTrimAudio(
                                    input,
                                    output,
                                    format,
                                    getStart(),
                                    getEnd(),
                                )
                            }
                        }
                    }
                }
                // With no service the count falls back to 0 and the message is hidden; for
                // example, a count of 2 shows converting_1 followed by "2", a space and
                // converting_2.
                val count: Int = this@SaveTrimAudioActivity.service?.countProcessing() ?: 0
                if (count == 0) {
                    tv_content_processing.visibility = View.GONE
                } else {
                    if (tv_content_processing.visibility == View.GONE) {
                        tv_content_processing.visibility = View.VISIBLE
                    }
                    tv_content_processing.text =
                        getString(R.string.converting_1) +
                                count +
                                " " +
                                getString(R.string.converting_2)
                }

            }

        }

    }

    /**
     * The output folder is created before any path is built, and the paths and type are read
     * before initView and the trim use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_trim_audio)
        FileUtils.createFolder()
        pathIn = getPathIn()
        type = getType()
        pathOut = getPathOut()
        durationV = getDuration()
        initView()
        // m4a and flac are trimmed by the service; other formats are trimmed here
        if (getType() != "m4a" && getType() != "flac") {
            // The callbacks run on the main thread through onPostExecute, so they can touch views
            // directly; progress on this path is only logged, not drawn on sb_progress.
            TrimAudioTask(pathIn!!, pathOut!!, getStart(), getEnd(), object : TrimCallBack {
                override fun onDone(path: String) {
                    A.f(this@SaveTrimAudioActivity)
                    tv_progress.text = "Done"
                    sb_progress.visibility = View.GONE
                    iv_ringtone.visibility = View.VISIBLE
                    iv_remove.visibility = View.VISIBLE
                    iv_share.visibility = View.VISIBLE
                }

                override fun onError() {
                    Log.e("DEBUG", "error")
                    tv_progress.text = getString(R.string.mess_trim_error)
                    sb_progress.visibility = View.GONE
                }

                override fun onProgress(progress: Int) {
                    Log.e("DEBUG", "${progress}")
                }

            }).execute()
        }
        initAds()
    }

    private fun initAds() {
        Ads.initBanner(this, rl_ads, object : Ads.OnAdsListener {
            override fun onAdLoaded() {
                rl_ads.visibility = View.VISIBLE
            }

            override fun onAdOpened() {
                rl_ads.visibility = View.VISIBLE
            }

            override fun onAdClose() {
            }

            override fun onError() {
                rl_ads.visibility = View.GONE
            }
        })
    }

    /**
     * Calling startService before bindService keeps the service running after the unbind in
     * onStop, so a trim in progress goes on while the activity is hidden.
     */
    override fun onStart() {
        super.onStart()
        if (!isBound) {
            val intent: Intent = Intent(this, ConverterService::class.java)
            startService(intent)
            isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
        registerBroadcast()
    }

    /**
     * Only drops the service reference; the binding itself is released in onStop.
     */
    override fun onDestroy() {
        super.onDestroy()
        service = null;
    }

    override fun onStop() {
        super.onStop()
        if (isBound) {
            unbindService(serviceConnection)
            isBound = false
        }
        // Progress and done broadcasts reach this activity only between onStart and onStop.
        if (receiver != null && bManager != null) {
            bManager?.unregisterReceiver(receiver!!)
        }
    }

    private fun getNameAudio(): String? {
        return intent.getStringExtra("extra_name_audio")
    }

    private fun getPathIn(): String? {
        return intent.getStringExtra("extra_media")
    }

    private fun getType(): String? {
        return intent.getStringExtra("extra_type")
    }

    private fun getDuration(): Int {
        return intent.getIntExtra("extra_duration", 0)
    }

    private fun getStart(): Int {
        return intent.getIntExtra("extra_start", 0)
    }

    /**
     * Falls back to the duration extra, which is itself 0 when absent, so with neither extra the
     * range runs from 0 to 0.
     */
    private fun getEnd(): Int {
        return intent.getIntExtra("extra_end", getDuration())
    }

    /**
     * With folder F, name "song" and type "mp3" this gives F/song.mp3; string concatenation turns
     * a missing name or type into the text "null".
     */
    private fun getPathOut(): String {
        return Constants.FOLDER + "/" + getNameAudio() + "." + getType()
    }

    private fun initView() {
        // Built the same way as getPathOut rather than read from pathOut, so this label does not
        // follow the path a done broadcast supplies.
        tv_link.text = Constants.FOLDER + "/" + getNameAudio() + "." + getType()
        iv_ringtone.setOnClickListener(onClick)
        iv_remove.setOnClickListener(onClick)
        iv_share.setOnClickListener(onClick)
        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    private fun removeFileAudio(path: String) {
        val file: File = File(path)
        file.deleteFile(this.contentResolver)

    }

    /**
     * From Android M the app needs the user's write-settings grant; without it the user is sent to
     * the app's grant screen and must tap the ringtone button again afterwards.
     */
    private fun startSetRingtone(path: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                getType()?.let { FileUtils.setDefaultRingTone(this, path, it) }
            } else {
                val intent: Intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:" + packageName)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent)
            }
        } else {
            getType()?.let { FileUtils.setDefaultRingTone(this, path, it) }
        }
    }

    private fun shareAudio(path: String) {
        File(path).shareFile(this)
    }

    /**
     * Receives the broadcasts registered in registerBroadcast; LocalBroadcastManager delivers them
     * on the main thread, so views are updated here directly.
     */
    inner class ConvertBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_UPDATE_DURATION -> {
                    durationV = intent?.getIntExtra(VALUE_UPDATE_DURATION, 0)!!
                }
                ACTION_UPDATE_PROGRESS -> {
                    // The first progress update switches the screen into progress mode and hides
                    // the result buttons; later updates only set the text and the bar.
                    if (sb_progress.visibility == View.GONE) {
                        sb_progress.visibility = View.VISIBLE
                        iv_ringtone.visibility = View.GONE
                        iv_remove.visibility = View.GONE
                        iv_share.visibility = View.GONE
                    }
                    val time = intent?.getStringExtra(VALUE_TIME)
                    val progress = intent?.getIntExtra(VALUE_PROGRESS, 0)!!
                    tv_progress.text = time
                    sb_progress.progress = progress
                }
                ACTION_DONE -> {
                    A.f(this@SaveTrimAudioActivity)
                    // The reported path replaces pathOut, so the ringtone, remove and share
                    // buttons act on the file the service wrote.
                    pathOut = intent?.getStringExtra(VALUE_PATH_DONE)
                    tv_progress.text = "Done"
                    sb_progress.visibility = View.GONE
                    iv_ringtone.visibility = View.VISIBLE
                    iv_remove.visibility = View.VISIBLE
                    iv_share.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Called on every onStart, creating a fresh receiver each time; onStop unregisters the one
     * held in receiver.
     */
    private fun registerBroadcast() {
        bManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter(ACTION_DONE)
        intentFilter.addAction(ACTION_UPDATE_DURATION)
        intentFilter.addAction(ACTION_UPDATE_PROGRESS)
        receiver = ConvertBroadcastReceiver()
        bManager?.registerReceiver(receiver!!, intentFilter)

    }

    /**
     * The execute params are ignored; the paths and times come from the constructor, with pathOut
     * shadowing the activity field.
     */
    inner class TrimAudioTask(
        private var path: String,
        private var pathOut: String,
        private var start: Int,
        private var end: Int,
        private val callback: TrimCallBack
    ) : AsyncTask<String, Int, String>() {


        override fun doInBackground(vararg params: String): String? {
            return trimAudio(start, end)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result != null) {
                callback.onDone(result)
            } else {
                callback.onError()
            }
        }

        override fun onProgressUpdate(vararg values: Int?) {
            values[0]?.let { callback.onProgress(it) }
        }

        private fun trimAudio(start: Int, end: Int): String? {
            val listener = object : CheapSoundFile.ProgressListener {
                override fun reportProgress(fractionComplete: Double): Boolean {
                    // Maps the fraction to a percentage, for example 0.425 times 100 gives 42
                    // after toInt truncates.
                    publishProgress((fractionComplete * 100).toInt())
                    return true
                }
            }

            try {
                Log.e("DEBUG", "${start}\t${end}")
                val file: CheapSoundFile = CheapSoundFile.create(path, listener)

                val sampleRate = file.sampleRate
                val samplePerFrame = file.samplesPerFrame

                // Start and end are milliseconds, so 1500 becomes 1.5 seconds before
                // Util.secondsToFrames turns it into a frame index from the file's sample rate and
                // samples per frame.
                val startFrame = Util.secondsToFrames(start / 1000f, sampleRate, samplePerFrame)
                val endFrame = Util.secondsToFrames(end / 1000f, sampleRate, samplePerFrame)
                // The third argument is a frame count, end frame minus start frame, not an end
                // position.
                file.WriteFile(File(pathOut), startFrame, endFrame - startFrame)

                return pathOut
            } catch (e: Exception) {
                return null
            }
        }
    }

    /**
     * onDone and onError arrive from onPostExecute on the main thread; onProgress comes from
     * onProgressUpdate.
     */
    interface TrimCallBack {
        fun onDone(path: String)
        fun onError()
        fun onProgress(progress: Int)
    }

    /**
     * Action names and extra keys shared with whatever sends these broadcasts; a mismatch in any
     * string means the receiver never sees the message.
     */
    companion object {
        const val ACTION_DONE = "action_converted_done"
        const val ACTION_UPDATE_DURATION = "action_update_duration"
        const val VALUE_UPDATE_DURATION = "value_update_duration"
        const val ACTION_UPDATE_PROGRESS = "action_update_progress_convert"
        const val VALUE_TIME = "value_time"
        const val VALUE_PROGRESS = "value_progress"
        const val VALUE_PATH_DONE = "value_path_done"
    }


}
