/*
 * Starts the matching background task for each request and returns immediately; results arrive
 * later through the supplied callback.
 */
package dalvoto.audio.videotoaudio.data.local

import android.content.Context
import android.os.AsyncTask

import dalvoto.audio.videotoaudio.data.ICallback
import dalvoto.audio.videotoaudio.data.IMediaLocalDataSource
import dalvoto.audio.videotoaudio.data.model.Audio
import dalvoto.audio.videotoaudio.data.model.Video

class MediaLocalDataSource : IMediaLocalDataSource {
    override fun getAudios(context: Context, callback: ICallback<Audio>) {
        LoadAudioTask(
            context,
            callback
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun getVideos(context: Context, callback: ICallback<Video>) {
        LoadVideoTask(
            context,
            callback
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun getCollection(callback: ICallback<Audio>) {
        // Plain execute() runs on AsyncTask's serial executor, unlike the thread pool used for
        // audio and video.
        LoadCollectionTask(
            callback
        ).execute()
    }

}
