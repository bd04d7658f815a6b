/*
 * Contract for loading device audio, video and an audio collection, with each result reported
 * through an ICallback rather than returned.
 */
package dalvoto.audio.videotoaudio.data

import android.content.Context

import dalvoto.audio.videotoaudio.data.model.Audio
import dalvoto.audio.videotoaudio.data.model.Video

interface IMediaLocalDataSource {
    fun getAudios(context: Context, callback: ICallback<Audio>)
    fun getVideos(context: Context, callback: ICallback<Video>)
    fun getCollection(callback: ICallback<Audio>)
}
