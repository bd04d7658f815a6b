/*
 * Forwards each audio, video and collection request unchanged to one MediaLocalDataSource, so
 * callers use the IMediaLocalDataSource interface while results come back through the callbacks
 * they pass in.
 */
package dalvoto.audio.videotoaudio.data.repo

import android.content.Context

import dalvoto.audio.videotoaudio.data.ICallback
import dalvoto.audio.videotoaudio.data.IMediaLocalDataSource
import dalvoto.audio.videotoaudio.data.local.MediaLocalDataSource
import dalvoto.audio.videotoaudio.data.model.Audio
import dalvoto.audio.videotoaudio.data.model.Video

class MediaRepository : IMediaLocalDataSource {
    /**
     * Created once per repository, and all three methods share this instance.
     */
    private val local = MediaLocalDataSource()

    override fun getAudios(context: Context, callback: ICallback<Audio>) {
        local.getAudios(context, callback)
    }

    override fun getVideos(context: Context, callback: ICallback<Video>) {
        local.getVideos(context, callback)
    }

    override fun getCollection(callback: ICallback<Audio>) {
        local.getCollection(callback)
    }
}
