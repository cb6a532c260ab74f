/*
 * Shows photo items in a RecyclerView, each row with a thumbnail, a status badge, the capture time
 * and a PLY tag. Submitted lists are diffed so unchanged rows are not rebound. Row clicks and
 * PLY-tag clicks go to the two callbacks given at construction.
 */
package com.garnelor.deepimage.photos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.garnelor.deepimage.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PhotoListAdapter(
    private val onItemClick: (PhotoUiItem) -> Unit,
    private val onPointCloudClick: (PhotoUiItem) -> Unit = {}
) : ListAdapter<PhotoUiItem, PhotoListAdapter.ViewHolder>(DIFF) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.img_thumb)
        val badge: TextView = view.findViewById(R.id.txt_badge)
        val time: TextView = view.findViewById(R.id.txt_time)
        val btnPly: TextView = view.findViewById(R.id.btn_ply)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_photo, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        val context = holder.itemView.context

        val file = File(item.photo.localPath)
        // When the file is missing, the row shows the placeholder color instead of asking Glide to
        // load it, which also replaces a recycled row's old image.
        if (file.exists()) {
            Glide.with(context).load(file).centerCrop()
                .placeholder(R.color.thumb_placeholder)
                .into(holder.thumb)
        } else {
            holder.thumb.setImageResource(R.color.thumb_placeholder)
        }

        holder.badge.text = item.badge
        // Checks run in order, so isDone wins over any badge text. Next, prefixes pick failed,
        // uploading or reconstructing colors; e.g. a badge starting with the uploaded prefix is
        // colored badge_reconstructing, and text matching no prefix gets badge_pending.
        val color = when {
            item.isDone -> R.color.badge_done
            item.badge.startsWith("失败") -> R.color.badge_failed
            item.badge.startsWith("上传中") -> R.color.badge_uploading
            item.badge.startsWith("重建中") || item.badge.startsWith("已上传") -> R.color.badge_reconstructing
            else -> R.color.badge_pending
        }
        holder.badge.setTextColor(context.getColor(color))

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        // createdAt is read as epoch milliseconds and shown in the device's default time zone.
        holder.time.text = sdf.format(Date(item.photo.createdAt))

        holder.itemView.setOnClickListener {
            onItemClick(item)
        }

        // PLY 标签：仅 depth 完成时显示
        val isDepthDone = item.depthStatus == "done"
        holder.btnPly.visibility = if (isDepthDone) View.VISIBLE else View.GONE
        holder.btnPly.setOnClickListener {
            if (isDepthDone) {
                onPointCloudClick(item)
            }
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<PhotoUiItem>() {
            // Rows match by localId; contents compare with data-class equality over photo and
            // every UI field, so any badge or status change rebinds that row.
            override fun areItemsTheSame(oldItem: PhotoUiItem, newItem: PhotoUiItem) =
                oldItem.photo.localId == newItem.photo.localId
            override fun areContentsTheSame(oldItem: PhotoUiItem, newItem: PhotoUiItem) = oldItem == newItem
        }
    }
}
