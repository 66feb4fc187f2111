/*
 * Reports whether any object in the Global.devSetup JSON array has an "ID" string equal to the
 * given id; returns false when devSetup is null or empty.
 */
package com.zalvavio.musicxandroid

import com.zalvavio.musicxandroid.common.Global

internal object IsSetupIdPresent: (String) -> Boolean {
    override fun invoke(id: String): Boolean {
        if (Global.devSetup != null) {
            val jArr = Global.devSetup
            val len = jArr!!.length()
            for (i in 0 until len) {
                val jObj = jArr!!.getJSONObject(i)
                if (jObj!!.optString("ID") == id) {
                    return true
                }
            }
        }
        return false
    }
}
