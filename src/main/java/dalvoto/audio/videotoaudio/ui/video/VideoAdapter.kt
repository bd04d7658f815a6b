/*
 * Binds Video items into grid cells that show a Glide thumbnail and a formatted duration, and
 * reports the path of a tapped thumbnail through onClick. The list is replaced only through
 * updateData, which animates the change with DiffUtil.
 */
package dalvoto.audio.videotoaudio.ui.video

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.data.model.Video
import dalvoto.audio.videotoaudio.uitls.formatDuration
import dalvoto.audio.videotoaudio.widget.MediaDiffCallback

class VideoAdapter(private val onClick: (String) -> Unit) : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {
    private var videos = mutableListOf<Video>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return VideoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false))
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        holder.bindData()
    }

    fun getItem(pos: Int): Video {
        return videos[pos]
    }

    fun updateData(data: MutableList<Video>) {
        val diffCallback = MediaDiffCallback(videos, data)
        val diffResult = DiffUtil.calculateDiff(diffCallback, false)
        // The new list is swapped in after the diff against the old one is computed and before
        // dispatching, so the item count already matches when RecyclerView applies the updates;
        // detectMoves is off, so reorders appear as removes and inserts.
        videos = data
        diffResult.dispatchUpdatesTo(this)
    }

    inner class VideoViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bindData() {
            // Looks up the item by the holder's current position at bind time.
            val data = getItem(adapterPosition)
            itemView.findViewById<TextView>(R.id.tv_duration).text = data.duration.formatDuration()
            Glide.with(itemView.context).load(data.path).into(itemView.findViewById<ImageView>(R.id.iv_thumb))
            itemView.findViewById<ImageView>(R.id.iv_thumb).setOnClickListener {
                onClick.invoke(data.path)
            }
        }
    }
}
