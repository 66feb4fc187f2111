/*
 * Binds recording-schedule rows in the list layout only, replacing the base adapter's whole bind
 * step with its own. Each row shows the title, the schedule date reformatted for the device
 * locale, an On or Off state, and the selection and context-menu markers. Its click handlers
 * forward the position captured at bind time. The row icon is a single drawable chosen from the
 * filter when the adapter is built and applied on every bind.
 */
package com.zalvavio.musicxandroid.adapter

import android.content.Context
import android.graphics.Color
import android.view.View

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Dictionary

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList

class RecordingSchedulesAdapter(
    context: Context,
    rowView: Int,
    items: ArrayList<Dictionary>,
    mAdapterInterface: ListingAdapterInterface,
    private val filter: String
) :
    ListingAdapter(context, rowView, items, mAdapterInterface) {
    private val defaultIcon: Int

    /**
     * Every filter value, including unknown ones, maps to the same recording drawable.
     */
    init {
        defaultIcon = when (filter) {
            "FmRadio" -> R.drawable.rec
            "Dab" -> R.drawable.rec
            else -> R.drawable.rec
        }
    }

    override fun onBindViewHolder(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.init()
        holder.span2.setVisibility(View.GONE)
        holder.span1.setVisibility(View.VISIBLE)
        holder.linearSubTitle.setVisibility(View.VISIBLE)
        holder.numbar.setVisibility(View.GONE)
        holder.title.setVisibility(View.VISIBLE)
        holder.title.setText(items[position].getString("Top"))
        // Date must match "yyyy-MM-dd HH:mm". Otherwise, for example when the time part is missing,
        // the row shows no date.
        val sdf = SimpleDateFormat()
        sdf.applyPattern("yyyy-MM-dd HH:mm")
        val dt = try {
            sdf.parse(items[position].getString("Date"))
        } catch (e: Exception) {
            null
        }
        if (dt != null) {
            // Reformats the parsed time as a long date with a short time in the default locale.
            val df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
            holder.subTitle.setText(df.format(dt))
        } else {
            holder.subTitle.setText("")
        }
        // Rows hold every value as text, so only "true" shows "On"; a missing value shows "Off".
        holder.subTitleRight.setText(if (items[position].getString("Active") == "true") "On" else "Off")
        // Text turns black, and the check cover is shown on selected rows, only while some item is
        // checked.
        if (hasCheckedItems()) {
            val txtColor = Color.parseColor("#000000")
            holder.numbar.setTextColor(txtColor)
            holder.title.setTextColor(txtColor)
            holder.subTitle.setTextColor(txtColor)
            if (checkedItems.contains(position)) holder.checkCover.setVisibility(View.VISIBLE) else holder.checkCover.setVisibility(
                View.GONE
            )
        } else holder.checkCover.setVisibility(View.GONE)
        if (position == ctxMenuAnchordPosition) {
            holder.ctxmenuAnchor.setVisibility(View.VISIBLE)
        } else {
            holder.ctxmenuAnchor.setVisibility(View.GONE)
        }

        // Listeners are replaced on each bind and pass the position as bound, not the holder's
        // current one.
        holder.span1.setOnClickListener(View.OnClickListener { v: View ->
            WLog.e("span1.setOnClickListener : " + hasCheckedItems())
            mAdapterInterface.onClick(position, v)
        })
        if (mDragStartListener == null) {
            holder.span1.setOnLongClickListener(View.OnLongClickListener label@{ v: View? ->
                mAdapterInterface.onLongClick(position)
                return@label true
            })
        }
        holder.more.setOnClickListener(View.OnClickListener { v: View ->
            mAdapterInterface.onClickMore(
                position,
                v
            )
        })
        // Every row gets the same icon, fixed in init.
        holder.imageView.setImageResource(defaultIcon)
    }
}
