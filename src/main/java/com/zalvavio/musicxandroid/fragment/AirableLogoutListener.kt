/*
 * Handles a logout request's result: on completion it returns the main activity to the music
 * database screen on the UI thread; on a request error it shows an error toast if the fragment is
 * still attached.
 */
package com.zalvavio.musicxandroid.fragment

import android.widget.Toast
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.HttpRequestPostJson.HHttpRequestPostJsonListener
import com.zalvavio.musicxandroid.common.Util
import org.json.JSONObject

class AirableLogoutListener(private val fragment: IServiceFragment) :
    HHttpRequestPostJsonListener {

    override fun httpRequestComplete(parsingJsonObj: JSONObject) {

        fragment.mainActivity.runOnUiThread {
            fragment.mainActivity.resetToMusicDBFragment()
        }
    }

    override fun httpRequestError() {
        val ctx = fragment.activity ?: return
        Util.toast(
            ctx,
            ctx.resources.getString(R.string.Request_Error_Msg),
            Toast.LENGTH_LONG
        )
    }
}
