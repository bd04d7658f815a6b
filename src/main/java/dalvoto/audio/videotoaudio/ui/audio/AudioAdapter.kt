/*
 * Lists Audio items in a RecyclerView, and each row shows the file name and format with a rotating
 * background. A tap on a row passes its path to onClick. updateData swaps the list through a
 * DiffUtil diff, and each holder binds itself by reading its current position back through
 * getItem. When a PopupCallback is given, the more button opens a popup whose three actions hand
 * the row's path to it. The single popupWindow field holds whichever popup was opened last, and
 * isShowPopup and dismissPopup act on that one.
 */
package dalvoto.audio.videotoaudio.ui.audio

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.data.model.Audio
import dalvoto.audio.videotoaudio.widget.MediaDiffCallback

class AudioAdapter(private val onClick: (data: String) -> Unit, private val listener: PopupCallback? = null) : RecyclerView.Adapter<AudioAdapter.AudioViewHolder>() {

    private var audios: List<Audio> = ArrayList()

    /**
     * Shared by all holders, so each showPopup overwrites it and only the most recently opened
     * popup can be queried or dismissed from outside.
     */
    private var popupWindow: PopupWindow? = null

    interface PopupCallback {
        fun onTrim(path: String)
        fun onSetRingtone(path: String)
        fun onShare(path: String)
    }

    fun updateData(data: List<Audio>) {
        // The diff is computed against the old list before it is replaced, and the updates are
        // dispatched afterwards so the item count reflects the new list. Move detection is off, so
        // reordered items arrive as removals and insertions.
        val diffResult = DiffUtil.calculateDiff(MediaDiffCallback(audios, data), false)
        audios = data
        diffResult.dispatchUpdatesTo(this)
    }

    fun getItem(pos: Int): Audio {
        return audios[pos]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        return AudioViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_audio,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return audios.size
    }

    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        holder.bindData()
    }

    /**
     * Returns null while no popup has been created, otherwise whether the last one is still
     * showing.
     */
    fun isShowPopup(): Boolean? {
        return popupWindow?.isShowing
    }

    fun dismissPopup() {
        popupWindow?.dismiss()
    }

    inner class AudioViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bindData() {
            // The name is the part of the path after its last slash, so /music/a.mp3 shows a.mp3,
            // and a path with no slash gives lastIndexOf -1, so the whole path is shown.
            val data = getItem(adapterPosition)
            itemView.findViewById<TextView>(R.id.tv_name).text = data.path.substring(data.path.lastIndexOf("/") + 1)
            itemView.findViewById<TextView>(R.id.tv_format).text = data.format

            if (listener != null) {
                itemView.findViewById<ImageView>(R.id.iv_more).visibility = View.VISIBLE
            }

            // Backgrounds follow the 1-based position, and the multiple-of-3 check wins over
            // evenness: positions 0 to 5 get bg_3, bg_2, bg_1, bg_2, bg_3, bg_1.
            if ((adapterPosition + 1) % 3 == 0) {
                itemView.findViewById<ConstraintLayout>(R.id.ln_audio).setBackgroundResource(R.drawable.bg_item_audio_1)
            } else if ((adapterPosition + 1) % 2 == 0) {
                itemView.findViewById<ConstraintLayout>(R.id.ln_audio).setBackgroundResource(R.drawable.bg_item_audio_2)
            } else itemView.findViewById<ConstraintLayout>(R.id.ln_audio).setBackgroundResource(R.drawable.bg_item_audio_3)

            itemView.findViewById<ConstraintLayout>(R.id.ln_audio).setOnClickListener {
                onClick(data.path)
            }

            // The last item opens its popup above the anchor
            itemView.findViewById<ImageView>(R.id.iv_more).setOnClickListener {
                showPopup(it, adapterPosition != itemCount -1)
            }
        }

        /**
         * Inflates a new popup on every call and stores it in the adapter's shared field. The
         * empty BitmapDrawable background together with isOutsideTouchable lets a touch outside
         * the popup dismiss it.
         */
        internal fun showPopup(v: View, isBottom: Boolean) {
            val inflater = itemView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val popupView: View = inflater.inflate(R.layout.popup_more, null)
            popupView.findViewById<TextView>(R.id.tv_trim).setOnClickListener(onClickPopup)
            popupView.findViewById<TextView>(R.id.tv_set_ringtone).setOnClickListener(onClickPopup)
            popupView.findViewById<TextView>(R.id.tv_share).setOnClickListener(onClickPopup)

            popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            popupWindow?.setBackgroundDrawable(BitmapDrawable())
            popupWindow?.isOutsideTouchable = true

            val location = IntArray(2)
            v.getLocationOnScreen(location)
            if (isBottom) popupWindow?.showAsDropDown(v, 0, 0, Gravity.LEFT)
            else {
                // Moves the popup up by 2.5 anchor heights so it opens above the button; for
                // example, an anchor 40px high gives an offset of -100.
                val heightDifference = v.layoutParams.height * -2.5f
                popupWindow?.showAsDropDown(v, 0, heightDifference.toInt(), Gravity.TOP)
            }
        }

        /**
         * Each action reads the holder's position at click time, not at bind time, passes that
         * item's path to the listener, and then closes the popup.
         */
        private val onClickPopup = View.OnClickListener {
            when (it.id) {
                R.id.tv_trim -> {
                    listener?.onTrim(getItem(adapterPosition).path)
                    popupWindow?.dismiss()
                }

                R.id.tv_set_ringtone -> {
                    listener?.onSetRingtone(getItem(adapterPosition).path)
                    popupWindow?.dismiss()
                }

                R.id.tv_share -> {
                    listener?.onShare(getItem(adapterPosition).path)
                    popupWindow?.dismiss()
                }
            }
        }
    }
}
