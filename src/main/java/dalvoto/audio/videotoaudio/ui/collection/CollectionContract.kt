/*
 * Pairs the collection screen with its presenter: the presenter loads either list and drives the
 * view's dialog and list through IView.
 */
package dalvoto.audio.videotoaudio.ui.collection

import android.content.Context
import dalvoto.audio.videotoaudio.data.model.Audio

interface CollectionContract {
    interface IView {
        fun showDialog()
        fun dismissDialog()
        fun showAudios(data: MutableList<Audio>)
    }

    interface IPresenter {
        fun getAudios(context: Context)
        fun getCollection()
    }
}
