package com.zalvavio.musicxandroid.fragment

import org.json.JSONArray
import org.json.JSONObject

// Parse a list of names from the response and pass it on
class ShareNameListParser(private val onListReady: (ArrayList<String>) -> Unit) : (JSONObject) -> Unit {
    override fun invoke(parsingJsonObj: JSONObject) {
        val arr = parsingJsonObj.opt("Result") as? JSONArray
        // A missing or non-array "Result" means onListReady is never called; an empty array still
        // delivers an empty list.
        if (arr != null) {
            val list = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) {
                list.add(arr.getString(i))
            }
            onListReady(list)
        }
    }
}
