/*
 * Applies the login overlay form: it copies the entered user id and password onto the fragment
 * and, once both are non-blank, either closes the overlay and loads content or, for the two
 * service types checked below with a Url, posts the credentials to the server before showing a web
 * login. The anonymous listener handles that server reply, closing the overlay and passing the
 * credentials and the original jsonObj to showWebLogin on success. Blank fields leave the overlay
 * open and nothing is sent.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.HttpRequestPostJson.HHttpRequestPostJsonListener
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.view.OverlayFormView
import org.json.JSONObject

/**
 * jsonObj is the service entry that supplies the Url and is later handed to showWebLogin.
 */
class LoginApplyListener(
    private val fragment: IServiceFragment,
    private val view: OverlayFormView,
    private val jsonObj: JSONObject
) : () -> Unit {

    override fun invoke()
    {
        fragment.userId = view.getStringValue("Login")
        fragment.password = view.getStringValue("Password")

        // Local copies keep the credentials for the reply handler, because the fragment fields are
        // cleared right after the request starts.
        val myUserId = fragment.userId
        val myPassword = fragment.password

        if (!myUserId.isNullOrBlank() && !myPassword.isNullOrBlank())
        {
            val url = jsonObj.optString("Url", "")
            // Only the Amazon Music and Tidal service types with a non-blank Url log in through the
            // server and then the web login; every other case just closes the overlay and loads
            // content.
            if (!url.isBlank() && (fragment.serviceType == IServiceFragment.iIServiceType_AmazonMusic ||
                    fragment.serviceType == IServiceFragment.iIServiceType_Tidal))
            {
                val loginJson = HttpRequestPostJson.buildJsonObjectCmd1(
                    fragment.mainActivity,
                    "Airable",
                    "Url"
                )

                loginJson.put("User", fragment.userId)
                loginJson.put("Pass", fragment.password)
                loginJson.put("SaveAuth", true)
                loginJson.put("Type", fragment.serviceType)

                val loginListener = object : HHttpRequestPostJsonListener {
                    override fun httpRequestComplete(parsingJsonObj: JSONObject)
                    {
                        // Here success is read with optBoolean, which also accepts the string
                        // "true".
                        if (parsingJsonObj.optBoolean("success", false))
                        {
                            fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility =
                                View.GONE
                            fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
                            fragment.showWebLogin(myUserId, myPassword, jsonObj)
                        }
                        else
                        {
                            // If the fragment has detached, the return leaves the handler without
                            // a toast.
                            Util.toast(
                                fragment.activity ?: return,
                                parsingJsonObj.optString("msg", "unknown error"),
                                Toast.LENGTH_LONG
                            )
                        }
                    }

                    override fun httpRequestError()
                    {
                        val ctx = fragment.activity ?: return
                        Util.toast(
                            ctx,
                            ctx.resources.getString(R.string.Request_Error_Msg),
                            Toast.LENGTH_LONG
                        )
                    }
                }
                HttpRequestPostJson.buildLoading(fragment.mainActivity, loginJson, loginListener)
                    .start()
                fragment.userId = null
                fragment.password = null
            }
            else
            {
                // Without a qualifying Url or service type, the overlay closes and content loads
                // directly, with the credentials left set on the fragment.
                fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility =
                    View.GONE
                fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
                fragment.getContent()
            }
        }
    }
}
