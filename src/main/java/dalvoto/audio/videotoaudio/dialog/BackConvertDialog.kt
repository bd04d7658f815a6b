/*
 * Shows a borderless confirmation dialog that back presses and outside taps cannot close; OK
 * closes it and runs the given action, and Cancel only closes it.
 */
package dalvoto.audio.videotoaudio.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.TextView

import dalvoto.audio.videotoaudio.R

/**
 * BACK CONVERT  Dialog
 */

class BackConvertDialog(context: Context, private val onOk: () -> Unit): Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This must come before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(R.layout.dialog_back_convert)
        findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            // Dismissing before onOk means the action runs after the dialog is gone.
            dismiss()
            onOk()
        }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
    }
}
