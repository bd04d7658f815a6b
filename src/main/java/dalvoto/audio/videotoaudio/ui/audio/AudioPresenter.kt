/*
 * Loads audios for the view through MediaRepository. The dialog is shown before the request, and
 * on success the list reaches the view before the dialog closes. On error only the dialog is
 * dismissed, so the view keeps whatever it last showed.
 */
package dalvoto.audio.videotoaudio.ui.audio

import android.content.Context

import dalvoto.audio.videotoaudio.data.ICallback
import dalvoto.audio.videotoaudio.data.model.Audio
import dalvoto.audio.videotoaudio.data.repo.MediaRepository

class AudioPresenter(private val view: AudioContract.IView) : AudioContract.IPresenter {
    private var repo = MediaRepository()

    override fun getAudios(context: Context) {
        view.showDialog()

        repo.getAudios(context, object : ICallback<Audio> {
            override fun getData(data: List<Audio>) {
                view.showAudios(data)
                view.dismissDialog()
            }

            override fun getError() {
                view.dismissDialog()
            }

        })
    }
}
