/*
 * Contract for the audio list: the presenter loads audios, and the view shows them behind a
 * dialog.
 */
package dalvoto.audio.videotoaudio.ui.audio

import android.content.Context

import dalvoto.audio.videotoaudio.data.model.Audio

interface AudioContract {
    interface IView {
        fun showDialog()
        fun showAudios(data: List<Audio>)
        fun dismissDialog()
    }

    interface IPresenter {
        fun getAudios(context: Context)
    }
}
