/*
 * When the popup closes, sets the adapter's context-menu anchor for row pos back to not visible.
 */
package com.zalvavio.musicxandroid.fragment

import android.widget.PopupWindow

internal class ItemMoreDismissListener(val rowListener: MusicDBFragmentNewAdapter, val pos:Int) :
    PopupWindow.OnDismissListener {
    override fun onDismiss() {
        rowListener.fragment.mAdapter.setItemCtxMenuAnchorVisible(pos, false)
    }
}
