/*
 * Supplies DiffUtil with two lists. Items match only when both positions hold the very same
 * object, and every matched pair is reported as having unchanged contents, so an equal copy counts
 * as a new item.
 */
package dalvoto.audio.videotoaudio.widget

import androidx.recyclerview.widget.DiffUtil

class MediaDiffCallback<T>(private val old: List<T>, private val new: List<T>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return old.size
    }

    override fun getNewListSize(): Int {
        return new.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return old[oldItemPosition] === new[newItemPosition]
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return true
    }
}
