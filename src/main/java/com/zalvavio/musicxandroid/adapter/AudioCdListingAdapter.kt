/*
 * Binds Dictionary rows of an audio CD listing into ListingAdapterItemViewHolder, using a grid
 * layout (span2) when spanCount is above 1 and a list layout (span1) otherwise. Row text comes
 * from the "Top" and "Bot" keys and the cover from "Art". Checked state comes from checkedItems,
 * and every click handler forwards the bound position to mAdapterInterface. Each bind starts with
 * holder.init() and ends by choosing between a placeholder drawable and holder.loadIcon.
 */
package com.zalvavio.musicxandroid.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.zalvavio.musicxandroid.GlideApp
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.MusicXDefs

class AudioCdListingAdapter(
    context: Context,
    rowView: Int,
    items: ArrayList<Dictionary>,
    mAdapterInterface: ListingAdapterInterface
) : ListingAdapter(context, rowView, items, mAdapterInterface, null) {
    override fun onBindViewHolder(holder: ListingAdapterItemViewHolder, position: Int) {
        // Called before any other change to the holder, since holders are reused for different
        // positions.
        holder.init()

        // The number bar is hidden in both layouts.
        holder.numbar.setVisibility(View.GONE)

        if (spanCount > 1) {
            // In grid mode the span-derived size sets the title width and makes the cover and its
            // check overlay the same square, so the overlay covers the image exactly.
            val imgsize = MusicXDefs.getCoverViewSpanWidth(spanCount)

            // These casts assume the views sit in a LinearLayout or FrameLayout; any other parent
            // type throws ClassCastException.
            val title2Params = holder.title2.getLayoutParams() as LinearLayout.LayoutParams
            title2Params.width = imgsize
            holder.title2.setLayoutParams(title2Params)

            val imageView2Params = holder.imageView2.getLayoutParams() as FrameLayout.LayoutParams
            imageView2Params.width = imgsize
            imageView2Params.height = imgsize
            holder.imageView2.setLayoutParams(imageView2Params)

            val span2Params = holder.span2.getLayoutParams() as LinearLayout.LayoutParams
            // LayoutParams margins are in pixels, so this is 10 px on each side whatever the
            // screen density.
            span2Params.leftMargin = 10
            span2Params.rightMargin = 10
            holder.span2.setLayoutParams(span2Params)

            val checkCover2Params = holder.checkCover2.getLayoutParams() as FrameLayout.LayoutParams
            checkCover2Params.width = imgsize
            checkCover2Params.height = imgsize
            holder.checkCover2.setLayoutParams(checkCover2Params)

            holder.span1.setVisibility(View.GONE)
            holder.span2.setVisibility(View.VISIBLE)


            holder.title2.setText(items[position].getString("Top"))
            // When "Bot" is absent the subtitle is hidden, and getString is only called when the
            // value exists.
            if (items[position].getObject("Bot") == null) {
                holder.subTitle2.setVisibility(View.GONE)
            } else {
                holder.subTitle2.setVisibility(View.VISIBLE)
                holder.subTitle2.setText(items[position].getString("Bot"))
            }

            // While any item is checked, the text turns black and the overlay shows only on
            // checked positions; with nothing checked, the overlay is always hidden.
            if (hasCheckedItems()) {
                val col = Color.parseColor("#000000")

                holder.title2.setTextColor(col)
                holder.subTitle2.setTextColor(col)
                if (checkedItems.contains(position)) {
                    holder.checkCover2.setVisibility(View.VISIBLE)
                } else {
                    holder.checkCover2.setVisibility(View.GONE)
                }
            } else {
                holder.checkCover2.setVisibility(View.GONE)
            }
        } else {
            // List mode mirrors the grid branch but hides the whole linearSubTitle row when "Bot"
            // is absent.
            holder.span2.setVisibility(View.GONE)
            holder.span1.setVisibility(View.VISIBLE)

            holder.title.setText(items[position].getString("Top"))

            if (items[position].getObject("Bot") == null) {
                holder.linearSubTitle.setVisibility(View.GONE)
            } else {
                holder.linearSubTitle.setVisibility(View.VISIBLE)
                holder.subTitle.setText(items[position].getString("Bot"))
            }

            if (hasCheckedItems()) {
                val col = Color.parseColor("#000000")

                holder.numbar.setTextColor(col)
                holder.title.setTextColor(col)
                holder.subTitle.setTextColor(col)

                if (checkedItems.contains(position)) {
                    holder.checkCover.setVisibility(View.VISIBLE)
                } else {
                    holder.checkCover.setVisibility(View.GONE)
                }
            } else {
                holder.checkCover.setVisibility(View.GONE)
            }

            // The context-menu anchor appears only in list mode, at the row whose position equals
            // ctxMenuAnchordPosition.
            if (position == ctxMenuAnchordPosition) {
                holder.ctxmenuAnchor.setVisibility(View.VISIBLE)
            } else {
                holder.ctxmenuAnchor.setVisibility(View.GONE)
            }
        }

        // Listeners for both layouts are set on every bind, whichever layout is visible, and each
        // captures the position at bind time.
        holder.linearSubTitle2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mAdapterInterface.onClick(position, view)
            }
        })
        holder.imageView2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                WLog.e("imageView2.setOnClickListener : " + hasCheckedItems())
                mAdapterInterface.onClick(position, view)
            }
        })

        if (mDragStartListener == null) {
            // Long-pressing the subtitle area opens the more menu through onClickMore, while
            // long-pressing the cover goes to onLongClick.
            holder.linearSubTitle2.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    mAdapterInterface.onClickMore(position, view)
                    return true
                }
            })
            holder.imageView2.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    mAdapterInterface.onLongClick(position)
                    return true
                }
            })
        }

        // Tapping the check overlay is forwarded as onLongClick, the same call as a long press on
        // the cover.
        holder.checkCover2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mAdapterInterface.onLongClick(position)
            }
        })

        //Normal
        holder.span1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                WLog.e("span1.setOnClickListener : " + hasCheckedItems())
                mAdapterInterface.onClick(position, view)
            }
        })

        if (mDragStartListener == null) {
            holder.span1.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    mAdapterInterface.onLongClick(position)
                    return true
                }
            })
        }

        holder.more.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mAdapterInterface.onClickMore(position, view)
            }
        })

        val art = items[position].getObject("Art")
        // The stored object's toString is used as the icon URL, and the URL is null when "Art" is
        // missing.
        holder.iconUrl = if (art != null) art.toString() else null

        // The image target follows the same spanCount rule as the layout branch above.
        val img = if (spanCount > 1) holder.imageView2 else holder.imageView

        if (holder.iconUrl == null) {
            // Clearing the view cancels any pending Glide load from the holder's earlier row, so a
            // late result cannot replace the placeholder.
            GlideApp.with(context).clear(img)
            img.setImageResource(R.drawable.ic2_cd_play_rip)
            // Marked loaded because there is nothing to fetch for this row.
            holder.iconLoaded = true
        } else {
            // loadIcon runs after iconUrl is assigned above, so it uses this row's URL.
            holder.loadIcon()
        }
    }
}
