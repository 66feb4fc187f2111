/*
 * Dialog confirm action that sends a Setup/PowerOff command with a WOL flag taken from the form:
 * true only when "WakeOnLan" reads "On", and a missing value counts as "Off". On success the
 * response description is toasted and, unless Global.devSigma is true, the saved device MAC and
 * name are added to the stored Wake-on-LAN list with that flag. On failure a "not available."
 * toast appears.
 */
package com.zalvavio.musicxandroid

import android.widget.Toast

import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.FormDialog

import org.json.JSONObject

internal class PoweroffDialogAction(private val activity: MainActivity, private val dlg: FormDialog) : () -> Boolean {
    override fun invoke(): Boolean {
        val wol = (dlg.getStringValue("WakeOnLan") ?: "Off") == "On"
        val jsonObject_cmd = HttpRequestPostJson.buildJsonObjectCmd1(activity, "Setup", "PowerOff")
        jsonObject_cmd.put("WOL", wol)
        HttpRequestPostJson.buildDefault(activity, jsonObject_cmd, object :
            HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                activity.toastMsgDesc(parsingJsonObj)
                if (Global.devSigma != true) {
                    val wolDevices: ArrayList<Triple<String, String, Boolean>> = activity.loadWolDevices()
                    val macAddr: String = Util.loadSharedPreferences(activity, "dev_macaddr")!!
                    val caName: String = Util.loadSharedPreferences(activity, "dev_caname")!!
                    activity.wolDevicesAdd(wolDevices, macAddr, caName, wol)
                    activity.saveWolDevices(wolDevices)
                }
            }

            override fun httpRequestError() {
                Util.toast(activity, "not available.", Toast.LENGTH_LONG)
            }
        })
        // Returns true right after sending, without waiting for the response.
        return true
    }
}
