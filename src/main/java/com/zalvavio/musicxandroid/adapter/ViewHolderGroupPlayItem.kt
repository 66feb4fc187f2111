/*
 * Caches the child views of one group play row so binding code reaches its image, title, subtitle
 * and mute/unmute controls without repeated findViewById lookups.
 */
package com.zalvavio.musicxandroid.adapter

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.R

class ViewHolderGroupPlayItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val imageLayout : FrameLayout = itemView.findViewById<FrameLayout>(R.id.imageLayout)
    /**
     * Declared var, unlike the other views, so it can be replaced after construction.
     */
    var imageView : ImageView = itemView.findViewById<ImageView>(R.id.imageView)
    val contentLayout : LinearLayout = itemView.findViewById<LinearLayout>(R.id.contentLayout)
    val textTitle : TextView = itemView.findViewById<TextView>(R.id.title)
    val textContent : TextView = itemView.findViewById<TextView>(R.id.subTitle)
    val imageMute : ImageView = itemView.findViewById<ImageView>(R.id.imageMute)
    val imageUnmute : ImageView = itemView.findViewById<ImageView>(R.id.imageUnmute)
    val muteControl : FrameLayout = itemView.findViewById<FrameLayout>(R.id.muteControl)
    /**
     * The group play item this row is showing; it is null until binding code assigns one.
     */
    var gpDev : GroupPlayItemData? = null
}
