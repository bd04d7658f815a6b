/*
 * Holds paths, format, bitrate, duration, start and end times, and an optional command array for
 * one conversion.
 */
package dalvoto.audio.videotoaudio.data.local

class VideoConverter(
    var pathIn: String,
    var pathOut: String,
    var type: String,
    var bitrate: Int,
    var duration: Int,
    var timeStart: Int = 0,
    var timeEnd: Int = 0,
    var cmd: Array<String>? = null
)
