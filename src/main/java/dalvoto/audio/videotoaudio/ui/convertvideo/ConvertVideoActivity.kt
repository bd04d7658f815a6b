/*
 * Previews a media file passed in the intent, lets the user pick a trim range, and for videos an
 * output format and bitrate, then hands everything to a save screen. onCreate takes a default name
 * from the path, and initView builds the rename dialog, creates the player with a looping source,
 * wires the trim bar and starts a one-second check that stops playback at the trim end. The length
 * is known only when the player first reports STATE_READY. That callback sets end to the full
 * length and, for videos, starts thumbnail loading. Confirming the rename dialog starts
 * SaveAudioActivity for video or SaveTrimAudioActivity for audio, passing the name, path, range
 * and settings as extras.
 */
package dalvoto.audio.videotoaudio.ui.convertvideo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSource

import kotlinx.android.synthetic.main.activity_convert_video.*

import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.dialog.RenameDialog
import dalvoto.audio.videotoaudio.ui.save.SaveAudioActivity
import dalvoto.audio.videotoaudio.ui.save.SaveTrimAudioActivity
import dalvoto.audio.videotoaudio.uitls.ScreenUtil
import dalvoto.audio.videotoaudio.uitls.formatDuration
import dalvoto.audio.videotoaudio.widget.TrimRangerSeekBar

class ConvertVideoActivity : AppCompatActivity() {


    /**
     * Total length in milliseconds, read from the player. It stays 0 until the first STATE_READY,
     * and the convert button rejects a video while it is 0.
     */
    private var duration: Int = 0

    private lateinit var renameDialog: RenameDialog
    private var player: SimpleExoPlayer? = null
    /**
     * Mirrors the player's play flag so the choice outlives releasePlayer; currentWindow and
     * playbackPosition hold where to resume.
     */
    private var playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition = 0L
    /**
     * Trim range in milliseconds as set by the trim bar; end is 0 until the ready callback sets it
     * to duration.
     */
    private var start = 0
    private var end = 0
    private var handler: Handler? = null
    private var threadThumb: LoadThumbVideoThread? = null
    /**
     * Defaults sent to SaveAudioActivity if the user never taps a bitrate or format option.
     */
    private var bitrate = BITRATE.kbps192
    private var format: String = "aac"
    private var nameAudio = ""
    /**
     * Makes the ready callback's setup run once, even though the player reports STATE_READY again
     * after seeks and loops.
     */
    private var durationSet = false
    /**
     * Lazy, so colors and fonts are loaded on first use inside click handlers, when the context
     * and assets are available.
     */
    private val colorSelected by lazy { ContextCompat.getColor(baseContext, R.color.colorAccent) }
    private val colorNone by lazy { ContextCompat.getColor(baseContext, R.color.color_white) }
    private val typeFaceSelected by lazy {
        Typeface.createFromAsset(
            assets,
            "utm_blod.ttf"
        )
    }
    private val typeFaceNone by lazy {
        Typeface.createFromAsset(
            assets,
            "utm_medium.ttf"
        )
    }
    private var handlerThumbs: Handler? = null
    /**
     * Toggles playback from the overlay button: while playing the button is hidden, and while
     * paused it shows the play icon.
     */
    private val onClick = View.OnClickListener {
        when (it.id) {
            R.id.iv_play -> {
                playWhenReady = !player!!.playWhenReady
                if (playWhenReady) {

                    iv_play.visibility = View.GONE
                    iv_play.setImageResource(R.drawable.ic_pause)

                } else {
                    iv_play.visibility = View.VISIBLE
                    iv_play.setImageResource(R.drawable.ic_play)
                }
                player!!.playWhenReady = playWhenReady
            }

        }

    }
    /**
     * Behaves like a radio group. Tapping the current format does nothing; otherwise resetFormat
     * clears all five labels, the tapped one is highlighted, and its extension string is stored
     * for extra_type.
     */
    private val onClickFormat = View.OnClickListener {
        when (it.id) {
            R.id.tv_format_aac -> {
                if (format == "aac") {
                    return@OnClickListener
                }
                resetFormat()
                tv_format_aac.setTextColor(colorSelected)
                tv_format_aac.typeface = typeFaceSelected
                format = "aac"
            }
            R.id.tv_format_flac -> {
                if (format == "flac") {
                    return@OnClickListener
                }
                resetFormat()
                tv_format_flac.setTextColor(colorSelected)
                tv_format_flac.typeface = typeFaceSelected
                format = "flac"
            }
            R.id.tv_format_mp3 -> {
                if (format == "mp3") {
                    return@OnClickListener
                }
                resetFormat()
                tv_format_mp3.setTextColor(colorSelected)
                tv_format_mp3.typeface = typeFaceSelected

                format = "mp3"
            }
            R.id.tv_format_m4a -> {
                if (format == "m4a") {
                    return@OnClickListener
                }
                resetFormat()
                tv_format_m4a.setTextColor(colorSelected)
                tv_format_m4a.typeface = typeFaceSelected

                format = "m4a"
            }
            R.id.tv_format_wav -> {
                if (format == "wav") {
                    return@OnClickListener
                }
                resetFormat()
                tv_format_wav.setTextColor(colorSelected)
                tv_format_wav.typeface = typeFaceSelected

                format = "wav"
            }
        }


    }
    /**
     * Path of the source file. It serves as the player uri, the thumbnail source and the basis of
     * the default name.
     */
    private fun getPath(): String = intent.getStringExtra("extra_media")

