/*
 * Adapts the play-queue list to the shared listing adapter, binding each Dictionary row in either
 * a list or a grid layout. The nowPlaying index drives an animated indicator: setting it refreshes
 * the old and new rows, and each layout binder then starts the animation only on the matching
 * position and stops it elsewhere. Cover art comes from getCoverArtUrl, which builds an image
 * address from saved preferences and the row's keys. Click listeners forward the holder's current
 * adapter position to the adapter interface, and long-clicks are wired only when no drag listener
 * exists.
 */
package com.zalvavio.musicxandroid.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.GlideApp
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.helper.OnStartDragListener

import java.util.ArrayList

class PlayQueueAdapter(
    context: Context,
    rowView: Int,
    items: ArrayList<Dictionary>,
    mAdapterInterface: ListingAdapterInterface,
    mDragStartListener: OnStartDragListener
) :
    ListingAdapter(context, rowView, items, mAdapterInterface, mDragStartListener) {
    /**
     * Index of the playing row, or -1 for none. The setter rebinds both the new and the previous
     * row so one indicator starts and the other stops; for example a move from 3 to 5 notifies
     * rows 5 and 3. Indexes outside 0 until items.size are stored but trigger no refresh.
     */
    var nowPlaying = -1
        set(newNowPlaying) {
            val lastPlaying = field
            field = newNowPlaying
            if (newNowPlaying >= 0 && newNowPlaying < items.size) notifyItemChanged(newNowPlaying)
            if (lastPlaying >= 0 && lastPlaying < items.size) notifyItemChanged(lastPlaying)
        }
    /**
     * Picks the first usable source in the order Song, File, CoverArt and returns null when none
     * exists. With urlimg set to a base address and Song "42", the result is that base plus
     * "/Song/42". A File value is appended right after "/File" with no separator added, so it
     * needs its own leading slash.
     */
    private fun getCoverArtUrl(position: Int): String? {
        val item = items[position]
        // a song id is used only when it is numeric; otherwise the file path or cover art is tried
        val idSong = item.getObject("Song")?.toString()?.toIntOrNull()
        if (idSong != null) {
            return Util.loadSharedPreferences(context, "urlimg") + "/Song/" + idSong
        }
        val filePath = item.getObject("File")?.toString()
        if (filePath != null) {
            return Util.loadSharedPreferences(context, "urlimg") + "/File" + filePath
        }
        return item.getObject("CoverArt")?.toString()
    }

    /**
     * Queue rows never show the number bar.
     */
    override fun setViewHolderCdNum(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.numbar.setVisibility(View.GONE)
    }

    /**
     * Fills the list-style row. The subtitle line, including the duration on its right, is shown
     * only when the row has a Bot value.
     */
    override fun setViewHolderLayoutAsList(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.span2.setVisibility(View.GONE)
        holder.span1.setVisibility(View.VISIBLE)
        holder.title.setText(items[position].getString("Top"))
        if (items[position].getObject("Bot") == null) {
            holder.linearSubTitle.setVisibility(View.GONE)
        } else {
            holder.linearSubTitle.setVisibility(View.VISIBLE)
            holder.subTitle.setText(items[position].getString("Bot"))
            // A zero or negative duration leaves this field empty.
            val dur: Int = items[position].getStringToInt("Duration")
            if (dur > 0) {
                holder.subTitleRight.setText(Util.formatDuration(dur))
            } else {
                holder.subTitleRight.setText("")
            }
        }
        // Holders are recycled, so the animation must be stopped and hidden on every other row, or
        // a reused view would keep animating. The image's drawable has to be an AnimationDrawable
        // for the cast to succeed.
        if (nowPlaying >= 0 && nowPlaying < items.size && position == nowPlaying) {
            holder.imageMore.setVisibility(View.GONE)
            holder.imagePlaying.setVisibility(View.VISIBLE)
            val animPlaying = holder.imagePlaying.getDrawable() as AnimationDrawable
            animPlaying.start()
        } else {
            val animPlaying = holder.imagePlaying.getDrawable() as AnimationDrawable
            animPlaying.stop()
            holder.imagePlaying.setVisibility(View.GONE)
            holder.imageMore.setVisibility(View.VISIBLE)
        }
        // The selection cover and the context-menu anchor are shown only for the positions held in
        // the base adapter's checkedItems and ctxMenuAnchordPosition.
        if (checkedItems.contains(position)) holder.checkCover.setVisibility(View.VISIBLE) else holder.checkCover.setVisibility(
            View.GONE
        )
        if (position == ctxMenuAnchordPosition) {
            holder.ctxmenuAnchor.setVisibility(View.VISIBLE)
        } else {
            holder.ctxmenuAnchor.setVisibility(View.GONE)
        }
    }

    /**
     * Sizes the grid cell from the column count. The title width, the cover and the check overlay
     * all match iSize, and the playing indicator is a third of it, so an iSize of 300 gives a 100
     * by 100 indicator. The margins of 10 are in pixels, as layout params take them.
     */
    override fun setViewHolderLayoutAsGrid(holder: ListingAdapterItemViewHolder, position: Int) {
        val iSize: Int = MusicXDefs.Companion.getCoverViewSpanWidth(spanCount)
        val lpTitle2Layout = holder.title2.getLayoutParams() as LinearLayout.LayoutParams
        lpTitle2Layout.width = iSize
        holder.title2.setLayoutParams(lpTitle2Layout)
        val lpImageViewLayout = holder.imageView2.getLayoutParams() as FrameLayout.LayoutParams
        lpImageViewLayout.width = iSize
        lpImageViewLayout.height = iSize
        holder.imageView2.setLayoutParams(lpImageViewLayout)
        val lpPlayLayout = holder.imagePlaying2.getLayoutParams() as FrameLayout.LayoutParams
        lpPlayLayout.height = iSize / 3
        lpPlayLayout.width = iSize / 3
        holder.imagePlaying2.setLayoutParams(lpPlayLayout)
        val lpSpan2Layout = holder.span2.getLayoutParams() as LinearLayout.LayoutParams
        lpSpan2Layout.leftMargin = 10
        lpSpan2Layout.rightMargin = 10
        holder.span2.setLayoutParams(lpSpan2Layout)
        val lpCheckLayout = holder.checkCover2.getLayoutParams() as FrameLayout.LayoutParams
        lpCheckLayout.width = iSize
        lpCheckLayout.height = iSize
        holder.checkCover2.setLayoutParams(lpCheckLayout)
        holder.span1.setVisibility(View.GONE)
        holder.span2.setVisibility(View.VISIBLE)
        holder.title2.setText(items[position].getString("Top"))
        if (items[position].getObject("Bot") == null) {
            holder.subTitle2.setVisibility(View.GONE)
        } else {
            holder.subTitle2.setVisibility(View.VISIBLE)
            holder.subTitle2.setText(items[position].getString("Bot"))
        }
        if (nowPlaying >= 0 && nowPlaying < items.size && position == nowPlaying) {
            holder.imagePlaying2.setVisibility(View.VISIBLE)
            val animPlaying = holder.imagePlaying2.getDrawable() as AnimationDrawable
            animPlaying.start()
        } else {
            val animPlaying = holder.imagePlaying2.getDrawable() as AnimationDrawable
            animPlaying.stop()
            holder.imagePlaying2.setVisibility(View.GONE)
        }
        // Text turns black, and the check overlay is shown for selected cells, only while at least
        // one item is checked. With none checked, every overlay is hidden.
        if (hasCheckedItems()) {
            val txtColor = Color.parseColor("#000000")
            holder.title2.setTextColor(txtColor)
            holder.subTitle2.setTextColor(txtColor)
            if (checkedItems.contains(position)) holder.checkCover2.setVisibility(View.VISIBLE) else holder.checkCover2.setVisibility(
                View.GONE
            )
        } else {
            holder.checkCover2.setVisibility(View.GONE)
        }
    }

    override fun setViewHolderClickListenersAsList(
        holder: ListingAdapterItemViewHolder,
        position: Int
    ) {
        // Each listener reads the holder's current position, as a drag moves rows without rebinding them.
        holder.span1.setOnClickListener(View.OnClickListener { v: View ->
            if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onClick(
                holder.adapterPosition,
                v
            )
        })
        // Long-click is wired only when no drag listener was passed.
        if (mDragStartListener == null) {
            holder.span1.setOnLongClickListener(View.OnLongClickListener label@{ v: View? ->
                if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onLongClick(holder.adapterPosition)
                return@label true
            })
        }
        holder.more.setOnClickListener(View.OnClickListener { v: View ->
            if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onClickMore(
                holder.adapterPosition,
                v
            )
        })
    }

    /**
     * In the grid, the subtitle and the cover both act as a click. Without a drag listener, a
     * long-press on the subtitle opens the more action and one on the cover raises onLongClick.
     * Tapping the check overlay also raises onLongClick.
     */
    override fun setViewHolderClickListenersAsGrid(
        holder: ListingAdapterItemViewHolder,
        position: Int
    ) {
        holder.linearSubTitle2.setOnClickListener(View.OnClickListener { v: View ->
            if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onClick(
                holder.adapterPosition,
                v
            )
        })
        holder.imageView2.setOnClickListener(View.OnClickListener { v: View ->
            WLog.e("imageView2.setOnClickListener : " + hasCheckedItems())
            if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onClick(holder.adapterPosition, v)
        })
        if (mDragStartListener == null) {
            holder.linearSubTitle2.setOnLongClickListener(View.OnLongClickListener label@{ v: View ->
                if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onClickMore(holder.adapterPosition, v)
                return@label true
            })
            holder.imageView2.setOnLongClickListener(View.OnLongClickListener label@{ v: View? ->
                if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onLongClick(holder.adapterPosition)
                return@label true
            })
        }
        holder.checkCover2.setOnClickListener(View.OnClickListener { v: View? ->
            if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onLongClick(
                holder.adapterPosition
            )
        })
    }

    /**
     * While fast scrolling, a placeholder is shown instead of starting a load, though iconUrl is
     * still stored on the holder. Without any cover source, pending Glide requests on both image
     * views are cleared first, so an earlier load for a recycled holder cannot replace the noart
     * image.
     */
    override fun setViewHolderIcon(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.iconUrl = getCoverArtUrl(position)
        if (holder.iconUrl != null) {
            if (isFastScrolling) // fast scroll , paused
                holder.imageView.setImageResource(R.drawable.unknown) else holder.loadIcon()
        } else {
            GlideApp.with(context).clear(holder.imageView)
            GlideApp.with(context).clear(holder.imageView2)
            holder.imageView.setImageResource(R.drawable.noart)
            holder.imageView2.setImageResource(R.drawable.noart)
        }
    }
}
