/*
 * Callbacks a listing adapter raises for taps, long presses, the more button and drag reordering;
 * drag start and stop default to no-ops.
 */
package com.zalvavio.musicxandroid.adapter

import android.view.View

interface ListingAdapterInterface {
    fun onClick(pos: Int, v: View)
    fun onLongClick(pos: Int)
    fun onClickMore(pos: Int, v: View)
    fun onStartDragging(position: Int) {}
    fun onStopDragging(position: Int) {}
    fun onItemMoved(fromPosition: Int, toPosition: Int)
}
