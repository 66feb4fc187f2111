/*
 * Handles an edit dialog being cancelled, for example by back press, by dismissing it and calling
 * the optional callback's onCancel.
 */
package com.zalvavio.musicxandroid.common

import android.content.DialogInterface

internal class EditDialogCancelListener(private val callBack: Util.EditDialogCallback?): DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface) {
        if (null != dialogInterface) dialogInterface.dismiss()
        if (null != callBack) {
            callBack.onCancel(dialogInterface)
        }
    }
}
