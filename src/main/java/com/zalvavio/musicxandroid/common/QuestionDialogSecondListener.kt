/*
 * Dismisses a question dialog when its second button is clicked and reports choice 2 to the
 * optional callback.
 */
package com.zalvavio.musicxandroid.common

import android.content.DialogInterface

import com.zalvavio.musicxandroid.WLog

internal class QuestionDialogSecondListener(private val callBack: Util.QuestionDialogCallback?)
    : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (Util.debug) WLog.d("--------------questionDialog.onClick_2----------------")
        dialog.dismiss()
        if (null != callBack) {
            // A fixed 2 is sent rather than which, so callers tell the outcomes apart by 1, 2 and
            // the cancel listener's 0.
            callBack.onSelected(dialog, 2)
        }
    }
}
