/*
 * Cancels an option dialog and tells the optional Util.DialogOptionCallback through onCancel and
 * then onPositiveBotton.
 */
package com.zalvavio.musicxandroid.common

import android.content.DialogInterface

import com.zalvavio.musicxandroid.WLog

internal class DialogOptionCancelListener(private val callBack: Util.DialogOptionCallback?): DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        if (Util.debug) WLog.d("--------------dialogOption.onCancel----------------")
        if (null != dialog) {
            dialog.cancel()
            callBack?.onCancel()
        }
        // This sits outside the null check, so a set callback receives -1 even when dialog is
        // null.
        if (null != callBack) callBack.onPositiveBotton(-1)
    }
}
