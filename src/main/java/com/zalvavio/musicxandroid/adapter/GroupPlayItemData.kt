/*
 * Holds one group-play device parsed from a JSON object, with defaults for missing keys, plus an
 * optional link to another entry that acts as its server.
 */
package com.zalvavio.musicxandroid.adapter

import org.json.JSONObject

class GroupPlayItemData(jsonObj: JSONObject, _server: GroupPlayItemData?) {

    /**
     * Status and channel codes; idle and stereo are the defaults when those keys are missing.
     */
    companion object {
        public const val eGPStatusIdle = 0
        public const val eGPStatusClient = 1
        public const val eGPStatusServer = 2

        public const val eGPChStereo = 0
        public const val eGPChLeft = 1
        public const val eGPChRight = 2
    }

    val location = jsonObj.optString("location","")
    val macAddr = jsonObj.optString("macAddr","")
    /**
     * The fixed prefix is stripped when present, and other names pass unchanged.
     */
    val caName = jsonObj.optString("caName","").removePrefix("cocktailAudio ")
    val caDevice = jsonObj.optString("caDevice","")
    var groupPlayStatus = jsonObj.optInt("groupPlayStatus", eGPStatusIdle)

    var volume = jsonObj.optInt("volume", 0)
    var activeChannel = jsonObj.optInt("activeChannel", eGPChStereo)
    var enabled = jsonObj.optBoolean("enabled", false)
    var autoJoinEnabled = jsonObj.optBoolean("autoJoinEnabled", false)
    var muted = jsonObj.optBoolean("muted", false)

    var server:GroupPlayItemData? = _server
}
