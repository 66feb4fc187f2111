/*
 * Dismisses a cancelled rating dialog and passes it to the optional callback's onCancel.
 */
package com.zalvavio.musicxandroid.common

import android.content.DialogInterface

internal class RatingDialogCancelListener(private val callBack: Util.RatingBarDialogCallback?)
    : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        if (null != dialog) dialog.dismiss()
        if (null != callBack) {
            callBack.onCancel(dialog)
        }
    }
}
