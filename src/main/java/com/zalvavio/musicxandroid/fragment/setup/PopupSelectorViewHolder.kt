/*
 * Holds one row view for PopupSelectorAdapter and looks up its text view once, when the holder is
 * created.
 */
package com.zalvavio.musicxandroid.fragment.setup

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.R

class PopupSelectorViewHolder(itemView : View): RecyclerView.ViewHolder(itemView) {
    val textView :TextView
    init {
        textView = itemView.findViewById(R.id.itemtext)
    }

}
