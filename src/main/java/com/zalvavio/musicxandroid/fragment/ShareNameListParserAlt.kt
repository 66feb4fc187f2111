/*
 * Copies the response's Result array into a list of strings for onListReady. If Result is missing
 * or is not an array, no callback is made.
 */
package com.zalvavio.musicxandroid.fragment

import org.json.JSONArray
import org.json.JSONObject

class ShareNameListParserAlt(private val onListReady: (ArrayList<String>) -> Unit) : (JSONObject) -> Unit {
    override fun invoke(parsingJsonObj: JSONObject) {
        val arr = parsingJsonObj.opt("Result") as? JSONArray
        if (arr != null) {
            val list = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) {
                list.add(arr.getString(i))
            }
            onListReady(list)
        }
    }
}
