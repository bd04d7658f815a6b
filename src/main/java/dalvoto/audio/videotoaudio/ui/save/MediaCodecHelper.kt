package dalvoto.audio.videotoaudio.ui.save

import android.media.MediaExtractor
import android.media.MediaFormat

object MediaCodecHelper {

    /**
     * Returns the MIME type for the given `format`.
     *
     */
    fun getMimeTypeFor(format: MediaFormat): String {
        // Expects KEY_MIME on every track format. A missing value throws NullPointerException.
        return format.getString(MediaFormat.KEY_MIME)!!
    }

    /**
     * Returns true if the MIME type of the given `format` is a video type.
     *
     */
    fun isVideoFormat(format: MediaFormat): Boolean {
        return getMimeTypeFor(format).startsWith("video/")
    }

    /**
     * Returns true if the MIME type of the given `format` is an audio type.
     *
     */
    fun isAudioFormat(format: MediaFormat): Boolean {
        return getMimeTypeFor(format).startsWith("audio/")
    }

    /**
     * Selects the video track, if any.
     *
     * @return the track index, or -1 if no video track is found.
     */
    fun getAndSelectVideoTrackIndex(extractor: MediaExtractor): Int {
        // The first matching track wins, and later tracks of the same kind stay unselected.
        for (index in 0 until extractor.trackCount) {
            if (MediaCodecHelper.isVideoFormat(extractor.getTrackFormat(index))) {
                // MediaExtractor adds this to any tracks already selected, so calling both helpers
                // selects both tracks.
                extractor.selectTrack(index)
                return index
            }
        }

        return -1
    }

    /**
     * Selects the audio track, if any.
     *
     * @return the track index, or -1 if no audio track is found.
     */
    fun getAndSelectAudioTrackIndex(extractor: MediaExtractor): Int {
        // Same first-match rule as the video lookup. An index of -1 means nothing was selected.
        for (index in 0 until extractor.trackCount) {
            if (MediaCodecHelper.isAudioFormat(extractor.getTrackFormat(index))) {
                extractor.selectTrack(index)
                return index
            }
        }

        return -1
    }
}
