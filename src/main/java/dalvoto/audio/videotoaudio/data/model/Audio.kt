package dalvoto.audio.videotoaudio.data.model

/**
 * AUDIO Object
 */

data class Audio(var path: String, var duration: Int, var size: Long, var format: String, var date: Long, var isAds: Int = 0, var isLoadAds: Boolean = true)
