package com.zalvavio.musicxandroid.adapter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps one setup item JSON object. Missing keys give "", 0, false or null; they never throw.
 */
class SetupItemData(val jsonObj: JSONObject) {
    val ID: String
    val Name: String
    val Type: Int
    val RightAlign: Boolean
    /**
     * Form is the only mutable field, so it can be replaced after parsing.
     */
    var Form: JSONObject?
    val Forms: JSONArray?
    val Value: String
    val Values: JSONArray?
    val Disables: JSONArray?
    val Keys: JSONArray?

    init {
        ID = jsonObj.optString("ID", "")
        Name = jsonObj.optString("Name", "")
        Type = jsonObj.optInt("Type", 0)
        RightAlign = jsonObj.optBoolean("RightAlign", false)
        Form = jsonObj.optJSONObject("Form")
        Forms = jsonObj.optJSONArray("Forms")
        Value = jsonObj.optString("Value", "")
        Values = jsonObj.optJSONArray("Values")
        Disables = jsonObj.optJSONArray("Disables")
        Keys = jsonObj.optJSONArray("Keys")
    }

    companion object {
        /**
         * Same as calling the constructor.
         */
        fun from(jsonObj: JSONObject): SetupItemData {
            return SetupItemData(jsonObj)
        }
    }
}
