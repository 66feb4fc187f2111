/*
 * Binds FM or DAB station rows inside a ListingAdapter list, reusing its view holder, its
 * checked-item set, its context-menu anchor and its adapter interface. Each bind resets the holder
 * and shows the station name from Right. For FM it also shows the Left value in a three-em column.
 * Taps, long presses and the more button are routed to the ListingAdapterInterface with the row
 * position.
 */
package com.zalvavio.musicxandroid.adapter

import android.content.Context
import android.graphics.Color
import android.view.View

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Dictionary

class FmDabRadioAdapter (context: Context, rowView: Int, items:ArrayList<Dictionary>, mAdapterInterface: ListingAdapterInterface,private val isDab:Boolean,private val enableItemContextMenu:Boolean) : ListingAdapter(context, rowView, items,mAdapterInterface) {

    override fun onBindViewHolder(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.init()
        holder.span2.visibility = View.GONE;
        holder.span1.visibility = View.VISIBLE
        holder.linearSubTitle.visibility = View.GONE;
        holder.subTitleRight.visibility = View.VISIBLE;
        holder.title.visibility = View.VISIBLE;
        holder.title.text = items[position].getString("Right");

        if(!isDab){
            holder.numbar.visibility = View.VISIBLE;
            holder.numbar.setEms(3)
            holder.numbar.text = items[position].getString("Left");
        }else{
            holder.numbar.visibility = View.GONE;
        }

        // While any item is checked, text turns black and the check overlay shows only on checked
        // positions; otherwise the overlay is hidden.
        if (hasCheckedItems()) {
            val textColor = Color.parseColor("#000000")
            holder.numbar.setTextColor(textColor)
            holder.title.setTextColor(textColor)
            holder.subTitle.setTextColor(textColor)

            if (checkedItems.contains(position))
                holder.checkCover.visibility = View.VISIBLE
            else
                holder.checkCover.visibility = View.GONE
        } else {
            holder.checkCover.visibility = View.GONE
        }

        if (position == ctxMenuAnchordPosition) {
            holder.ctxmenuAnchor.visibility = View.VISIBLE
        } else {
            holder.ctxmenuAnchor.visibility = View.GONE
        }

        holder.span1.setOnClickListener {
            WLog.e("span1.setOnClickListener : ${hasCheckedItems()}")

                mAdapterInterface.onClick(position, it)
        }

        // Long press is wired only when no drag-start listener is set.
        if (mDragStartListener == null) {
            holder.span1.setOnLongClickListener {
                mAdapterInterface.onLongClick(position)
                true
            }
        }

        // With the context menu disabled, the more button is hidden and gets no click handler.
        if (enableItemContextMenu) {
            holder.more.setOnClickListener {
                mAdapterInterface.onClickMore(position, it)
            }
        } else {
            holder.more.visibility = View.GONE
        }

        // The icon depends only on the isDab flag.
        holder.imageView.setImageResource(if(isDab)R.drawable.ic2_dab else R.drawable.ic2_fm_radio)
    }
}
