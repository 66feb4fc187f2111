/*
 * Turns the two choices of a form dialog into a MusicDB/Play/Cat request that plays the current
 * item's artist, album, composer or genre now, next or last. The dialog's indexes pick the
 * category and the play position, the IDs come from the outer handler, and the reply goes to
 * PlayRelatedResponseListener.
 */
package com.zalvavio.musicxandroid.view

import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.dialog.FormDialog
import org.json.JSONArray

class PlayRelatedAction(val outer: PlayRelatedArtistCountHandler,
                        private val dlg: FormDialog,
                        private val selections: ArrayList<String>,
                        private val playMethod: ArrayList<String>) : () -> Boolean {

    override fun invoke(): Boolean {

        val catIdx = dlg.getIntValue("Category")
        val playIdx = dlg.getIntValue("Play")

        var result = false

        // Returns true only when both dialog values exist and lie inside the selection and
        // play-method lists. Otherwise nothing is sent and false is returned.
        if(catIdx != null && playIdx != null) {
            val catCount = selections.size
            val playCount = playMethod.size

            if(0 <= catIdx && catCount > catIdx && 0 <= playIdx && playCount > playIdx) {
                val postCommand = HttpRequestPostJson.buildJsonObjectCmd2(outer.queueView.context, "MusicDB", "Play", "Cat")
                // Index 0, and any other in-range index besides 1 to 3, selects Artist. For
                // example, catIdx 2 and playIdx 0 send Cat Composer, the composer ID in IDs, and
                // Where PLAYNOW.
                if (catIdx == 1) {
                    postCommand.put("Cat", "Album")
                    postCommand.put("IDs", JSONArray(arrayOf(outer.albumId)))
                }
                else if (catIdx == 2) {
                    postCommand.put("Cat", "Composer")
                    postCommand.put("IDs", JSONArray(arrayOf(outer.composerId)))
                }
                else if (catIdx == 3) {
                    postCommand.put("Cat", "Genre")
                    postCommand.put("IDs", JSONArray(arrayOf(outer.genreId)))
                }
                else {
                    postCommand.put("Cat", "Artist")
                    postCommand.put("IDs", JSONArray(arrayOf(outer.artistId)))
                }

                if (playIdx == 1) {
                    postCommand.put("Where", Global.PLAYLAST)
                }
                else if (playIdx == 2) {
                    postCommand.put("Where", Global.PLAYNEXT)
                }
                else {
                    postCommand.put("Where", Global.PLAYNOW)
                }

                HttpRequestPostJson.buildDefault(outer.queueView.context, postCommand,
                        PlayRelatedResponseListener(this))

                result = true
            }
        }

        return result
    }
}
