/*
 * Closes an edit dialog when its cancel button is clicked, then passes that dialog to the optional
 * callback's onCancel.
 */
package com.zalvavio.musicxandroid.common

import android.content.DialogInterface

internal class EditDialogCancelButtonListener(private val callBack: Util.EditDialogCallback?): DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
        if (null != callBack) {
            callBack.onCancel(dialogInterface)
        }
    }
}
