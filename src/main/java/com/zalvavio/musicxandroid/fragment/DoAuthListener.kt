/*
 * Handles the reply to an authentication request for a given service type and name: a reply whose
 * success field reads as the string "true" is passed on to the fragment's shared auth step,
 * otherwise the reply's msg is toasted.
 */
package com.zalvavio.musicxandroid.fragment

import android.widget.Toast
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.HttpRequestPostJson.HHttpRequestPostJsonListener
import com.zalvavio.musicxandroid.common.Util
import org.json.JSONObject

class AuthListener(
    private val activity: MainActivity,
    private val type: Int,
    private val name: String) :
    HHttpRequestPostJsonListener
{
    override fun httpRequestComplete(parsingJsonObj: JSONObject)
    {
        // optString turns a JSON boolean true into "true", so both a boolean and the string match
        // here.
        if (parsingJsonObj.optString("success") == "true")
        {
            IServiceFragment.doAirableAuth(activity, parsingJsonObj, type, name)
        }
        else
        {
            Util.toast(activity, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
        }
    }
    
    override fun httpRequestError()
    {
        Util.toast(activity, activity.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
    }
}
