/*
 * Dismisses a cancelled question dialog and reports it to the optional callback's onSelected,
 * alongside the two button listeners' codes 1 and 2.
 */
package com.zalvavio.musicxandroid.common

import android.content.DialogInterface

internal class QuestionDialogCancelListener(private val callBack: Util.QuestionDialogCallback?)
    : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        if (null != dialog) dialog.dismiss()
        if (null != callBack) {
            // Cancel reports 0.
            callBack.onSelected(dialog, 0)
        }
    }
}
