/*
 * Drives a web login page inside a WebView: after each finished load it checks whether the page's
 * first pre element holds a JSON array containing "success", and if so closes the overlay and
 * reloads content. On the first finished load it fills the fields with ids ap_email and
 * ap_password with the given credentials, and after more than 10 loads it stops waiting and closes
 * the overlay anyway.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import org.json.JSONObject

class WebLoginViewClient(
    private val fragment: IServiceFragment,
    private val userId: String?,
    private val password: String?
) : WebViewClient() {

    /**
     * Counts finished page loads; the eleventh ends the login flow.
     */
    var loadCount: Int = 0
    var setUserPass: Boolean = true

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        loadCount++
        view.evaluateJavascript(
            "JSON.parse(document.getElementsByTagName('pre')[0].innerText).filter(str => str == \"success\")[0]"
        ) { value: String ->
            if (value.contains("success")) {
                fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility =
                    View.GONE
                fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
                val mRecyclerView = fragment.requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
                mRecyclerView.post {
                    fragment.getContent() // Reload
                }
            }
        }

        if (loadCount > 10) {
            fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility =
                View.GONE
            fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
            fragment.getContent() // Reload
            return
        }

        //set user & password
        if (setUserPass) {
            setUserPass = false
            // values are inserted as quoted JS string literals
            val jsCmd = """document.getElementById('ap_email').value=${JSONObject.quote(userId)};
                            |document.getElementById('ap_password').value=${JSONObject.quote(password)};
                        """.trimMargin()
            view.evaluateJavascript(jsCmd) { value ->
                WLog.e(value)
            }
        }
    }
}
