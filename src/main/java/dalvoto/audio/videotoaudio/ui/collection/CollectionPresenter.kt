/*
 * Loads either the device audio list or the converted collection from a MediaRepository and
 * reports back to the view. Each request shows the progress dialog first. On success it passes a
 * mutable copy of the results to the view and then dismisses the dialog. On error it only
 * dismisses the dialog, so the list already on screen stays in place.
 */
package dalvoto.audio.videotoaudio.ui.collection

import android.content.Context
import dalvoto.audio.videotoaudio.data.ICallback
import dalvoto.audio.videotoaudio.data.model.Audio
import dalvoto.audio.videotoaudio.data.repo.MediaRepository

class CollectionPresenter(private val view: CollectionContract.IView) :
    CollectionContract.IPresenter {
    private var repo: MediaRepository = MediaRepository()
    override fun getAudios(context: Context) {
        view.showDialog()
        repo.getAudios(context, object : ICallback<Audio> {
            override fun getData(data: List<Audio>) {
                view.showAudios(data.toMutableList())
                view.dismissDialog()
            }

            override fun getError() {
                view.dismissDialog()
            }

        })
    }

    override fun getCollection() {
        view.showDialog()
        repo.getCollection(object : ICallback<Audio> {
            override fun getData(data: List<Audio>) {
                view.showAudios(data.toMutableList())
                view.dismissDialog()
            }

            override fun getError() {
                view.dismissDialog()
            }

        })
    }
}
