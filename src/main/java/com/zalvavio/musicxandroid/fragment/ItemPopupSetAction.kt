package com.zalvavio.musicxandroid.fragment

import com.zalvavio.musicxandroid.common.Dictionary

internal class ItemPopupSetAction(val popupListener: ItemPopupListener) : (Dictionary) -> Unit {
    /**
     * Replaces the row's data and redraws only that row; pos must still index arrayList.
     */
    override fun invoke(dic: Dictionary) {
        popupListener.moreMenu.rowListener.fragment.arrayList[
                popupListener.moreMenu.pos
        ] =
            dic
        popupListener.moreMenu.rowListener.fragment.mAdapter.notifyItemChanged(
            popupListener.moreMenu.pos
        )
    }
}
