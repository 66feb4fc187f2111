/*
 * Replaces the fragment's list entry at the popup's position with the given dictionary, then
 * notifies the adapter that only that row changed so it gets redrawn.
 */
package com.zalvavio.musicxandroid.fragment

import com.zalvavio.musicxandroid.common.Dictionary

internal class ItemPopupSetAction(val popupListener: MusicDBCloseHandler) : (Dictionary) -> Unit {
    override fun invoke(dic: Dictionary) {
        popupListener.popup.owner.fragment.arrayList[
                popupListener.popup.pos
        ] =
            dic
        popupListener.popup.owner.fragment.mAdapter.notifyItemChanged(
            popupListener.popup.pos
        )
    }
}
