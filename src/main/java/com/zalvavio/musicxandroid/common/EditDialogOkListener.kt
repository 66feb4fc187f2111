/*
 * Closes an edit dialog on its OK button and passes the current text of the EditText given at
 * construction to the optional callback's onEditOk.
 */
package com.zalvavio.musicxandroid.common

import android.content.DialogInterface
import android.widget.EditText

internal class EditDialogOkListener(private val callBack: Util.EditDialogCallback?,private val editText: EditText)
    : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
        if (null != callBack) {
            // The text is read after dismiss.
            callBack.onEditOk(dialogInterface, editText.text.toString())
        }
    }
}
