/*
 * Declares callbacks for a view holder being selected and then cleared.
 */
package com.zalvavio.musicxandroid.helper

interface ItemTouchHelperViewHolder {
    fun onItemSelected()
    fun onItemClear()
}
