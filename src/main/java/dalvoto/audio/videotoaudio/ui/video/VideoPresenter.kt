/*
 * Loads videos from MediaRepository for the view, showing the progress dialog until the repository
 * answers.
 */
package dalvoto.audio.videotoaudio.ui.video

import android.content.Context
import dalvoto.audio.videotoaudio.data.ICallback
import dalvoto.audio.videotoaudio.data.model.Video
import dalvoto.audio.videotoaudio.data.repo.MediaRepository

class VideoPresenter(private val view: VideoContract.IView) : VideoContract.IPresenter {
    private val repo = MediaRepository()

    override fun getVideos(context: Context) {
        // The dialog is dismissed on both success and error; on error the list shown stays as it
        // was.
        view.showDialog()
        repo.getVideos(context, object : ICallback<Video> {
            override fun getData(data: List<Video>) {
                view.dismissDialog()
                view.showListVideo(data.toMutableList())
            }

            override fun getError() {
                view.dismissDialog()
            }
        })
    }
}
