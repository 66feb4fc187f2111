/*
 * Shows a grid of cover-art candidates built from a list of Dictionary entries, with each cell
 * square and sized from the current span count. RecyclerView asks onCreateViewHolder for
 * row_coverart cells, and onBindViewHolder fills them in order: it resizes the image, resets it to
 * a placeholder, then loads a thumbnail or image URL with Glide. Taps are passed to the caller's
 * OnClickHandler with the bound position.
 */
package com.zalvavio.musicxandroid.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zalvavio.musicxandroid.GlideApp
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util

class CoverArtSearchAdapter(private val context: Context, private val itemList: ArrayList<Dictionary>, private val clickHandler: OnClickHandler): RecyclerView.Adapter<CoverArtItemViewHolder>() {
    interface OnClickHandler {
        fun onClick(pos: Int)
    }

    /**
     * Columns per row; setting it rebinds every cell so that cell widths follow the new span
     * count.
     */
    var spanCount = 2
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverArtItemViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_coverart, parent, false)
        return CoverArtItemViewHolder(v)
    }

    override fun onBindViewHolder(holder: CoverArtItemViewHolder, position: Int) {
        val cvSpanWidth = MusicXDefs.getCoverViewSpanWidth(spanCount)

        val lp = holder.coverartView.layoutParams as LinearLayout.LayoutParams
        // Width and height both take the span width, so each cell stays square.
        lp.width = cvSpanWidth
        lp.height = cvSpanWidth
        lp.leftMargin = Util.dpToPx(context, 5.0f)
        lp.rightMargin = Util.dpToPx(context, 5.0f)
        lp.topMargin = Util.dpToPx(context, 5.0f)
        lp.bottomMargin = Util.dpToPx(context, 5.0f)


        holder.coverartView.layoutParams = lp
        holder.coverartView.scaleType = ImageView.ScaleType.FIT_CENTER
        // Cancelling any pending Glide load and showing the noart placeholder first keeps a
        // recycled cell from showing the previous item's picture when this item has no URL.
        GlideApp.with(context).clear(holder.coverartView)
        holder.coverartView.setImageResource(R.drawable.noart)

        val tagThum = itemList[position].getObject("Thum")?.toString();
        val tagImage = itemList[position].getObject("Image")
        // The Thum value is preferred and Image is used only when Thum is absent; with neither,
        // the placeholder stays.
        val artworkURL = tagThum ?: tagImage

        artworkURL?.let {
            GlideApp.with(context)
                .load(artworkURL)
                .signature(Global.glideSignature)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(RequestOptions().fitCenter())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.coverartView)
        }

        holder.coverartView.setOnClickListener {
            clickHandler.onClick(position)
        }
    }
}
