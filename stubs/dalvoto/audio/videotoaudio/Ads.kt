// Stand-in for the app's ad banner service, which is not rebuilt here: it serves no ad and tells
// the listener so, and the screens then hide the banner as their onError does.
package dalvoto.audio.videotoaudio

import android.app.Activity
import android.view.ViewGroup

object Ads {
    interface OnAdsListener {
        fun onAdLoaded()
        fun onAdOpened()
        fun onAdClose()
        fun onError()
    }

    fun initBanner(activity: Activity, container: ViewGroup, listener: OnAdsListener) {
        listener.onError()
    }
}
