package com.zalvavio.musicxandroid.common

import android.content.DialogInterface

internal class EditDialogCancelListener(private val callBack: Util.EditDialogCallback?): DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface?) {
        if (null != dialogInterface) dialogInterface.dismiss()
        if (null != callBack) {
            // Calls onCancel even when dialogInterface is null, passing that null through.
            callBack.onCancel(dialogInterface)
        }
    }
}
