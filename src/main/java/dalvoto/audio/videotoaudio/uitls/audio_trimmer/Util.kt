package dalvoto.audio.videotoaudio.uitls.audio_trimmer

object Util {
    /**
     * The frame that holds the sample at seconds, rounded to the nearest frame.
     */
    fun secondsToFrames(seconds: Float, sampleRate: Int, samplesPerFrame: Int): Int {
        return (seconds.toDouble() * sampleRate / samplesPerFrame + 0.5).toInt()
    }
}
