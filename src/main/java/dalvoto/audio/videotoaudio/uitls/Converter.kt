/*
 * Formats milliseconds as mm:ss, or hh:mm:ss from one hour up.
 */
package dalvoto.audio.videotoaudio.uitls

fun Int.formatDuration(): String {
    var n = this
    // Fractions of a second are dropped; 65000 gives "01:05".
    n /= 1000
    val hour = n / 3600
    val min = n % 3600 / 60
    n = n % 3600 % 60
    val sHour = if (hour < 10) "0$hour" else hour
    val sMin = if (min < 10) "0$min" else min
    val second = if (n < 10) "0$n" else n
    return if (hour == 0) {
        "$sMin:$second"
    } else {
        "$sHour:$sMin:$second"
    }
}
