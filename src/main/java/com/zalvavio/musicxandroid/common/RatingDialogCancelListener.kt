package com.zalvavio.musicxandroid.common

import android.content.DialogInterface

internal class RatingDialogCancelListener(private val callBack: Util.RatingBarDialogCallback?)
    : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        if (null != dialog) dialog.dismiss()
        if (null != callBack) {
            // Calls onCancel even for a null dialog, passing that null through.
            callBack.onCancel(dialog)
        }
    }
}
