/*
 * A RecyclerView row holder that looks up the row's views once, loads a cover image with Glide,
 * and tints the row while it is dragged. The icon state works in a fixed order: init() clears it,
 * the caller sets iconUrl, and loadIcon() loads the image at most once until the next init(). The
 * image goes into whichever of the two row layouts is visible. onItemSelected() saves the row
 * background and reports the drag start to the adapter, and onItemClear() restores it and reports
 * the end, so the two calls must come in pairs.
 */
package com.zalvavio.musicxandroid.adapter

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zalvavio.musicxandroid.GlideApp
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.helper.ItemTouchHelperViewHolder

class ListingAdapterItemViewHolder(itemView: View, private val listingAdapter: ListingAdapter) : RecyclerView.ViewHolder(itemView), ItemTouchHelperViewHolder {
    var linearSubTitle2: LinearLayout = itemView.findViewById(R.id.linearSubTitle2)
    var subTitle2: TextView = itemView.findViewById(R.id.subTitle2)
    var checkCover: FrameLayout = itemView.findViewById(R.id.checkCover)
    var checkCover2: FrameLayout = itemView.findViewById(R.id.checkCover2)
    var title2: TextView = itemView.findViewById(R.id.title2)
    var imagePlaying2: ImageView = itemView.findViewById(R.id.imagePlaying2)
    var imageView2: ImageView = itemView.findViewById(R.id.imageView2)
    var span1: LinearLayout = itemView.findViewById(R.id.span1)
    var span2: LinearLayout = itemView.findViewById(R.id.span2)

    var linearContainer: LinearLayout = itemView.findViewById(R.id.linearContainer)
    var more: FrameLayout = itemView.findViewById(R.id.more_o)
    var numbar = itemView.findViewById<TextView>(R.id.numbar)
    var title = itemView.findViewById<TextView>(R.id.title)
    var imageView = itemView.findViewById<ImageView>(R.id.imageView)
    var subTitle = itemView.findViewById<TextView>(R.id.subTitle)
    var subTitleRight = itemView.findViewById<TextView>(R.id.subTitleRight)
    var linearSubTitle: LinearLayout = itemView.findViewById(R.id.linearSubTitle)
    var ctxmenuAnchor: ImageView = itemView.findViewById(R.id.ctxmenu_anchor)
    var imageMore: ImageView = itemView.findViewById(R.id.imageMore)
    var imagePlaying: ImageView = itemView.findViewById(R.id.imagePlaying)

    /**
     * Holds the background colour saved by onItemSelected so onItemClear can put it back; it stays
     * 0 until the first drag.
     */
    private var colorBeforeSelect = 0

    /**
     * Clears the icon state, such as before a rebind, so the next loadIcon call loads again.
     */
    fun init() {
        iconUrl = null
        iconLoaded = false
    }

    var iconLoaded = false
    var iconUrl: String? = null
    fun loadIcon() {
        // A second call does nothing until init resets iconLoaded, and a null URL never loads.
        if (iconUrl!=null && !iconLoaded) {
            // The image goes to imageView while span1 is shown, and to imageView2 otherwise.
            val myImageView = if (span1.visibility==View.VISIBLE) imageView else imageView2
            with(myImageView.context) {
                // The Glide signature is part of the cache key, so changing Global.glideSignature
                // makes Glide skip images it cached under the old one.
                GlideApp.with(this).load(iconUrl!!).signature(Global.glideSignature).apply(RequestOptions().centerCrop()).transition(DrawableTransitionOptions.withCrossFade()).into(myImageView)
            }
            iconLoaded = true
        }
    }

    override fun onItemSelected() {
        // A background that is missing or not a plain colour is treated as white.
        colorBeforeSelect = if (this.itemView.background is ColorDrawable) {
            (this.itemView.background as ColorDrawable).color
        } else {
            Color.WHITE
        }
        // keep the RGB of the row and make it half transparent while dragging
        this.itemView.setBackgroundColor((colorBeforeSelect and 0x00FFFFFF) or 0x7F000000)

        listingAdapter.itemDragStarted(this.adapterPosition)
    }

    override fun onItemClear() {
        // A background that was not a ColorDrawable comes back as plain white rather than the
        // original drawable.
        itemView.setBackgroundColor(colorBeforeSelect)

        listingAdapter.itemDragEnded(this.adapterPosition)
    }
}
