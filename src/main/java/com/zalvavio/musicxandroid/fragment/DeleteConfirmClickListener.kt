/*
 * On click, sends an Smb/Del command with the Path of the arrayList entry at pos, then reloads the
 * browser fragment from the result handler.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.View
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import org.json.JSONObject

class DeleteConfirmClickListener(private val fragment: BrowserFragment, private val pos: Int) : View.OnClickListener{
    override fun onClick(v: View?) {
        val obj = HttpRequestPostJson.buildJsonObjectCmd1(
            fragment.mainActivity, "Smb", "Del"
        )
        // The entry is read only when the click happens, so pos must still index arrayList at that
        // time.
        obj.put("Name", fragment.arrayList[pos].getString("Path"))
        HttpRequestPostJson.buildLoadingNow(
            fragment.mainActivity, obj, fragment.newHttpResultHandler {
                fragment.reload()
            }
        ).start()
    }
}
