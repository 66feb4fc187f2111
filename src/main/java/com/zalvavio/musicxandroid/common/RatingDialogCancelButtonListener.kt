/*
 * Closes a rating dialog when its cancel button is clicked and passes the dialog to the optional
 * callback's onCancel.
 */
package com.zalvavio.musicxandroid.common

import android.content.DialogInterface

import com.zalvavio.musicxandroid.WLog

internal class RatingDialogCancelButtonListener(private val callBack: Util.RatingBarDialogCallback?)
    : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (Util.debug) WLog.d("--------------ratingDialog.onClick_2----------------")
        // Dismiss comes first, so the callback receives a dialog that has already been dismissed.
        dialog.dismiss()
        if (null != callBack) {
            callBack.onCancel(dialog)
        }
    }
}
