/*
 * Holds one row of a service listing: the raw JSON it came from, display text, playback details, a
 * type bit set and optional action pairs.
 */
package com.zalvavio.musicxandroid.fragment

import android.content.Context
import java.util.ArrayList
import org.json.JSONObject

/**
 * As a data class, equality and copy cover every constructor field, including the JSONObject and
 * the mutable art, bot1 and bot2.
 */
data class IServiceItem (
    val jsonObj: JSONObject,
    val top: String,
    val url: String,
    val icon: String,
    val type: Int,
    var art: String,
    var bot1: String,
    var bot2: String,
    val album: String,
    val codec: String,
    val bitrate: Int,
    val time: Int,
    val id: String,
    val acts: ArrayList<Pair<String, String>>?,
) {
    // Menu entry built from a string resource; the icon doubles as the id.
    constructor(context: Context, topRes: Int, icon: String, type: Int) : this(
        JSONObject(),
        context.getString(topRes),
        "",
        icon,
        type,
        "",
        "",
        "",
        "",
        "",
        0,
        0,
        icon,
        null,
    )
}
