/*
 * Format names (mp3, flac, wav, aac, m4a) as string constants in an annotation's companion object.
 */
package dalvoto.audio.videotoaudio.ui.convertvideo

annotation class FORMAT() {
    companion object {
        const val mp3 = "mp3"
        const val flac = "flac"
        const val wav = "wav"
        const val aac = "aac"
        const val m4a = "m4a"
    }
}
