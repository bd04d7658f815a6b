/*
 * Defines the two sides of the video list screen: a presenter that loads videos, and a view
 * showing progress and results.
 */
package dalvoto.audio.videotoaudio.ui.video

import android.content.Context
import dalvoto.audio.videotoaudio.data.model.Video

interface VideoContract {
    interface IPresenter {
        fun getVideos(context: Context)
    }

    interface IView{
        fun showDialog()
        fun dismissDialog()
        fun showListVideo(data: MutableList<Video>)
    }
}
