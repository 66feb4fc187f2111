/*
 * Declares callbacks for moving an item between two positions and dismissing one.
 */
package com.zalvavio.musicxandroid.helper

interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    fun onItemDismiss(position: Int)
}
