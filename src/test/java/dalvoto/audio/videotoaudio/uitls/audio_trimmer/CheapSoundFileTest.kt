/*
 * Checks CheapSoundFile against tones ffmpeg writes into a temporary folder. It verifies the mp3
 * frame layout and the length of an mp3 cut, the size and length of wav cuts including one that
 * runs past the end, and that an aac file makes create throw IOException. The listener returns
 * true on every report.
 */
package dalvoto.audio.videotoaudio.uitls.audio_trimmer

import dalvoto.audio.videotoaudio.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException

class CheapSoundFileTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val listener = object : CheapSoundFile.ProgressListener {
        override fun reportProgress(fractionComplete: Double) = true
    }

    /** ffmpeg's mp3 opens with an ID3 tag and an Info frame that holds the whole file's length. */
    @Test
    fun anMp3CutFromItsFirstFrameLastsTheFramesWritten() {
        val tone = folder.newFile("tone.mp3")
        TestHost.ffmpeg("-f", "lavfi", "-i", "sine=duration=8", "-id3v2_version", "3", tone.path)
        val mp3 = CheapSoundFile.create(tone.path, listener)
        assertEquals(44100, mp3.sampleRate)
        assertEquals(1152, mp3.samplesPerFrame)
        val part = File(folder.root, "part.mp3")
        // WriteFile takes a start frame and a frame count. Two seconds at 44100 Hz and 1152
        // samples per frame come to about 76.6 frames.
        mp3.WriteFile(part, 0, Util.secondsToFrames(2f, 44100, 1152))
        assertEquals(2.0, TestHost.duration(part), 0.03)
    }

    @Test
    fun aWavCutHasAHeaderThatFitsItsLength() {
        val tone = folder.newFile("tone.wav")
        // 8000 Hz in two channels gives 4 bytes per sample pair at ffmpeg's 16-bit default.
        TestHost.ffmpeg("-f", "lavfi", "-i", "sine=duration=8:sample_rate=8000", "-ac", "2", tone.path)
        val wav = CheapSoundFile.create(tone.path, listener)
        val part = File(folder.root, "part.wav")
        wav.WriteFile(part, 10, 20)
        // 44 header bytes plus 20 frames of 1024 samples at 4 bytes each gives 81964 bytes, which
        // lasts 2.56 seconds.
        assertEquals(44L + 20 * 1024 * 4, part.length())
        assertEquals(20 * 1024 / 8000.0, TestHost.duration(part), 0.001)
        // Frame 55 starts at 7.04 seconds, so 20 frames would pass the 8-second end. The cut holds
        // only the 0.96 seconds left.
        wav.WriteFile(part, 55, 20)
        assertEquals(8.0 - 55 * 1024 / 8000.0, TestHost.duration(part), 0.001)
    }

    @Test
    fun aTypeItCannotCutThrows() {
        val aac = folder.newFile("tone.aac")
        TestHost.ffmpeg("-f", "lavfi", "-i", "sine=duration=4", aac.path)
        // An aac file is not among the types create can read, so creating it must throw.
        assertThrows(IOException::class.java) { CheapSoundFile.create(aac.path, listener) }
    }
}
