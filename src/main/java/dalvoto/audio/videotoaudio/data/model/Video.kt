package dalvoto.audio.videotoaudio.data.model

/**
 * VIDEO Object
 */

data class Video(var path: String, var duration: Int, var size: Long, var format: String, var date: Long)
