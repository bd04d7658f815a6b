package dalvoto.audio.videotoaudio.uitls.audio_trimmer

import java.io.File
import java.io.IOException

/**
 * A sound file read as a list of frames, so that a run of them can be written out again as a
 * playable file of the same type, without decoding the sound.
 */
abstract class CheapSoundFile {
    interface ProgressListener {
        /**
         * Called while the file is read, with the fraction read so far; returning false stops
         * reading.
         */
        fun reportProgress(fractionComplete: Double): Boolean
    }

    var sampleRate: Int = 0
        protected set
    var samplesPerFrame: Int = 0
        protected set

    /**
     * Throws IOException when the file cannot be read as its type.
     */
    protected abstract fun readFile(file: File, listener: ProgressListener)

    /**
     * Writes frames [startFrame, startFrame + numFrames) of the file, as far as it holds them.
     */
    abstract fun WriteFile(outputFile: File, startFrame: Int, numFrames: Int)

    companion object {
        /**
         * Reads the file at path by its extension: mp3 or wav.
         */
        fun create(path: String, listener: ProgressListener): CheapSoundFile {
            val file = File(path)
            val soundFile = when (file.extension.lowercase()) {
                "mp3" -> CheapMP3()
                "wav" -> CheapWAV()
                else -> throw IOException("Cannot trim ${file.name}")
            }
            soundFile.readFile(file, listener)
            return soundFile
        }
    }
}
