/*
 * Shows the failure of a play-related request as a long toast in the queue view's context, and
 * stays silent on success.
 */
package com.zalvavio.musicxandroid.view

import android.widget.Toast
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import org.json.JSONObject

class PlayRelatedResponseListener(private val action: PlayRelatedAction) : HttpRequestPostJson.HHttpRequestPostJsonListener {

    override fun httpRequestComplete(response: JSONObject) {
        // optBoolean treats a missing success key as false, so such a reply is reported as an
        // error.
        if( response.optBoolean("success", false) ) {
            // Do nothing
        }
        else {
            // The server's msg is preferred; without it, the Request_Error_Msg resource text is
            // shown.
            if (response.has("msg")) {
                Util.toast(action.outer.queueView.context, response.getString("msg"), Toast.LENGTH_LONG)
            } else {
                Util.toast(action.outer.queueView.context,
                        action.outer.queueView.context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        }
    }

    override fun httpRequestError() {
        Util.toast(action.outer.queueView.context, action.outer.queueView.context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
    }
}
