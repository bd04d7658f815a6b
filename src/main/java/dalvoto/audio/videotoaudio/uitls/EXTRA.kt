package dalvoto.audio.videotoaudio.uitls

/**
 * EXTRA is a class that defines a set of constants for extras that will be passed in intents.
 */
object EXTRA {
    /**
     * Senders and receivers must both use these constants; changing a key string breaks intents
     * built with the old value.
     */
    const val EXTRA_PATH_MEDIA = "extra_media"
    const val EXTRA_NAME_AUDIO = "extra_name_audio"
    const val EXTRA_IS_VIDEO = "extra_is_video"
    const val EXTRA_TYPE = "extra_type"
    const val EXTRA_BITRATE = "extra_kbps"
    const val EXTRA_START = "extra_start"
    const val EXTRA_END = "extra_end"
    const val EXTRA_MINI_TYPE = "extra_mini_type"
    const val EXTRA_DURATION = "extra_duration"
}
