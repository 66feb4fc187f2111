/*
 * Closes an option dialog on a button click and passes the clicked index i to the optional
 * callback's onPositiveBotton.
 */
package com.zalvavio.musicxandroid.common

import android.content.DialogInterface

import com.zalvavio.musicxandroid.WLog

internal class OptionDialogPositiveListener(private val callBack: Util.OptionDialogCallback?)
    : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, i: Int) {
        if (Util.debug) WLog.d("--------------optionDialog.onClick----------------")
        // Dismiss comes before the callback. A null callback means the click only closes the
        // dialog.
        dialog.dismiss()
        if (null != callBack) {
            callBack.onPositiveBotton(i)
        }
    }
}
