package dalvoto.audio.videotoaudio.uitls.audio_trimmer

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * An MPEG audio layer III file, read by its frame headers. A leading ID3v2 tag and the Xing, Info
 * or VBRI frame that holds the old file's length are left out of the frames.
 */
class CheapMP3 : CheapSoundFile() {
    private var bytes = ByteArray(0)
    private val frameOffsets = ArrayList<Int>()
    private val frameLengths = ArrayList<Int>()

    override fun readFile(file: File, listener: ProgressListener) {
        bytes = file.readBytes()
        var pos = if (bytes.size > 10 && String(bytes, 0, 3, Charsets.ISO_8859_1) == "ID3") {
            10 + (byte(6) shl 21 or (byte(7) shl 14) or (byte(8) shl 7) or byte(9))
        } else 0
        while (pos + 4 <= bytes.size) {
            val length = frameLength(pos)
            if (length <= 0 || pos + length > bytes.size) {
                pos++
                continue
            }
            if (!isInfoFrame(pos)) {
                frameOffsets.add(pos)
                frameLengths.add(length)
            }
            pos += length
            if (frameOffsets.size % 100 == 0 && !listener.reportProgress(pos.toDouble() / bytes.size)) break
        }
        if (frameOffsets.isEmpty()) throw IOException("No MP3 frame in ${file.name}")
    }

    override fun WriteFile(outputFile: File, startFrame: Int, numFrames: Int) {
        FileOutputStream(outputFile).use { out ->
            for (i in startFrame until minOf(startFrame + numFrames, frameOffsets.size)) {
                out.write(bytes, frameOffsets[i], frameLengths[i])
            }
        }
    }

    private fun byte(i: Int): Int = bytes[i].toInt() and 0xFF

    /**
     * The length in bytes of the layer III frame whose header starts at pos, or 0 where no valid
     * header starts there. The first frame sets the sample rate and samples per frame.
     */
    private fun frameLength(pos: Int): Int {
        if (byte(pos) != 0xFF || byte(pos + 1) and 0xE0 != 0xE0) return 0
        val version = byte(pos + 1) shr 3 and 3 // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
        val layer = byte(pos + 1) shr 1 and 3 // 1: layer III
        val bitrateIndex = byte(pos + 2) shr 4
        val rateIndex = byte(pos + 2) shr 2 and 3
        if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) return 0
        val mpeg1 = version == 3
        val bitrate = (if (mpeg1) BITRATES_MPEG1 else BITRATES_MPEG2)[bitrateIndex] * 1000
        val rate = RATES[rateIndex] shr (if (mpeg1) 0 else if (version == 2) 1 else 2)
        if (sampleRate == 0) {
            sampleRate = rate
            samplesPerFrame = if (mpeg1) 1152 else 576
        }
        val padding = byte(pos + 2) shr 1 and 1
        return (if (mpeg1) 144 else 72) * bitrate / rate + padding
    }

    private fun isInfoFrame(pos: Int): Boolean {
        val mpeg1 = byte(pos + 1) shr 3 and 3 == 3
        val mono = byte(pos + 3) shr 6 == 3
        val sideInfo = if (mpeg1) (if (mono) 17 else 32) else (if (mono) 9 else 17)
        return tagAt(pos + 4 + sideInfo) in listOf("Xing", "Info") || tagAt(pos + 36) == "VBRI"
    }

    private fun tagAt(i: Int): String =
        if (i + 4 <= bytes.size) String(bytes, i, 4, Charsets.ISO_8859_1) else ""

    private companion object {
        val BITRATES_MPEG1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        val BITRATES_MPEG2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
        val RATES = intArrayOf(44100, 48000, 32000)
    }
}
