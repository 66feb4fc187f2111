/*
 * Handles the reply to a play-queue listing request. A successful page updates the queue's source,
 * title and timestamp, appends the parsed rows, notifies the adapter and may post a request for
 * the next page. A failed reply that still carries TS stores that TS and posts a full reload.
 */
package com.zalvavio.musicxandroid.view

import android.widget.Toast

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util

import org.json.JSONArray
import org.json.JSONObject

internal class RequestListingListener(private val queueView: PlayQueueView) : HttpRequestPostJson.HHttpRequestPostJsonListener {
    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
        if (parsingJsonObj.optBoolean("success") && parsingJsonObj.opt("Result") is JSONArray) {
            queueView.source = parsingJsonObj.optString("Src")
            queueView.isSourceMusicDB = queueView.source == "Music DB"
            queueView.setTitle()
            queueView.lastTsViewed = parsingJsonObj.optInt("TS")
            val arrayList = queueView.getArrayDictFromListing(parsingJsonObj.getJSONArray("Result"))
            queueView.arrayList.addAll(arrayList)
            Util.saveSharedPreferences_string(
                queueView.context,
                "ts",
                parsingJsonObj.optString("TS")
            )
            // This is the start index of the appended range: a list of 50 rows that gains 30 more
            // notifies inserts at positions 50 to 79.
            queueView.mAdapter.notifyItemRangeInserted(queueView.arrayList.size - arrayList.size, arrayList.size)
            // For example, Total 120 with 120 rows loaded marks the listing complete.
            if (parsingJsonObj.optInt("Total") <= queueView.arrayList.size) {
                queueView.endOfListing = true
            }
            if (!queueView.isDragging) {
                val currPlay = parsingJsonObj.optInt("CurrPlay")
                // Keeps paging until the currently playing row is loaded: with CurrPlay 250, 100
                // rows loaded and more to come, another request is posted.
                if (!(queueView.arrayList.size >= currPlay || queueView.endOfListing)) {
                    queueView.post { queueView.requestListing() }
                }
            }
        } else if (parsingJsonObj.optString("TS").isNotEmpty()) {
            Util.saveSharedPreferences_string(
                queueView.context,
                "ts",
                parsingJsonObj.optString("TS")
            )
            queueView.post { queueView.reload() }
        }
    }

    override fun httpRequestError() {
        Util.toast(
            queueView.context,
            queueView.resources.getString(R.string.Request_Error_Msg),
            Toast.LENGTH_LONG
        )
    }
}
