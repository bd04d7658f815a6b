/*
 * Shows a list of audio entries under two tabs: converted output and device audio. The activity
 * creates a presenter over itself, wires the list, tabs and popup actions in initView, and then
 * requests the converted list. The presenter drives the progress dialog and pushes each result
 * through showAudios into the adapter. Row taps and popup actions open the conversion screen in
 * audio mode, share a file, or set it as the ringtone.
 */
package dalvoto.audio.videotoaudio.ui.collection

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import dalvoto.audio.videotoaudio.Ads
import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.data.model.Audio
import dalvoto.audio.videotoaudio.dialog.ProgressDialog
import dalvoto.audio.videotoaudio.ui.audio.AudioAdapter
import dalvoto.audio.videotoaudio.ui.convertvideo.ConvertVideoActivity
import dalvoto.audio.videotoaudio.uitls.FileUtils
import dalvoto.audio.videotoaudio.uitls.shareFile
import dalvoto.audio.videotoaudio.widget.PaddingItemDecoration

class CollectionActivity : AppCompatActivity(), CollectionContract.IView {
    private var presenter: CollectionPresenter? = null
    private var adapter: AudioAdapter? = null
    private lateinit var dialog: ProgressDialog
    /**
     * Both tab colors are resolved on first use, in resetUI or in a tab's selection branch, not
     * during creation.
     */
    private val colorSelected by lazy { ContextCompat.getColor(baseContext, R.color.colorAccent) }
    private val colorUnSelected by lazy { ContextCompat.getColor(baseContext, R.color.color_white) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection)
        // Order matters here: initView assigns the lateinit dialog and the adapter, and showDialog
        // and showAudios need both, so the first load must come after it.
        presenter = CollectionPresenter(this)
        initView()
        presenter?.getCollection()
        initAds()
    }

    /**
     * Replaces the list contents with whichever tab's data arrived; while the adapter is still
     * null the call does nothing.
     */
    override fun showAudios(data: MutableList<Audio>) {
        adapter?.updateData(data)
    }

    override fun showDialog() {
        dialog.show()
    }

    override fun dismissDialog() {
        dialog.dismiss()
    }

    /**
     * Back first closes an open row popup and leaves the screen only when no popup is showing.
     */
    override fun onBackPressed() {
        if (adapter?.isShowPopup() == true) {
            adapter?.dismissPopup()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Both tab headers share this listener, and the active tab is recorded only in the visibility
     * of the two underline views.
     */
    private val onClick = View.OnClickListener { view ->
        when (view.id) {
            R.id.tv_converted -> {
                // A tap on the already active tab returns early, so it neither resets the tabs nor
                // reloads the list.
                if (findViewById<View>(R.id.view_line_converted).visibility == View.VISIBLE) return@OnClickListener
                resetUI()
                findViewById<View>(R.id.view_line_converted).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_converted).setTextColor(colorSelected)
                presenter?.getCollection()
            }
            R.id.tv_gallery -> {
                if (findViewById<View>(R.id.view_line_gallery).visibility == View.VISIBLE) return@OnClickListener
                resetUI()
                findViewById<View>(R.id.view_line_gallery).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_gallery).setTextColor(colorSelected)
                presenter?.getAudios(this)
            }
        }
    }

    private fun initAds() {
        // The banner container is shown when an ad loads or opens and hidden on error; closing an
        // ad leaves it unchanged.
        Ads.initBanner(this, findViewById(R.id.rl_ads), object : Ads.OnAdsListener {
            override fun onAdClose() {}

            override fun onError() {
                findViewById<RelativeLayout>(R.id.rl_ads).visibility = View.GONE
            }

            override fun onAdLoaded() {
                findViewById<RelativeLayout>(R.id.rl_ads).visibility = View.VISIBLE
            }

            override fun onAdOpened() {
                findViewById<RelativeLayout>(R.id.rl_ads).visibility = View.VISIBLE
            }

        })
    }

    private val callbackPopup = object : AudioAdapter.PopupCallback {
        override fun onShare(path: String) {
            File(path).shareFile(this@CollectionActivity)
        }

        override fun onSetRingtone(path: String) {
            startSetRingtone(path)
        }

        // Trimming opens the conversion screen with the same extras as a row tap, marking the
        // media as audio.
        override fun onTrim(path: String) {
            val intent = Intent(this@CollectionActivity, ConvertVideoActivity::class.java).apply {
                putExtra("extra_media", path)
                putExtra("extra_is_video", false)
            }
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        }

    }

    private fun startSetRingtone(path: String) {
        // The extension is the text after the last dot. For /music/song.mp3 the dot is at 11, so
        // the index is 12 and the extension is mp3. A path with no dot gives index 0, so the
        // extension is the whole path.
        val index = path.lastIndexOf(".") + 1
        val extension: String =
            path.substring(index)
        // Since Android M, changing the ringtone requires the "modify system settings" permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                FileUtils.setDefaultRingTone(this, path, extension)
            } else {
                // Without write permission the ringtone is not set. Instead, the system settings
                // page for this package opens, and the action must be repeated once access is
                // granted.
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:" + packageName)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        } else {
            FileUtils.setDefaultRingTone(this, path, extension)
        }
    }

    private fun initView() {
        dialog = ProgressDialog(this)
        findViewById<RecyclerView>(R.id.rc_media).layoutManager =
            LinearLayoutManager(this.baseContext, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rc_media).addItemDecoration(
            PaddingItemDecoration(
                resources.getDimensionPixelSize(R.dimen._8sdp),
                resources.getDimensionPixelSize(R.dimen._8sdp),
                PaddingItemDecoration.VERTICAL
            )
        )
        // The first argument handles a row tap: the value it receives is passed as extra_media to
        // the conversion screen in audio mode.
        adapter = AudioAdapter(
            { data ->
                val intent = Intent(this, ConvertVideoActivity::class.java).apply {
                    putExtra("extra_media", data)
                    putExtra("extra_is_video", false)
                }
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
            },
            callbackPopup
        )
        findViewById<RecyclerView>(R.id.rc_media).adapter = adapter
        findViewById<TextView>(R.id.tv_converted).setOnClickListener(onClick)
        findViewById<TextView>(R.id.tv_gallery).setOnClickListener(onClick)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    /**
     * Clears the underline and color of both tabs so the caller can mark exactly one as selected.
     */
    private fun resetUI() {
        findViewById<View>(R.id.view_line_converted).visibility = View.INVISIBLE
        findViewById<View>(R.id.view_line_gallery).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_converted).setTextColor(colorUnSelected)
        findViewById<TextView>(R.id.tv_gallery).setTextColor(colorUnSelected)
    }
}
