/*
 * Asks for a new name for a library object and posts a MusicDB rename request to the server. The
 * constructor rejects listing kinds that have no title and fills the edit box from the object's
 * dictionary. On apply, the request is built from the listing kind, and for anything but a song a
 * ProgressDialog is opened at once. That dialog then delivers the completion callback when the
 * server's task ends, while song renames call the callback straight from the reply.
 */
package com.zalvavio.musicxandroid.dialog

import android.content.Context
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util

import org.json.JSONObject

class RenameDialog (
    context: Context,
    private val renameListing: MusicXDefs.Listing,
    private val dic: Dictionary,
    private val onRenamedCb: ProgressDialogResultListener
): BaseDialog(context, R.layout.row_info_kv_editable, context.getString(R.string.Rename), false, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false) {
    companion object {
        private val titleMap = hashMapOf<MusicXDefs.Listing, Int>(
            MusicXDefs.Listing.Song to R.string.Song,
            MusicXDefs.Listing.Album to R.string.Album,
            MusicXDefs.Listing.AlbumArtist to R.string.Album_Artist,
            MusicXDefs.Listing.Artist to R.string.Artist,
            MusicXDefs.Listing.Genre to R.string.Genre,
            MusicXDefs.Listing.Composer to R.string.Composer,
            MusicXDefs.Listing.Mood to R.string.Mood
        )
    }
    init {
        // Only the seven listing kinds in titleMap can be renamed, and any other kind throws
        // before the dialog is shown.
        if (!titleMap.containsKey(renameListing)) {
            throw Exception("Unknown renameListing ${renameListing}")
        }

        this.findViewById<TextView>(R.id.text_title).text = context.getText(titleMap[renameListing]!!)

        // The box is pre-filled from Name, then from Path, then from Top, whichever key is found
        // first.
        if (dic.has("Name")) {
            this.findViewById<EditText>(R.id.text_editable).setText(dic.getString("Name"))
        } else if (dic.has("Path")) {
            this.findViewById<EditText>(R.id.text_editable).setText(dic.getString("Path"))
        } else {
            this.findViewById<EditText>(R.id.text_editable).setText(dic.getString("Top"))
        }
    }

    override fun onApplyBtnClicked() {
        // Rename
        val jsonRequest = JSONObject()
        val objID = dic.getStringToInt("ID")
        // A negative ID throws before anything is sent.
        if (objID < 0){
            throw Exception("Invalid ID ${objID}")
        }

        var cat2 = "Cat"
        if (renameListing == MusicXDefs.Listing.Song){
            cat2 = "Song"
        }
        else  if (Global.devScanDB != true && renameListing == MusicXDefs.Listing.Album) {
            if (dic.getObject("AlbumId") != null) {
                val albumId = dic.getStringToInt("AlbumId")
                // Send the album ID only when it differs from the object ID
                if (objID != albumId) {
                    jsonRequest.put("AlbumID", dic.getStringToInt("AlbumId"))
                }
            }
            cat2 = "Album"
        }
        else{
            jsonRequest.put("Cat", renameListing.name)
        }

        jsonRequest.put("EventID", Global.getEventId(context.applicationContext))
        jsonRequest.put("ID", objID)
        val newName = this.findViewById<EditText>(R.id.text_editable).text.toString()
        // Whitespace at both ends of the typed name is removed before sending.
        jsonRequest.put("Name", newName.trim())
        jsonRequest.put("Cmd0", "MusicDB")
        jsonRequest.put("Cmd1", "Rename")
        jsonRequest.put("Cmd2", cat2)

        // Show progress dialog right away if not songs
        val progressDialog: ProgressDialog? = if (renameListing != MusicXDefs.Listing.Song) {
            // Passing no task id makes the progress dialog take its id from the first progress
            // update, and onRenamedCb is fired when that task ends.
            ProgressDialog(context, onRenamedCb).also { it.show() }
        } else {
            null
        }

        HttpRequestPostJson(Util.loadSharedPreferences(context.applicationContext, "url")!!, HttpRequestPostJson.ENCODER_TYPE_UTF8, jsonRequest, object :
            HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                var resp = parsingJsonObj.optString("success")
                if (resp == "true") {
                    // For non-song renames, success leaves the progress dialog open and lets it
                    // report completion.
                    if (progressDialog == null) {
                        onRenamedCb.onComplete()
                    }
                }
                else {
                    progressDialog?.dismiss()
                    Util.toast(context.applicationContext, "Rename failed", Toast.LENGTH_LONG)
                }
                dismiss()
            }

            // A transport error closes the progress dialog but leaves this dialog open.
            override fun httpRequestError() {
                progressDialog?.dismiss()
                Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }
}
