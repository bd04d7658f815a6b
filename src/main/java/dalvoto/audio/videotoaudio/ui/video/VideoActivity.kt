/*
 * Shows the device's videos in a two-column grid and opens ConvertVideoActivity for the one
 * tapped. The activity is the view for VideoPresenter: onCreate builds the presenter and the
 * views, then asks the presenter for videos. The presenter answers through showDialog,
 * dismissDialog and showListVideo, and showListVideo feeds the adapter. A banner ad is set up
 * after loading has started.
 */
package dalvoto.audio.videotoaudio.ui.video

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.znitenda.A
import dalvoto.audio.videotoaudio.Ads
import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.data.model.Video
import dalvoto.audio.videotoaudio.dialog.ProgressDialog
import dalvoto.audio.videotoaudio.ui.convertvideo.ConvertVideoActivity
import dalvoto.audio.videotoaudio.widget.PaddingItemDecoration

class VideoActivity : AppCompatActivity(), VideoContract.IView {
    private var presenter: VideoPresenter? = null
    private lateinit var adapter: VideoAdapter
    private lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        presenter = VideoPresenter(this)
        // initView must run before getVideos because the presenter calls showDialog at once, and
        // progressDialog is only assigned inside initView.
        initView()
        presenter?.getVideos(baseContext)
        initAds()
        A.f(this)
    }

    override fun showDialog() {
        progressDialog.show()
    }

    override fun dismissDialog() {
        progressDialog.dismiss()
    }

    override fun showListVideo(data: MutableList<Video>) {
        adapter.updateData(data)
    }

    private fun initDialog() {
        progressDialog = ProgressDialog(this)
    }

    private fun initAds() {
        // The ad container is shown when a banner loads or opens and hidden on error, so a failed
        // ad takes no space.
        Ads.initBanner(this, findViewById(R.id.rl_ads), object : Ads.OnAdsListener {
            override fun onAdLoaded() {
                findViewById<RelativeLayout>(R.id.rl_ads).visibility = View.VISIBLE
            }

            override fun onAdOpened() {
                findViewById<RelativeLayout>(R.id.rl_ads).visibility = View.VISIBLE
            }

            override fun onError() {
                findViewById<RelativeLayout>(R.id.rl_ads).visibility = View.GONE
            }

            override fun onAdClose() {
            }
        })
    }

    private fun initView() {
        initDialog()
        findViewById<RecyclerView>(R.id.rc_media).layoutManager = GridLayoutManager(baseContext, 2)
        // The same 12sdp padding is used in both directions between grid cells.
        findViewById<RecyclerView>(R.id.rc_media).addItemDecoration(PaddingItemDecoration(
            resources.getDimensionPixelSize(R.dimen._12sdp), resources.getDimensionPixelSize(R.dimen._12sdp), PaddingItemDecoration.GRID))
        // Each tapped path goes to ConvertVideoActivity under the "extra_media" key, with a
        // slide-up transition.
        adapter = VideoAdapter { path ->
            startActivity(Intent(this, ConvertVideoActivity::class.java).apply {
                putExtra("extra_media", path)
            })
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        }
        findViewById<RecyclerView>(R.id.rc_media).adapter = adapter
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }
}
