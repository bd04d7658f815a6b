/*
 * Shows a list of audio items supplied by AudioPresenter through the AudioContract.IView
 * callbacks, and opens ConvertVideoActivity for a tapped item. A banner ad's container is shown or
 * hidden as ad events arrive.
 */
package dalvoto.audio.videotoaudio.ui.audio

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_audio.*
import dalvoto.audio.videotoaudio.Ads
import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.data.model.Audio
import dalvoto.audio.videotoaudio.dialog.ProgressDialog
import dalvoto.audio.videotoaudio.ui.convertvideo.ConvertVideoActivity
import dalvoto.audio.videotoaudio.widget.PaddingItemDecoration

class AudioActivity : AppCompatActivity(), AudioContract.IView {
    private lateinit var adapter: AudioAdapter
    private var presenter: AudioPresenter? = null
    private lateinit var progressDialog: ProgressDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio)
        presenter = AudioPresenter(this)
        // initView must run before getAudios because it creates the adapter and progress dialog,
        // both lateinit. showAudios, showDialog and dismissDialog use them, so a presenter
        // callback arriving before initView would throw.
        initView()
        presenter?.getAudios(baseContext)
        initAds()
    }

    override fun showDialog() {
        progressDialog.show()
    }

    override fun dismissDialog() {
        progressDialog.dismiss()
    }

    override fun showAudios(data: List<Audio>) {
        adapter.updateData(data)
    }

    private fun initAds() {
        // The container is shown when an ad loads or opens, and set to GONE on error so it takes
        // no layout space; closing an ad leaves it unchanged.
        Ads.initBanner(this, findViewById<RelativeLayout>(R.id.rl_ads),
            object :Ads.OnAdsListener{
                override fun onAdLoaded() {
                    findViewById<RelativeLayout>(R.id.rl_ads).visibility = View.VISIBLE
                }

                override fun onAdClose() {

                }

                override fun onAdOpened() {
                    findViewById<RelativeLayout>(R.id.rl_ads).visibility = View.VISIBLE
                }

                override fun onError() {
                    findViewById<RelativeLayout>(R.id.rl_ads).visibility = View.GONE
                }

            }
        )
    }


    private fun initDialog() {
        progressDialog = ProgressDialog(this)
    }

    private fun initView() {
        initDialog()
        rc_media.apply {
            layoutManager = LinearLayoutManager(baseContext,RecyclerView.VERTICAL,false)
            addItemDecoration(PaddingItemDecoration(resources.getDimensionPixelSize(R.dimen._8sdp),resources.getDimensionPixelSize(R.dimen._8sdp),PaddingItemDecoration.VERTICAL))
        }
        // A tapped item's path goes to ConvertVideoActivity as extra_media, with extra_is_video
        // set to false to mark it as not a video. The slide-up transition is applied right after
        // startActivity so that it affects this launch.
        adapter = AudioAdapter({ path->
            val intent = Intent(this, ConvertVideoActivity::class.java)
                intent.putExtra("extra_media", path)
                intent.putExtra("extra_is_video", false)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        })
        rc_media.adapter = adapter
        iv_back.setOnClickListener {
            finish()
        }


    }

}
