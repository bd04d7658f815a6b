/*
 * Bit-rate constants in bits per second, held in an annotation's companion object.
 */
package dalvoto.audio.videotoaudio.ui.convertvideo

annotation class BITRATE {
    companion object {
        const val kbps192 = 192000
        const val kbps128 = 128000
        const val kbps94 = 94000
        const val kbps64 = 64000
    }
}
