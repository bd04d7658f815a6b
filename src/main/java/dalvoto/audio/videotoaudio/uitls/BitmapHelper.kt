/*
 * Crops a bitmap to its centered square, then scales it to w by h.
 */
package dalvoto.audio.videotoaudio.uitls

import android.graphics.Bitmap

fun Bitmap.scaleAndCropCenter(w: Int, h: Int): Bitmap {
    var bt = this
    val width = bt.width
    val height = bt.height
    if (width >= height) {
        // For 1920x1080, keeps the 1080-wide square starting at x=420.
        bt = Bitmap.createBitmap(bt, width / 2 - height / 2, 0, height, height)
    } else {
        bt = Bitmap.createBitmap(bt, 0, height / 2 - width / 2, width, width)
    }
    return Bitmap.createScaledBitmap(bt, w, h, true)
}
