/*
 * Progress-dialog listener that reloads the popup's fragment when the operation completes,
 * whatever the JSON result is, including null.
 */
package com.zalvavio.musicxandroid.fragment

import com.zalvavio.musicxandroid.dialog.ProgressDialogResultListener
import org.json.JSONObject

class ReloadOnCompleteListener1(private val popup: ItemContextPopup) : ProgressDialogResultListener
{
    override fun onComplete(jsonObject: JSONObject?)
    {
        popup.fragment.reload()
    }
}
