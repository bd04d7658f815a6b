/*
 * Callback through which the loaders deliver a result list or signal failure.
 */
package dalvoto.audio.videotoaudio.data

interface ICallback<T> {
    fun getData(data: List<T>)
    fun getError()
}
