/*
 * Holds one popup row, looking up its itemtext TextView once at creation so that each bind can
 * reuse it.
 */
package com.zalvavio.musicxandroid.fragment.setup

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R

class PopupListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val textView: TextView = itemView.findViewById(R.id.itemtext)
}
