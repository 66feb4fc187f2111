/*
 * Holds one setup item read from a JSON object, copying each field once at construction. The from
 * function is a plain factory for the same constructor.
 */
package com.zalvavio.musicxandroid.adapter

import org.json.JSONArray
import org.json.JSONObject

class SetupItemData(val jsonObj: JSONObject) {
    val ID: String
    val name: String
    val type: Int
    val rightAlign: Boolean
    var form: JSONObject?
    val forms: JSONArray?
    val value: String
    val values: JSONArray?
    val disables: JSONArray?
    val keys: JSONArray?

    init {
        // Missing keys fall back to empty strings, Type 0 and RightAlign false, while missing
        // objects or arrays leave the field null.
        ID = jsonObj.optString("ID", "")
        name = jsonObj.optString("Name", "")
        type = jsonObj.optInt("Type", 0)
        rightAlign = jsonObj.optBoolean("RightAlign", false)
        form = jsonObj.optJSONObject("Form")
        forms = jsonObj.optJSONArray("Forms")
        value = jsonObj.optString("Value", "")
        values = jsonObj.optJSONArray("Values")
        disables = jsonObj.optJSONArray("Disables")
        keys = jsonObj.optJSONArray("Keys")
    }

    companion object {
        fun from(jsonObj: JSONObject): SetupItemData {
            return SetupItemData(jsonObj)
        }
    }
}
