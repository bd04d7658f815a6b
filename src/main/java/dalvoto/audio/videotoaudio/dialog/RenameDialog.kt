/*
 * Asks for a new name in a borderless dialog prefilled from content. The name goes to the listener
 * only if it is non-empty and Utils.checkNameExist finds no clash in Constants.FOLDER; otherwise a
 * toast explains why and the dialog stays open.
 */
package dalvoto.audio.videotoaudio.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.uitls.Constants
import dalvoto.audio.videotoaudio.uitls.Utils

/**
 * RENAME Dialog
 */

class RenameDialog(context: Context, private val listener: ClickListener) : Dialog(context) {
    /**
     * This is the prefill text; set it before show(), since onStart copies it into the field.
     */
    var content: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_rename)
        findViewById<TextView>(R.id.tv_convert).setOnClickListener {
            // Only the exact empty string is rejected, so a name made of spaces or newlines
            // passes.
            if (findViewById<EditText>(R.id.ed_input_name).text.toString() == "") {
                Toast.makeText(context, context.getString(R.string.mess_input_name), Toast.LENGTH_SHORT).show()
            } else {
                if (Utils.checkNameExist(findViewById<EditText>(R.id.ed_input_name).text.toString(), Constants.FOLDER))
                    Toast.makeText(context, context.getString(R.string.mess_name_exist), Toast.LENGTH_SHORT).show()
                else {
                    dismiss()
                    // Newlines are removed only after the existence check, so that check sees the
                    // raw text.
                    listener.onClickOk(findViewById<EditText>(R.id.ed_input_name).text.toString().replace("\n",""))
                }
            }
        }
        findViewById<EditText>(R.id.ed_input_name).setText(content, TextView.BufferType.EDITABLE)
    }

    override fun onStart() {
        super.onStart()
        // onCreate runs once, so this refills the field on every show and discards earlier edits.
        findViewById<EditText>(R.id.ed_input_name).setText(content, TextView.BufferType.EDITABLE)
    }

    interface ClickListener {
        fun onClickOk(newName: String)
    }
}
