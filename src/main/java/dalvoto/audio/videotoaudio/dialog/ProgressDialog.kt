/*
 * A dialog that the back key and outside taps cannot cancel, with a transparent window background
 * and no title, showing the dialog_progress layout.
 */
package dalvoto.audio.videotoaudio.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window

import dalvoto.audio.videotoaudio.R

/**
 * PROGRESS Dialog, shown while a list loads
 */

class ProgressDialog(context: Context) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // requestWindowFeature has to come before setContentView, so the content is set last.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(R.layout.dialog_progress)
    }
}
