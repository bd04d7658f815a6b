/*
 * Shows the progress and result of turning one video into an audio file. The activity reads input
 * path, output name, format, bitrate and trim range from its launching intent, then starts and
 * binds ConverterService in onStart. On the first connection it either hands the whole file to the
 * service or trims it first. The service reports back through local broadcasts, which
 * ConvertBroadcastReceiver turns into a progress bar, time text and a count of queued jobs.
 * Visibility of the ringtone button doubles as the finished flag that back navigation checks, and
 * binding and receiver registration are paired between onStart and onStop.
 */
package dalvoto.audio.videotoaudio.ui.save

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.znitenda.A

import java.io.File

import kotlinx.android.synthetic.main.activity_save_audio.*

import dalvoto.audio.videotoaudio.Ads
import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.dialog.BackConvertDialog
import dalvoto.audio.videotoaudio.services.ConverterService
import dalvoto.audio.videotoaudio.ui.convertvideo.BITRATE
import dalvoto.audio.videotoaudio.uitls.Constants
import dalvoto.audio.videotoaudio.uitls.FileUtils
import dalvoto.audio.videotoaudio.uitls.deleteFile
import dalvoto.audio.videotoaudio.uitls.shareFile

class SaveAudioActivity : AppCompatActivity() {
    private var pathIn: String? = null
    /**
     * Built from intent extras at creation, then replaced by the path the service sends with
     * ACTION_FINISH, so the ringtone, remove and share buttons act on the file the service
     * actually wrote.
     */
    private var pathOut: String? = null
    private var type: String? = null
    /**
     * In bits per second. The same default is used when the intent carries no bitrate.
     */
    private var bitrate: Int = BITRATE.kbps128
    /**
     * Duration passed to the service. It is set from the intent, from file metadata after a
     * successful trim, or from ACTION_UPDATE_DURATION. It is also compared against getEnd() to
     * decide whether trimming is needed.
     */
    private var durationV: Int = 0
    private var isBound = false
    /**
     * Ensures conversion is started only on the first service connection; later rebinds after a
     * stop and start only refresh the queue count.
     */
    private var isFirst = false
    private lateinit var backDialog: BackConvertDialog

    private var receiver: ConvertBroadcastReceiver? = null
    private var bManager: LocalBroadcastManager? = null
    private var service: ConverterService? = null
    /**
     * initView must run here because backDialog is lateinit and is read by both back handlers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_audio)
        FileUtils.createFolder()
        pathIn = getPathIn()
        type = getType()
        pathOut = getPathOut()
        bitrate = getBitrate()
        durationV = getDuration()
        initView()
        initAds()
    }

    private fun initAds() {
        Ads.initBanner(this, rl_ads, object : Ads.OnAdsListener {
            override fun onError() {
                rl_ads.visibility = View.GONE
            }

            override fun onAdLoaded() {
                rl_ads.visibility = View.VISIBLE
            }

            override fun onAdOpened() {
                rl_ads.visibility = View.VISIBLE
            }

            override fun onAdClose() {

            }

        })
    }

    override fun onStart() {
        super.onStart()
        // startService comes before bindService so the service keeps running after onStop unbinds;
        // this is what lets tv_run_background close the screen while conversion continues.
        if (!isBound) {
            val i = Intent(this, ConverterService::class.java)
            startService(i)
            isBound = bindService(i, serviceConnection, Context.BIND_AUTO_CREATE)
        }
        // Runs on every start, creating and registering a fresh receiver that onStop removes.
        registerBroadcast()
    }


    /**
     * While a conversion is shown in progress the ringtone button is hidden, so back opens the
     * confirmation dialog instead of leaving.
     */
    override fun onBackPressed() {
        if (iv_ringtone.visibility == View.VISIBLE) {
            super.onBackPressed()
        } else {
            backDialog.show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        service = null
    }

    override fun onStop() {
        super.onStop()
        // Unbinding is skipped unless onStart's bind was accepted.
        if (isBound) {
            unbindService(serviceConnection)
            isBound = false
        }
        // The receiver is registered in onStart and removed here, so broadcasts sent while
        // stopped are not seen. Each start creates a new receiver.
        receiver?.let {
            bManager?.unregisterReceiver(it)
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

    private fun getBitrate(): Int {
        return intent.getIntExtra("extra_kbps", BITRATE.kbps128)
    }

    private fun getDuration(): Int {
        return intent.getIntExtra("extra_duration", 0)
    }

    /**
     * Together with getEnd this defines the trim range. With no trim extras the range is 0 to
     * extra_duration, which counts as the whole file.
     */
    private fun getStart(): Int {
        return intent.getIntExtra("extra_start", 0)
    }

    /**
     * Defaults to the full duration. Example: extra_duration 60000 with no start or end extras
     * gives 0..60000, which equals durationV, so no trim happens. extra_end 30000 instead sends
     * the file through startTrim.
     */
    private fun getEnd(): Int {
        return intent.getIntExtra("extra_end", getDuration())
    }

    /**
     * Example: name "song" and type "mp3" give FOLDER/song.mp3; the file extension is the format
     * string itself.
     */
    private fun getPathOut(): String {
        return "${Constants.FOLDER}/${getNameAudio()}.${getType()}"
    }

    private fun initView() {
        tv_link.text = "${Constants.FOLDER}/${getNameAudio()}.${getType()}"
        iv_ringtone.setOnClickListener(onClick)
        iv_remove.setOnClickListener(onClick)
        iv_share.setOnClickListener(onClick)
        tv_run_background.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (iv_ringtone.visibility == View.VISIBLE) {
                    finish()
                } else {
                    backDialog.show()
                }
            }

        })
        // Confirming the dialog asks the service to stop its task and then closes the screen.
        backDialog = BackConvertDialog(this) {
            service?.onStopTask()
            finish()
        }
    }


