/*
 * A confirmation dialog that shows the item names to be deleted and, on confirm, builds a MusicDB
 * "Del" command and posts it as JSON to the server URL saved in shared preferences. The init block
 * fills the message from arrDic, and onApplyBtnClicked either hands the click to a listener set
 * from outside or builds the request itself. The listing type decides which integer field is read
 * from each dictionary and which command field and cmd2 value receive it. A ProgressDialog, given
 * onDeleteCb, is shown while the request runs and is closed here only on failure or a request
 * error.
 */
package com.zalvavio.musicxandroid.dialog

import android.content.Context
import android.view.View
import android.widget.Toast
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.data.cmd.common.BaseFilter
import com.zalvavio.musicxandroid.data.cmd.common.TimeFilter
import com.zalvavio.musicxandroid.data.cmd.musicdb.MusicDBCmd
import kotlinx.android.synthetic.main.dialog_delete.*
import org.json.JSONArray
import org.json.JSONObject

class DeleteDialog(context: Context, private val deleteListing: MusicXDefs.Listing, private val arrDic: ArrayList<Dictionary>, private val params: Dictionary,
                   private val itemNameKey: String, private val filters: ArrayList<out BaseFilter>?, private val onDeleteCb: ProgressDialogResultListener?) :
        BaseDialog(context, R.layout.dialog_delete, context.getString(R.string.Delete_Confirm_Title), false, -1, -2) {

    companion object {
        private val titleMap = hashMapOf(R.id.titles to R.string.Song, R.id.Albums to R.string.Album, R.id.AlbumsArtist to R.string.Album_Artist,
                R.id.Artist to R.string.Artist, R.id.Genre to R.string.Genre, R.id.Composer to R.string.Composer, R.id.Mood to R.string.Mood,
                R.id.Import to R.string.Import_Time, R.id.year to R.string.Year)
        private val catNameMap = hashMapOf(R.id.Albums to "Album", R.id.AlbumsArtist to "AlbumArtist", R.id.Artist to "Artist",
                R.id.Genre to "Genre", R.id.Composer to "Composer", R.id.Mood to "Mood")
    }

    /**
     * Uses "Top" as the item name key, so each dictionary must hold its display name under "Top".
     */
    constructor(context: Context, deleteListing: MusicXDefs.Listing, arrDic: ArrayList<Dictionary>, params: Dictionary,  filters: ArrayList<out BaseFilter>?, onDeleteCb: ProgressDialogResultListener?)
            : this(context, deleteListing, arrDic, params, "Top", filters, onDeleteCb)

    /**
     * When this is set, a confirm click runs only this listener and no delete request is sent.
     */
    private var applyBtnClickListener: View.OnClickListener? = null
    private var cancelBtnClickListener: View.OnClickListener? = null

    init {
        if (arrDic.size == 1) {
            contents.text = arrDic[0].getString(itemNameKey)
        } else {
            // arrDic must hold at least one entry, because index 0 is read in both branches. For
            // example, three items show the first item's name followed by the count 2.
            contents.text = context.getString(R.string.Delete_Multiple_Msg_Format, arrDic[0].getString(itemNameKey), arrDic.size - 1)
        }
        applyBtn.text = context.getString(R.string.Confirm)
    }

    /**
     * Reads srcKey from every dictionary with getStringToInt, so the result has the same size and
     * order as arrDic.
     */
    private fun getIntArray(srcKey: String): ArrayList<Int>
    {
        val arrInt = ArrayList<Int>(arrDic.size)
        arrDic.forEach {
            arrInt.add(it.getStringToInt(srcKey))
        }
        return arrInt
    }

    private fun putIntArray(jsonParam: JSONObject, dstKey: String, arrInt: ArrayList<Int>)
    {
        val jsonInt = JSONArray()
        arrInt.forEach {
            jsonInt.put(it)
        }
        jsonParam.put(dstKey, jsonInt)
    }

    fun setApplyBtnClickListener(listener: View.OnClickListener) {
        applyBtnClickListener = listener
    }

    fun setCancelBtnClickListener(listener: View.OnClickListener) {
        cancelBtnClickListener = listener
    }

    override fun onApplyBtnClicked() {
        // The dialog is closed first, so it is gone before either the custom listener or the
        // request path runs.
        dismiss()

        if (applyBtnClickListener != null) {
            applyBtnClickListener?.onClick(applyBtn)
            return
        }

        // Builds a new list so that TimeFilters added for ImportTime do not change the caller's
        // filters list.
        val filtersEx: ArrayList<BaseFilter> = if (filters != null) {
            val temp = ArrayList<BaseFilter>(filters.size + 1)
            temp.addAll(filters)
            temp
        } else {
            ArrayList<BaseFilter>(1)
        }

        val eventId = Global.getEventId(context.applicationContext)
        val cmd = MusicDBCmd("MusicDB", "Del", null, eventId)
        val objectMapper = MusicXDefs.getNewJacksonObjectMapper()

        cmd.filters = filtersEx
        val cmd2: String
        // Year reads each item's "Top" field, AlbumCD reads "CdNumber" and every other listing
        // reads "ID". ImportTime sends no numbers, because its items are given as time ranges
        // instead.
        val arrInt = when (deleteListing) {
            MusicXDefs.Listing.Year -> getIntArray("Top")
            MusicXDefs.Listing.AlbumCD -> getIntArray("CdNumber")
            MusicXDefs.Listing.ImportTime -> ArrayList(0)
            else -> getIntArray("ID")
        }
        // Each listing puts the numbers into its own command field. Any listing not named here
        // becomes a "Cat" command whose cat value is the enum constant's name.
        when (deleteListing) {
            MusicXDefs.Listing.Year -> { cmd2 = "Year"; cmd.years = arrInt }
            MusicXDefs.Listing.AlbumCD -> { cmd2 = "All"; cmd.cdNumbers = arrInt }
            MusicXDefs.Listing.Song -> { cmd2 = "Song"; cmd.iDs = arrInt }
            MusicXDefs.Listing.ImportTime -> { cmd2 = "Import"
                // filtersEx is already attached to cmd, so the time ranges go into the request
                arrDic.forEach {
                    // toLongOrNull gives null for a blank or non-numeric value, so a TimeFilter
                    // can get a null start or end.
                    val start = it.getString("start").toLongOrNull()
                    val end = it.getString("end").toLongOrNull()
                    filtersEx.add(TimeFilter(start, end))
                }
            }
            else -> { cmd2 = "Cat"; cmd.cat = deleteListing.name; cmd.iDs = arrInt }
        }
        cmd.cmd2 = cmd2
        // The command is written with Jackson and then parsed again into a JSONObject, because
        // HttpRequestPostJson takes a JSONObject.
        val json = objectMapper.writeValueAsString(cmd)
        WLog.i(json)

        val progressDialog = ProgressDialog(context, onDeleteCb)
        progressDialog.show()

        // A "url" preference must already be saved, because the !! throws if it is absent.
        val url = Util.loadSharedPreferences(context.applicationContext, "url")!!
        val jsonObject = JSONObject(json)
        HttpRequestPostJson(url, HttpRequestPostJson.ENCODER_TYPE_UTF8, jsonObject, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject)
            {
                // optString returns an empty string for a missing key, so a reply with no
                // "success" field counts as a failure, and so does any value other than the exact
                // text "true".
                if (parsingJsonObj.optString("success") != "true") {
                    Util.toast(context.applicationContext, "Delete failed", Toast.LENGTH_LONG)
                    progressDialog.dismiss()
                }
            }

            override fun httpRequestError()
            {
                Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                progressDialog.dismiss()
            }
        } )
    }

    /**
     * Cancel also closes the dialog first, then notifies the optional listener with the cancel
     * button.
     */
    override fun onCancelBtnClicked() {
        dismiss()
        cancelBtnClickListener?.onClick(cancelBtn)
    }
}
