/*
 * Declares one callback that starts a drag for a given view holder.
 */
package com.zalvavio.musicxandroid.helper

import androidx.recyclerview.widget.RecyclerView

interface OnStartDragListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}
