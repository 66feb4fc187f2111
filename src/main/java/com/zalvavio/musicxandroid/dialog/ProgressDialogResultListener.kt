/*
 * Callback for a finished task, with the server's JSON result when there is one.
 */
package com.zalvavio.musicxandroid.dialog

import org.json.JSONObject

interface ProgressDialogResultListener {
    fun onComplete(jsonObject: JSONObject? = null)
}
