/*
 * Loads server names for the workgroup typed in the form. A blank workgroup only shows a toast.
 * Otherwise an Smb/Server command is posted, and each returned entry is recorded in serverIpMap by
 * server name and added to the list passed to onListReady. ShareInfoSaver and SharePathUpdater use
 * the same name-to-IP lookup.
 */
package com.zalvavio.musicxandroid.fragment

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.view.OverlayFormView
import org.json.JSONArray
import org.json.JSONObject

// Client for fetching server list given a workgroup
class ServerListLoader(private val fragment: BrowserFragment, private val view: OverlayFormView, private val serverIpMap: HashMap<String, String>) : (String, (ArrayList<String>) -> Unit) -> Unit {
    override fun invoke(key: String, onListReady: (ArrayList<String>) -> Unit) {
        // WORKGROUP is the fallback only when the field is missing; a present but blank value is
        // rejected below.
        val wg = view.getStringValue("Workgroup") ?: "WORKGROUP"

        if (wg.isBlank()) {
            Util.toast(fragment.mainActivity, fragment.mainActivity.getString(R.string.Is_Empty_Msg_Format, fragment.mainActivity.getString(R.string.Workgroup)), 1)
            return
        }

        val obj = HttpRequestPostJson.buildJsonObjectCmd1(
            fragment.mainActivity, "Smb", "Server"
        )
        obj.put("Workgroup", wg)

        HttpRequestPostJson.buildLoadingNow(
            fragment.mainActivity, obj, fragment.newHttpResultHandler { parsingJsonObj ->
                val arr = parsingJsonObj.opt("Result") as? JSONArray
                // If Result is missing or is not an array, onListReady is not called.
                if (arr != null) {
                    val list = ArrayList<String>(arr.length())
                    for (i in 0 until arr.length()) {
                        // Entries that are not objects are skipped. A missing Server or IP becomes
                        // an empty string. A repeated server name overwrites the earlier IP but is
                        // listed twice.
                        val o = arr.opt(i) as? JSONObject
                        if (o != null) {
                            val server = o.optString("Server")
                            val ip = o.optString("IP")
                            serverIpMap[server] = ip
                            list.add(server)
                        }
                    }
                    onListReady(list)
                }
            }
        ).start()
    }
}
