/*
 * Validates the share form and saves it with an Smb/Set command. The IP comes from serverIpMap and
 * the path is built from IP and share. The first failing check shows a toast and nothing is sent.
 * On success the overlay is hidden and emptied and the browser reloads.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.View
import android.widget.FrameLayout
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.view.OverlayFormView
import org.json.JSONObject

// Build payload and save ShareInfo
class ShareInfoSaver(private val fragment: BrowserFragment, private val view: OverlayFormView, private val serverIpMap: HashMap<String, String>, private val shareInfo: JSONObject?) : () -> Unit {
    override fun invoke() {
        // Every field must exist in the form; these are read before the blank checks below. A
        // server missing from serverIpMap is reported like a blank server.
        val workgroup = view.getStringValue("Workgroup")!!
        val server = view.getStringValue("Server")!!
        val ip = serverIpMap[server]
        val share = view.getStringValue("Share")!!
        val user = view.getStringValue("User")!!
        val password = view.getStringValue("Password")!!
        val nickname = view.getStringValue("Nickname")!!
        val path = "\\\\$ip\\$share"

        // The checks run in this order, and only the first failure is reported. User and Password
        // may be blank.
        if (workgroup.isBlank()) {
            Util.toast(fragment.mainActivity, fragment.mainActivity.getString(R.string.Is_Empty_Msg_Format, fragment.mainActivity.getString(R.string.Workgroup)), 1)
        } else if (server.isBlank() || ip == null) {
            Util.toast(fragment.mainActivity, fragment.mainActivity.getString(R.string.Is_Empty_Msg_Format, fragment.mainActivity.getString(R.string.Server)), 1)
        } else if (share.isBlank()) {
            Util.toast(fragment.mainActivity, fragment.mainActivity.getString(R.string.Is_Empty_Msg_Format, fragment.mainActivity.getString(R.string.Share)), 1)
        } else if (nickname.isBlank()) {
            Util.toast(fragment.mainActivity, fragment.mainActivity.getString(R.string.Is_Empty_Msg_Format, fragment.mainActivity.getString(R.string.Nickname)), 1)
        } else {
            val obj = HttpRequestPostJson.buildJsonObjectCmd1(
                fragment.mainActivity, "Smb", "Set"
            )
            obj.put("Workgroup", workgroup)
            obj.put("Server", server)
            obj.put("IpAddr", ip)
            obj.put("Share", share)
            obj.put("User", user)
            obj.put("Password", password)
            obj.put("Nickname", nickname)
            obj.put("Path", path)
            // With a shareInfo, its Nickname is sent as Name, or an empty string if it has none.
            // Without a shareInfo, no Name key is sent.
            if (shareInfo != null) obj.put("Name", shareInfo.optString("Nickname"))

            HttpRequestPostJson.buildLoadingNow(
                fragment.mainActivity, obj, fragment.newHttpResultHandler {
                    val overlayWindow = fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow)
                    // The overlay is hidden and its views are removed before reload, so the form
                    // does not stay over the refreshed list.
                    overlayWindow.visibility = View.GONE
                    fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
                    fragment.reload()
                }
            ).start()
        }
    }
}
