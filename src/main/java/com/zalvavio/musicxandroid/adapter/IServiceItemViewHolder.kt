/*
 * Caches the child views of one row so binding needs no repeated lookups. The row holds two
 * alternative layouts: span1, with the plain title, subtitle, number and more icons for a
 * single-column list, and span2, with the "2"-suffixed cover, title and check overlay for a grid.
 * The adapter shows one of them and hides the other.
 */
package com.zalvavio.musicxandroid.adapter

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.R

class IServiceItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var linearSubTitle2 = itemView.findViewById<LinearLayout>(R.id.linearSubTitle2)
    var subTitle2 = itemView.findViewById<TextView>(R.id.subTitle2)
    var checkCover = itemView.findViewById<FrameLayout>(R.id.checkCover)
    var checkCover2 = itemView.findViewById<FrameLayout>(R.id.checkCover2)
    var title2 = itemView.findViewById<TextView>(R.id.title2)
    var imageView2 = itemView.findViewById<ImageView>(R.id.imageView2)
    /**
     * Explicitly typed fields fail at construction with a null check if the id is missing from the
     * inflated layout. The inferred ones keep the platform type and fail only when used.
     */
    var span1: LinearLayout = itemView.findViewById(R.id.span1)
    var span2: LinearLayout = itemView.findViewById(R.id.span2)

    var linearContainer: LinearLayout = itemView.findViewById(R.id.linearContainer)
    var more_o: ImageView = itemView.findViewById(R.id.imageMore)
    var more_p: ImageView = itemView.findViewById(R.id.imageMoreP)

    var numbar = itemView.findViewById<TextView>(R.id.numbar)
    var title = itemView.findViewById<TextView>(R.id.title)
    var imageView = itemView.findViewById<ImageView>(R.id.imageView)

    var subTitle = itemView.findViewById<TextView>(R.id.subTitle)
    var subTitleRight = itemView.findViewById<TextView>(R.id.subTitleRight)

    var linearSubTitle: LinearLayout = itemView.findViewById(R.id.linearSubTitle)
    var textviews: LinearLayout = itemView.findViewById(R.id.row_textviews)
    var ctxmenuAnchor: ImageView = itemView.findViewById(R.id.ctxmenu_anchor)
}
