/*
 * Reads a whole WAVE file into memory and walks its RIFF chunks, keeping the fmt chunk body, the
 * sample rate, the block alignment and where the data chunk lies. WriteFile then rebuilds a file
 * from that fmt body and a byte range of the data, under new RIFF and data headers. readFile must
 * run first, because WriteFile relies on the fields it sets.
 */
package dalvoto.audio.videotoaudio.uitls.audio_trimmer

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A RIFF WAVE file, cut by its samples: each frame is 1024 samples of every channel.
 */
class CheapWAV : CheapSoundFile() {
    private var bytes = ByteArray(0)
    private var fmt = ByteArray(0)
    private var dataOffset = 0
    private var dataSize = 0
    private var blockAlign = 0

    override fun readFile(file: File, listener: ProgressListener) {
        bytes = file.readBytes()
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.size < 12 || tag(0) != "RIFF" || tag(8) != "WAVE") throw IOException("Not a WAVE file: ${file.name}")
        var pos = 12
        // The walk ends at the first data chunk that holds bytes, because dataSize is then
        // nonzero.
        while (pos + 8 <= bytes.size && dataSize == 0) {
            val size = buffer.getInt(pos + 4)
            if (size < 0) break
            when (tag(pos)) {
                "fmt " -> if (size >= 16 && pos + 8 + size <= bytes.size) {
                    fmt = bytes.copyOfRange(pos + 8, pos + 8 + size)
                    sampleRate = buffer.getInt(pos + 12)
                    blockAlign = buffer.getShort(pos + 20).toInt()
                }
                "data" -> {
                    dataOffset = pos + 8
                    dataSize = minOf(size, bytes.size - dataOffset)
                }
            }
            // Chunks are padded to an even length, so a 7-byte chunk moves pos on by 8 + 7 + 1 =
            // 16.
            pos += 8 + size + (size and 1)
        }
        if (fmt.isEmpty() || blockAlign <= 0 || sampleRate <= 0 || dataSize <= 0) {
            throw IOException("No sound in ${file.name}")
        }
        samplesPerFrame = 1024
        listener.reportProgress(1.0)
    }

    override fun WriteFile(outputFile: File, startFrame: Int, numFrames: Int) {
        val frameBytes = samplesPerFrame * blockAlign
        // For 16-bit stereo, blockAlign is 4 and a frame is 1024 × 4 = 4096 bytes, so frame 3
        // starts at data byte 12288, clipped to dataSize. The Long math keeps large frame numbers
        // from overflowing.
        val start = minOf(startFrame.toLong() * frameBytes, dataSize.toLong()).toInt()
        val length = minOf(numFrames.toLong() * frameBytes, (dataSize - start).toLong()).toInt()
        DataOutputStream(FileOutputStream(outputFile).buffered()).use { out ->
            out.writeBytes("RIFF")
            // The RIFF size counts "WAVE" (4), the fmt header (8) and body, the data header (8)
            // and the data. reverseBytes turns DataOutputStream's big-endian ints into WAVE's
            // little-endian ones.
            out.writeInt(Integer.reverseBytes(4 + 8 + fmt.size + 8 + length))
            out.writeBytes("WAVEfmt ")
            out.writeInt(Integer.reverseBytes(fmt.size))
            out.write(fmt)
            out.writeBytes("data")
            out.writeInt(Integer.reverseBytes(length))
            out.write(bytes, dataOffset + start, length)
        }
    }

    private fun tag(i: Int): String = String(bytes, i, 4, Charsets.ISO_8859_1)
}
