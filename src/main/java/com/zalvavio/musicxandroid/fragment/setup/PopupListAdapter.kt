/*
 * Binds the popup's string values to rows, showing each value through Util.getTranslatedText.
 */
package com.zalvavio.musicxandroid.fragment.setup

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Util

class PopupListAdapter(private val valueList: ArrayList<String>, private val rightAligned: Boolean) :
    RecyclerView.Adapter<PopupListViewHolder>() {

    override fun getItemCount(): Int {
        return valueList.size
    }

    override fun onBindViewHolder(holder: PopupListViewHolder, position: Int) {
        // Lists that are not right-aligned force left, vertically centered text; otherwise the
        // layout's own gravity stays. The flag is fixed per adapter, so a recycled row never needs
        // it reset.
        if (!rightAligned) {
            holder.textView.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
        }
        holder.textView.text = Util.getTranslatedText(holder.textView.context, valueList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PopupListViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_setup_select_item, parent, false)
        return PopupListViewHolder(view)

    }
}
