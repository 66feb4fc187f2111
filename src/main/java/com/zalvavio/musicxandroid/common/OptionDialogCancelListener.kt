/*
 * Cancels an option dialog and, when a callback is set, calls its OnCancel and then
 * onPositiveBotton with 0.
 */
package com.zalvavio.musicxandroid.common

import android.content.DialogInterface

internal class OptionDialogCancelListener(private val callBack: Util.OptionDialogCallback?)
    : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        // A null dialog skips both callback calls.
        dialog?.apply {
            cancel()

            callBack?.OnCancel()
            callBack?.onPositiveBotton(0)
        }
    }
}
