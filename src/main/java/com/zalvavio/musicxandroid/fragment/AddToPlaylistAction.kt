/*
 * Turns a tapped playlist entry into a "Playlist"/"Add" MusicDB command that adds items to that
 * playlist. One class serves MusicDBFragment and a second class with the same steps serves
 * SubFragment. Each instance keeps the item list it was given. When invoked with the playlist's
 * dictionary, it sets the command's song order from the saved sorting preference for the
 * fragment's listing and sets the playlist id from the "ID" field. It then lets the fragment add
 * items from that list, sends the command only if that step returns true, logs a success and shows
 * a long toast on failure.
 */
package com.zalvavio.musicxandroid.fragment

import android.widget.Toast
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.data.cmd.musicdb.MusicDBCmd
import org.json.JSONObject
import java.util.ArrayList

/**
 * arrDic is the list the fragment reads items from when filling the command; the Dictionary passed
 * to invoke is the chosen playlist.
 */
internal class AddToPlaylistAction(val fragment: MusicDBFragment, val arrDic:ArrayList<Dictionary>) : (Dictionary) -> Unit  {
    override fun invoke(dic: Dictionary) {
        val cmd = MusicDBCmd("Playlist", "Add", null,
            Global.getEventId(fragment.mainActivity))
        val context = fragment.mainActivity.applicationContext
        cmd.songOrder = MusicXDefs.loadSortingPreference(context, fragment.listing).value
        cmd.plsID = dic.getStringToInt("ID")
        // A false result ends the action quietly: the command is not sent and no log or toast
        // appears.
        val proceed = fragment.populateCmdForSelectedItems(
            arrDic, cmd,
            fragment.listing, null, false
        )
        if (proceed) {
            fragment.sendMusicDBCmd(
                cmd,
                object: BaseFragment.ResultListener{
                    override fun onResult(jsonObj: JSONObject) {
                        // toString(2) pretty-prints the reply with two-space indents so it reads
                        // well in the log.
                        WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
                    }

                    override fun onFail(jsonObj: JSONObject?) {
                        // optString gives an empty string, not null, for a missing "msg", so an
                        // empty result also falls back to the generic message.
                        val msg = jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?:
                        fragment.mainActivity.getString(
                            R.string.Request_Error_Msg
                        )
                        Util.toast(fragment.mainActivity.applicationContext, msg, 1)
                    }
                }
            )
        }
    }
}

/**
 * Keeps the same steps and order as AddToPlaylistAction but works against a SubFragment, so a
 * change to one flow usually belongs in the other too.
 */
internal class AddToPlayListAction(private val fragment: SubFragment, private val arrDic: ArrayList<Dictionary>) : (Dictionary) -> Unit
{
    override fun invoke(dictionary: Dictionary)
    {
        val cmd = MusicDBCmd ("Playlist", "Add", null,
            Global.getEventId(fragment.mainActivity)
        )
        cmd.songOrder = MusicXDefs.loadSortingPreference (fragment.mainActivity.applicationContext, fragment.listing).value
        cmd.plsID = dictionary.getStringToInt("ID")

        if (fragment.populateCmdForSelectedItems(arrDic, cmd, fragment.listing,null, false))
        {
            fragment.sendMusicDBCmd(cmd,
                object : BaseFragment.ResultListener {
                    override fun onResult(jsonObj: JSONObject)
                    {
                        WLog.i("musicDB cmd result" + "\n" + jsonObj.toString(2))
                    }

                    override fun onFail(jsonObj: JSONObject?)
                    {
                        // The generic error text appears when no JSON came back or it has no "msg".
                        Util.toast(fragment.mainActivity.applicationContext, jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: fragment.mainActivity.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                    }
                }
            )
        }
    }
}