    private fun getMiniType(): String = intent.getStringExtra("extra_mini_type")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_convert_video)

        // Default name is the file name without its extension: for "/sdcard/Movies/clip.mp4" the
        // slice between the last "/" and the last "." gives "clip".
        nameAudio = getPath().substring(getPath().lastIndexOf("/") + 1, getPath().lastIndexOf("."))
        initView()
        // Only warns; setup has already run and the screen stays usable.
        if (getPath().endsWith("flac")) {
            Toast.makeText(baseContext, "Unsupported format", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onResume() {
        super.onResume()
        // Reapplies the play flag that onPause left untouched, so playback resumes only if it was
        // running before.
        player!!.playWhenReady = playWhenReady
    }

    /**
     * Saves window and position and pauses the player without changing the playWhenReady field, so
     * onResume can restore the earlier state.
     */
    override fun onPause() {
        super.onPause()
        player?.let {
            currentWindow = it.currentWindowIndex
            playbackPosition = it.currentPosition
            it.playWhenReady = false
        }
    }

    override fun onStop() {
        super.onStop()
        player?.let {
            currentWindow = it.currentWindowIndex
            playbackPosition = it.currentPosition
            it.playWhenReady = false
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()

        // Stops thumbnail work and drops queued thumbnail messages so none reach sb_trim_ranger
        // after destroy, and ends the one-second trim check.
        threadThumb?.onStop()
        handlerThumbs?.removeCallbacksAndMessages(null)
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Prefills the dialog with the default name. On OK the entered name replaces nameAudio. The
     * video branch also sends bitrate and format and finishes this screen; the audio branch keeps
     * it in the back stack.
     */
    private fun initDialog() {
        renameDialog = RenameDialog(this, object : RenameDialog.ClickListener {
            override fun onClickOk(newName: String) {
                nameAudio = newName
                val intent: Intent
                if (isVideo()) {
                    intent = Intent(this@ConvertVideoActivity, SaveAudioActivity::class.java)
                    intent.putExtra("extra_name_audio", nameAudio)
                    intent.putExtra("extra_media", getPath())
                    intent.putExtra("extra_kbps", bitrate)
                    intent.putExtra("extra_type", format)
                    intent.putExtra("extra_duration", duration)
                    intent.putExtra("extra_end", end)
                    intent.putExtra("extra_start", start)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                    finish()
                } else {
                    intent = Intent(this@ConvertVideoActivity, SaveTrimAudioActivity::class.java)
                    intent.putExtra("extra_name_audio", nameAudio)
                    intent.putExtra("extra_media", getPath())
                    intent.putExtra(
                        "extra_type",
                        getPath().substring(getPath().lastIndexOf(".") + 1)

                    )
                    intent.putExtra("extra_duration", duration)
                    intent.putExtra("extra_end", end)
                    intent.putExtra("extra_start", start)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                }

            }
        })
        renameDialog.content = nameAudio
    }

    private fun initView() {


        initDialog()
        initializePlayer()
        // Times arrive as float milliseconds and are truncated to Int. Dragging pauses playback
        // and releasing resumes it.
        sb_trim_ranger.listener = object : TrimRangerSeekBar.Listener {
            override fun onChangeTimeEnd(time: Float) {
                end = time.toInt()
                tv_time_end.text = end.formatDuration()
                // Seeks two seconds before the new end so the user hears how the cut ends, e.g.
                // end 10000 seeks to 8000.
                player?.seekTo(currentWindow, (end - 2000).toLong())
            }

            override fun onChangeTimeStart(time: Float) {
                start = time.toInt()
                tv_time_start.text = start.formatDuration()
                player?.seekTo(currentWindow, start.toLong())
            }

            override fun onStart() {
                playWhenReady = false
                currentWindow = player!!.currentWindowIndex
                player?.playWhenReady = false
            }

            override fun onStop() {
                playWhenReady = true
                player?.playWhenReady = true
            }


        }
        // The no-argument Handler binds to the looper of the calling thread, here the main thread
        // that runs onCreate.
        handler = Handler()
        // Every second, stop playback once it passes the trim end and rewind to the trim start
        handler?.postDelayed(object : Runnable {
            override fun run() {

                if (player != null) {
                    if (player!!.playWhenReady) {
                        // Example: with start 5000 and end 20000, a check that sees position 20400
                        // pauses, rewinds to 5000 and shows the play button. Since the check runs
                        // once a second, playback can run up to about a second past end.
                        if (player!!.currentPosition >= end) {
                            iv_play.setImageResource(R.drawable.ic_play)
                            playWhenReady = false
                            player!!.playWhenReady = playWhenReady
                            player?.seekTo(start.toLong())
                            iv_play.visibility = View.VISIBLE
                        }
                    }
                }
                // Reposts itself, so the check repeats until onDestroy clears the handler.
                handler?.postDelayed(this, 1000)
            }

        }, 1000)
        iv_play.setOnClickListener(onClick)
        // Audio input can only be trimmed, so bitrate and format controls are hidden and get no
        // listeners.
        if (!isVideo()) {
            tv_bitrate64.visibility = View.GONE
            tv_bitrate94.visibility = View.GONE
            tv_bitrate128.visibility = View.GONE
            tv_bitrate192.visibility = View.GONE
            tv_convert.text = getString(R.string.trim)
            tv_bitrates.visibility = View.GONE
            view_bitrate.visibility = View.GONE
            tv_format_aac.visibility = View.GONE
            tv_format_flac.visibility = View.GONE
            tv_format_mp3.visibility = View.GONE
            tv_format_m4a.visibility = View.GONE
            tv_format_wav.visibility = View.GONE
            tv_format.visibility = View.GONE
            view_format.visibility = View.GONE
        } else {
            tv_convert.text = getString(R.string.convert)
            tv_bitrate64.setOnClickListener(onClickBitrate)
            tv_bitrate94.setOnClickListener(onClickBitrate)
            tv_bitrate128.setOnClickListener(onClickBitrate)
            tv_bitrate192.setOnClickListener(onClickBitrate)
            tv_format_aac.setOnClickListener(onClickFormat)
            tv_format_flac.setOnClickListener(onClickFormat)
            tv_format_mp3.setOnClickListener(onClickFormat)
            tv_format_m4a.setOnClickListener(onClickFormat)
            tv_format_wav.setOnClickListener(onClickFormat)
        }
        tv_convert.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isVideo()) {
                    // A video needs a known length and a range of at least 1000 ms; start 3000
                    // with end 3800 gives 800 and shows the error.
                    if (duration == 0 || end - start < 1000) {
                        Toast.makeText(
                            baseContext,
                            getString(R.string.mess_video_error),
                            Toast.LENGTH_SHORT
                        ).show()

                    } else {
                        renameDialog.show()
                    }
                } else {
                    // For audio, a range still covering the whole file has nothing to trim, so the
                    // dialog is not shown.
                    if (end == duration && start == 0) {
                        Toast.makeText(
                            baseContext,
                            getString(R.string.mess_trim),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        renameDialog.show()
                    }


                }
            }

        })
        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
    }

    /**
     * Thumbnails arrive as messages with what 100 and a Bitmap in obj. The handler is on the main
     * looper, so updateThumbs runs on the UI thread. Runs from the ready callback because the
     * thread needs the real duration.
     */
    private fun initLoadThumbVideo() {

        handlerThumbs = Handler(Looper.getMainLooper(), object : Handler.Callback {
            override fun handleMessage(msg: Message?): Boolean {
                if (msg?.what == 100) {
                    sb_trim_ranger.updateThumbs(msg.obj as Bitmap)
                }
                return true
            }

        })
        // Integer division of screen width by one slot width, e.g. 1080 / 76 gives 14 thumbnails.
        val maxThumbs =
            ScreenUtil.getWidthScreen(baseContext) / resources.getDimensionPixelSize(R.dimen._38sdp)
        val sizeThumbs = resources.getDimensionPixelSize(R.dimen._50sdp)
        threadThumb = LoadThumbVideoThread(handlerThumbs!!, maxThumbs, sizeThumbs, getPath(), duration)

    }

    /**
     * Builds the player only when none exists, applies the saved play flag and position, then
     * prepares it with the looping source built from the path.
     */
    private fun initializePlayer() {
        if (player == null) {
            player = SimpleExoPlayer.Builder(baseContext, DefaultRenderersFactory(baseContext))
                .setTrackSelector(DefaultTrackSelector(baseContext))
                .setLoadControl(DefaultLoadControl())
                .build()
            player_view?.setPlayer(player)
            player?.playWhenReady = playWhenReady
            player?.seekTo(currentWindow, playbackPosition)
        } else {
            player!!.playWhenReady = playWhenReady
            player?.seekTo(currentWindow, playbackPosition)
        }
        val uri = Uri.parse(getPath())
        val mediaSource = buildMediaSource(uri)
        player?.prepare(mediaSource, true, false)
        // After a touch ends, the play button is shown, and two seconds later it is hidden again
        // if playback is still on. Returning true consumes the event.
        player_view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_UP) {
                    iv_play.visibility = View.VISIBLE

                    Handler().postDelayed({
                        if (playWhenReady) {
                            iv_play.visibility = View.GONE
                        }
                    }, 2000)

                }
                return true
            }

        })

    }

    /**
     * Opens the file to resolve its uri, then closes it. The factory hands out this same
     * FileDataSource for every request. Each call also adds another state listener to the player.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        val dataSpec = DataSpec(uri)
        val fileDataSource = FileDataSource()
        try {
            fileDataSource.open(dataSpec)
        } catch (e: FileDataSource.FileDataSourceException) {
            e.printStackTrace()
        }
        val factory = DataSource.Factory { fileDataSource }
        val audioSource = ProgressiveMediaSource.Factory(factory, DefaultExtractorsFactory())
            .createMediaSource(MediaItem.fromUri(fileDataSource.uri ?: uri))
        fileDataSource.close()
        player?.addListener(object : Player.EventListener {
            // Duration is read here because the player reports it as unknown until it is ready.
            // The playWhenReady parameter shadows the field and is not used.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    if (!durationSet) {
                        duration = player!!.duration.toInt()
                        durationSet = true
                        sb_trim_ranger.duration = duration
                        end = duration
                        tv_time_end.text = end.formatDuration()
                        if (isVideo()) {
                            initLoadThumbVideo()
                            threadThumb?.onStart()
                        }
                    }


                }
            }

        })


        // Looping means playback never reaches the ended state, so stopping at the trim end
        // depends on the one-second check in initView.
        return LoopingMediaSource(audioSource)
    }

    /**
     * Copies position, window and play flag out before release so initializePlayer can resume from
     * them. Setting player to null turns later player?. calls into no-ops.
     */
    private fun releasePlayer() {
        if (player != null) {
            player!!.apply {
                playbackPosition = currentPosition
                currentWindow = currentWindowIndex
                // The qualifier separates the activity field from the player's own playWhenReady
                // inside apply.
                this@ConvertVideoActivity.playWhenReady = playWhenReady
                release()
            }

            player = null
        }
    }

    /**
     * With no extra the input counts as video, so the convert controls are shown.
     */
    private fun isVideo(): Boolean = intent.getBooleanExtra("extra_is_video", true)


    /**
     * Same radio-style handling as onClickFormat, storing the chosen BITRATE value sent as
     * extra_kbps.
     */
    private val onClickBitrate = View.OnClickListener {
        when (it.id) {
            R.id.tv_bitrate64 -> {
                if (bitrate == BITRATE.kbps64) {
                    return@OnClickListener
                }
                resetBitrate()
                tv_bitrate64.setTextColor(colorSelected)
                tv_bitrate64.typeface = typeFaceSelected
                bitrate = BITRATE.kbps64
            }
            R.id.tv_bitrate94 -> {
                if (bitrate == BITRATE.kbps94) {
                    return@OnClickListener
                }
                resetBitrate()
                tv_bitrate94.setTextColor(colorSelected)
                tv_bitrate94.typeface = typeFaceSelected
                bitrate = BITRATE.kbps94
            }
            R.id.tv_bitrate128 -> {
                if (bitrate == BITRATE.kbps128) {
                    return@OnClickListener
                }
                resetBitrate()
                tv_bitrate128.setTextColor(colorSelected)
                tv_bitrate128.typeface = typeFaceSelected
                bitrate = BITRATE.kbps128
            }
            R.id.tv_bitrate192 -> {
                if (bitrate == BITRATE.kbps192) {
                    return@OnClickListener
                }
                resetBitrate()
                tv_bitrate192.setTextColor(colorSelected)
                tv_bitrate192.typeface = typeFaceSelected
                bitrate = BITRATE.kbps192
            }
        }


    }

    /**
     * Clears color and font on every format label; callers then highlight exactly one.
     */
    private fun resetFormat() {
        tv_format_aac.setTextColor(colorNone)
        tv_format_flac.setTextColor(colorNone)
        tv_format_mp3.setTextColor(colorNone)
        tv_format_m4a.setTextColor(colorNone)
        tv_format_wav.setTextColor(colorNone)


        tv_format_aac.typeface = typeFaceNone
        tv_format_flac.typeface = typeFaceNone
        tv_format_mp3.typeface = typeFaceNone
        tv_format_m4a.typeface = typeFaceNone
        tv_format_wav.typeface = typeFaceNone

    }

    /**
     * Clears color and font on all four bitrate labels before onClickBitrate highlights the chosen
     * one.
     */
    private fun resetBitrate() {
        tv_bitrate64.setTextColor(colorNone)
        tv_bitrate94.setTextColor(colorNone)
        tv_bitrate128.setTextColor(colorNone)
        tv_bitrate192.setTextColor(colorNone)

        tv_bitrate64.typeface = typeFaceNone
        tv_bitrate94.typeface = typeFaceNone
        tv_bitrate128.typeface = typeFaceNone
        tv_bitrate192.typeface = typeFaceNone

    }
}
