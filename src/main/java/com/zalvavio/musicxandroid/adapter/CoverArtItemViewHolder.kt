/*
 * Holds one cover-art grid cell and looks up its image view once, when the holder is created.
 */
package com.zalvavio.musicxandroid.adapter

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.R

class CoverArtItemViewHolder(itemView:View): RecyclerView.ViewHolder(itemView) {
    val coverartView: ImageView
    init {
        coverartView = itemView.findViewById<ImageView>(R.id.coverartView)
    }
}
