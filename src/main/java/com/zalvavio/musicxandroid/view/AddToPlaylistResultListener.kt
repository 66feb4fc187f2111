/*
 * Reports the outcome of an add-to-playlist request with a long toast. On success, on failure and
 * on a transport error alike, it then returns to the play queue through the handler's activity.
 */
package com.zalvavio.musicxandroid.view

import android.widget.Toast
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import org.json.JSONArray
import org.json.JSONObject

class AddToPlaylistResultListener(private val handler: AddToPlaylistHandler, private val songIDs: JSONArray)
    : HttpRequestPostJson.HHttpRequestPostJsonListener {

    override fun httpRequestComplete(response: JSONObject) {
        if( response.optString("success") == "true" ) {
            // The count shown comes from the IDs sent, not from the server reply; three IDs give
            // "Added 3 Songs".
            Util.toast(handler.view.context, String.format("Added %d Songs", songIDs.length()), Toast.LENGTH_LONG)
        }
        else {
            // Falls back to "Unknown error" when the reply has no msg.
            val msg = response.optString("msg", "Unknown error")
            Util.toast(handler.mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
        }

        handler.mainActivity.showPlayQueue()
    }

    override fun httpRequestError() {
        Util.toast(handler.mainActivity.applicationContext, "Unknown error", Toast.LENGTH_LONG)
        handler.mainActivity.showPlayQueue()
    }
}
