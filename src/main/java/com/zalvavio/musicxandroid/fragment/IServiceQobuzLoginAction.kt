/*
 * Applies the Qobuz login form when invoked. It copies the Login and Password fields onto the
 * fragment. Only when both are non-blank does it send a Login request, then hide and empty the
 * overlay window. On a reply it shows the reply's message, and when success is true it drops every
 * fragment except the last and asks for the list again. A failed request shows a long error toast
 * instead.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.view.OverlayFormView
import org.json.JSONObject

class LoginApplyAction(
    private val fragment: IServiceQobuzFragment,
    private val view: OverlayFormView
) : () -> Unit {
    override fun invoke() {
        fragment.userId = view.getStringValue("Login")
        fragment.password = view.getStringValue("Password")

        // Blank input sends nothing and leaves the form open, though the blank values are still
        // stored on the fragment.
        if (!fragment.userId.isNullOrBlank() && !fragment.password.isNullOrBlank()) {
            val mainActivity = fragment.mainActivity
            val cmd = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Qobuz", "Login")
            cmd.put("User", fragment.userId)
            cmd.put("Pass", fragment.password)
            HttpRequestPostJson.buildLoadingNow(mainActivity, cmd,
                object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                        fragment.toastMsgDesc(parsingJsonObj)
                        if (parsingJsonObj.optBoolean("success")) {
                            fragment.mainActivity.removeAllExceptLastFragment()

                            fragment.requestList()
                        }
                    }

                    override fun httpRequestError() {
                        // Errors do not restore the overlay, because it has already been removed
                        // by then.
                        Util.toast(
                            fragment.mainActivity,
                            fragment.mainActivity.getString(R.string.Request_Error_Msg),
                            Toast.LENGTH_LONG
                        )
                    }
                }
            ).start()

            // The overlay closes right after start(), without waiting for the reply.
            val overlayWindow = fragment.view!!
                .findViewById<FrameLayout>(R.id.overlayWindow)
            overlayWindow.visibility = View.GONE
            fragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow)
                .removeAllViews()
        }
    }
}
