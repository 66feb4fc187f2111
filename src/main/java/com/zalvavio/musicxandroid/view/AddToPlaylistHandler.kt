/*
 * Acts as a callback taking a chosen playlist record: a non-empty record posts a Playlist/Add/Song
 * command with the playlist ID and the song IDs taken from the queue records, and the reply goes
 * to AddToPlaylistResultListener. An empty record (size 0) sends nothing and just returns to the
 * play queue.
 */
package com.zalvavio.musicxandroid.view

import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import org.json.JSONArray

class AddToPlaylistHandler( val view: PlayQueueView,
                            private val arrayDict: ArrayList<Dictionary>,
                            val mainActivity: MainActivity) : (Dictionary) -> Unit {

    override fun invoke(dict: Dictionary) {
        if( dict.size > 0 ) {
            val postCommand = HttpRequestPostJson.buildJsonObjectCmd2(view.context, "Playlist", "Add", "Song")
            postCommand.put("PlsID", dict.getStringToInt("ID"))

            // The same JSONArray is handed to the listener, so its toast counts exactly the IDs
            // that were sent.
            val songIDs = JSONArray(view.dictGetIntList(arrayDict, "Song"))
            postCommand.put("IDs", songIDs)

            HttpRequestPostJson.buildLoading(view.context, postCommand,
                    AddToPlaylistResultListener(
                            this@AddToPlaylistHandler,
                            songIDs)).start()
        }
        else {
            mainActivity.showPlayQueue()
        }
    }
}
