/*
 * Closes an option dialog when an item is chosen and passes the item index i to the optional
 * callback's onSelected.
 */
package com.zalvavio.musicxandroid.common

import android.content.DialogInterface

import com.zalvavio.musicxandroid.WLog

internal class OptionDialogSelectListener(private val callBack: Util.OptionDialogCallback?)
    : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, i: Int) {
        if (Util.debug) WLog.d("--------------optionDialog.onClick----------------")
        // Dismiss comes before the callback. A null callback means the choice only closes the
        // dialog.
        dialog.dismiss()
        if (null != callBack) {
            callBack.onSelected(i)
        }
    }
}