    /**
     * TrimVideo runs through execute and reports back through the callback. On success, the
     * trimmed file replaces pathIn and its metadata duration replaces durationV before conversion.
     * On failure, the untrimmed input is converted with the duration from the intent.
     */
    private fun startTrim() {
        TrimVideo(pathIn!!, getStart(), getEnd(), object : TrimVideo.TrimCallback {
            override fun onDone(path: String) {
                pathIn = path
                getDurationVideo(pathIn!!)
                service?.startConvertVideoToAudio(pathIn!!, pathOut!!, type!!, bitrate, durationV)
            }

            override fun onFailure() {
                service?.startConvertVideoToAudio(pathIn!!, pathOut!!, type!!, bitrate, durationV)
            }

        }).execute()

    }

    /**
     * Reads the container duration, in milliseconds, from the file's metadata into durationV. The
     * retriever is released before the value is parsed.
     */
    fun getDurationVideo(path: String) {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(path)
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        retriever.release()
        durationV = Integer.parseInt(duration)
    }

    /**
     * One listener shared by the three result buttons, dispatched by view id. Every branch uses
     * pathOut, which ACTION_FINISH sets.
     */
    private val onClick = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.iv_ringtone -> startSetRingtone(pathOut!!)
                R.id.iv_remove -> {
                    removeFileAudio(pathOut!!)
                    finish()
                }
                R.id.iv_share -> shareAudio(pathOut!!)
            }

        }

    }

    private fun removeFileAudio(path: String) {
        val file = File(path)
        file.deleteFile(contentResolver)
    }

    /**
     * From Android M, setting a ringtone needs the user to grant write-settings access. Without
     * it, the method opens the app's permission page and returns, so the user must tap again after
     * granting.
     */
    private fun startSetRingtone(pathOut: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                val permissionIntent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)//跳转到权限页面
                permissionIntent.data = Uri.parse("package:" + packageName)
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(permissionIntent)
                return
            } else {
                getType()?.let {
                    FileUtils.setDefaultRingTone(this, pathOut, it)
                }
            }
        } else {
            getType()?.let {
                FileUtils.setDefaultRingTone(this, pathOut, it)
            }
        }
    }

    private fun shareAudio(pathOut: String) {
        File(pathOut).shareFile(this)
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            isBound = false

        }

        @SuppressLint("SetTextI18n")
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast relies on ConverterService returning its own BinderService from onBind.
            val binderService = binder as ConverterService.BinderService
            service = binderService.getService()
            isBound = true
            // Requiring a non-null pathIn means a launch without extra_media only shows queue
            // status and never starts a job.
            if (!isFirst && pathIn != null) {
                isFirst = true
                if (getStart() == 0 && getEnd() == durationV) {
                    service?.startConvertVideoToAudio(pathIn!!, pathOut!!, type!!, bitrate, durationV)
                } else {
                    startTrim()
                }
            }
            // A null service yields 0, which hides the label. -1 shows the converting_0 text. A
            // positive count, for example 3, shows converting_1 + "3 " + converting_2.
            val countProcessing = service?.countProcessing() ?: 0
            if (countProcessing != -1) {
                if (countProcessing == 0) {
                    tv_content_processing.visibility = View.GONE
                } else {
                    if (tv_content_processing.visibility == View.GONE) {
                        tv_content_processing.visibility = View.VISIBLE
                    }

                    tv_content_processing.text =
                        getString(R.string.converting_1) + "$countProcessing ${getString(R.string.converting_2)}"
                }
            } else {
                if (tv_content_processing.visibility == View.GONE) {
                    tv_content_processing.visibility = View.VISIBLE
                }
                tv_content_processing.text = getString(R.string.converting_0)

            }

        }
    }


    /**
     * The filter covers the four actions the receiver handles; anything else sent through
     * LocalBroadcastManager is ignored.
     */
    private fun registerBroadcast() {
        bManager = LocalBroadcastManager.getInstance(this)

        val intentFilter = IntentFilter(ACTION_DONE)
        intentFilter.addAction(ACTION_UPDATE_DURATION)
        intentFilter.addAction(ACTION_UPDATE_PROGRESS)
        intentFilter.addAction(ACTION_FINISH)

        receiver = ConvertBroadcastReceiver()

        bManager?.let { it.registerReceiver(receiver!!, intentFilter) }

    }

    /**
     * Action names and extra keys shared with the broadcasting side; both must use the same
     * strings or updates are silently lost.
     */
    companion object {
        const val ACTION_DONE = "action_converted_done"
        const val ACTION_UPDATE_DURATION = "action_update_duration"
        const val ACTION_FINISH = "action_converted_finish"
        const val ACTION_UPDATE_PROGRESS = "action_update_progress_convert"

        const val VALUE_PATH_DONE = "value_path_done"
        const val VALUE_UPDATE_DURATION = "value_update_duration"
        const val VALUE_TIME = "value_time"
        const val VALUE_PROGRESS = "value_progress"
    }

    @SuppressLint("SetTextI18n")
    inner class ConvertBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            kotlin.run {
                when (intent?.action) {
                    ACTION_DONE -> {
                        A.f(this@SaveAudioActivity)
                        // The queue count is read under the key equal to the action name, not a
                        // VALUE_ constant. A missing extra gives 0 and hides the label, with the
                        // same -1 and positive cases as in onServiceConnected.
                        val countProcessing = intent.getIntExtra(ACTION_DONE, 0)
                        if (countProcessing == 0) {
                            tv_content_processing.visibility = View.GONE
                        } else if (countProcessing == -1) {
                            if (tv_content_processing.visibility == View.GONE) {
                                tv_content_processing.visibility = View.VISIBLE
                            }
                            tv_content_processing.text = getString(R.string.converting_0)
                        } else {
                            if (tv_content_processing.visibility == View.GONE) {
                                tv_content_processing.visibility = View.VISIBLE
                            }
                            tv_content_processing.text =
                                getString(R.string.converting_1) + "$countProcessing ${getString(R.string.converting_2)}"
                        }
                    }

                    ACTION_UPDATE_DURATION -> {
                        // Lets a duration reported by the service override the one from the intent
                        // or metadata.
                        durationV = intent.getIntExtra(VALUE_UPDATE_DURATION, 0)
                    }
                    ACTION_UPDATE_PROGRESS -> {
                        // The first progress update switches the layout into in-progress mode: the
                        // bar and run-in-background link appear and the result buttons hide. The
                        // GONE check makes this happen once per conversion rather than on every
                        // update.
                        if (sb_progress.visibility == View.GONE) {
                            sb_progress.visibility = View.VISIBLE
                            tv_run_background.visibility = View.VISIBLE
                            iv_ringtone.visibility = View.GONE
                            iv_remove.visibility = View.GONE
                            iv_share.visibility = View.GONE
                        }
                        val time: String? = intent.getStringExtra(VALUE_TIME)
                        val progress = intent.getIntExtra(VALUE_PROGRESS, 0)
                        tv_progress.text = time
                        sb_progress.progress = progress
                    }
                    ACTION_FINISH -> {
                        // Showing the result buttons here also changes back and iv_back from
                        // opening the dialog to closing the screen directly.
                        pathOut = intent.getStringExtra(VALUE_PATH_DONE)
                        tv_progress.text = "Done"
                        sb_progress.visibility = View.GONE
                        tv_run_background.visibility = View.GONE
                        iv_ringtone.visibility = View.VISIBLE
                        iv_remove.visibility = View.VISIBLE
                        iv_share.visibility = View.VISIBLE
                        tv_content_processing.visibility = View.GONE
                    }
                }
            }
        }
    }
}
