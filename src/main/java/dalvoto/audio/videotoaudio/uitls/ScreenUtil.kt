package dalvoto.audio.videotoaudio.uitls

import android.content.Context

object ScreenUtil {
    /**
     * The screen's width in pixels.
     */
    fun getWidthScreen(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }
}
