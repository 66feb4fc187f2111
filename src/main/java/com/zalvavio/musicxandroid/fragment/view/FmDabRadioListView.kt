/*
 * Shows FM or DAB radio stations in a vertical single-column list, loaded from an HTTP JSON API
 * and refreshed by background events. After inflation, initialize picks the mode, which sets cmd0
 * to "Dab" or "FmRadio", swaps the background event listener, builds the adapter and calls reload.
 * reload asks for the station list only when a "url" preference is set. Replies to that request
 * and events pushed under cmd0 both pass through setTable, which refills the arrayList the adapter
 * was given. The event listener is registered while the view is visible and removed when it is
 * hidden or detached, and tapping a row sends a Play request with the row index.
 */
package com.zalvavio.musicxandroid.fragment.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.adapter.FmDabRadioAdapter
import com.zalvavio.musicxandroid.adapter.ListingAdapter
import com.zalvavio.musicxandroid.adapter.ListingAdapterInterface
import com.zalvavio.musicxandroid.adapter.ListingItemDecoration
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.HttpRequestPostJson.HHttpRequestPostJsonListener
import com.zalvavio.musicxandroid.common.Util
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class FmDabRadioListView : RecyclerView {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    )

    private lateinit var mAdapter: ListingAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * FM band limits from the last list reply; they are updated only when min is at least 1, max
     * is not below min and step is positive, so a reply with FreqStep 0 keeps the old values.
     */
    private var nFreqMin = 0
    private var nFreqMax = 0
    private var nFreqStep = 0
    /**
     * The same list object is handed to the adapter and is cleared and refilled in place by
     * initialize and setTable.
     */
    private var arrayList = ArrayList<Dictionary>()
    private var dab = false
    /**
     * Command name of the current mode; it stays uninitialized until initialize runs, which is why
     * the listener paths check isInitialized before using it.
     */
    private lateinit var cmd0: String

    private fun createGridLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
    }

    fun isDab(): Boolean {
        return dab
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        gridLayoutManager = createGridLayoutManager()

        addItemDecoration(
            ListingItemDecoration(
                context,
                gridLayoutManager,
                R.drawable.divider_1dp_lightgray
            )
        )

        layoutManager = gridLayoutManager
    }

    fun initialize(isDab: Boolean, listingAdapterInterface: ListingAdapterInterface?) {
        this.dab = isDab
        arrayList.clear()

        // The old listener is removed before cmd0 changes, because unregistering uses the command
        // name it was registered under.
        if (isAttachedToWindow && this::cmd0.isInitialized) {
            Util.getMainActivity(getContext())!!.unregisterBgEventListener(cmd0, jsonEventHandler)
        }
        cmd0 = if (isDab) "Dab" else "FmRadio"
        // If the view is not shown yet, onVisibilityChanged registers the listener once it becomes
        // visible.
        if (isShown) {
            Util.getMainActivity(getContext())!!.registerBgEventListener(cmd0, jsonEventHandler)
        }

        // A null callback falls back to viewerInterface, which plays the tapped station.
        mAdapter = FmDabRadioAdapter(
            context,
            R.layout.row_layout,
            arrayList,
            listingAdapterInterface ?: viewerInterface,
            isDab,
            false
        )
        adapter = mAdapter
        reload()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Listening only while visible keeps hidden lists from handling background events.
        if (this::cmd0.isInitialized) {
            val current = Util.getMainActivity(getContext())!!
            if (visibility == VISIBLE)
                current.registerBgEventListener(cmd0, jsonEventHandler)
            else
                current.unregisterBgEventListener(cmd0, jsonEventHandler)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (this::cmd0.isInitialized) {
            val current = Util.getMainActivity(getContext())!!
            current.unregisterBgEventListener(cmd0, jsonEventHandler)
        }
    }

    fun reload() {
        val url: String? = Util.loadSharedPreferences(getContext(), "url")
        // Without a saved server url no request is made, so right after initialize the list stays
        // empty.
        if (url == null || url.isBlank()) return
        requestStations()
    }

    /**
     * Desc takes priority; msg is shown only when Desc is blank and msg is neither blank nor "OK"
     * in any letter case, e.g. "ok" stays silent but "Busy" is shown.
     */
    private fun toastMsgDesc(parsingJsonObj: JSONObject) {
        val desc = parsingJsonObj.optString("Desc")
        val msg = parsingJsonObj.optString("msg")
        if (desc.isNotBlank()) {
            Util.toast(context, desc, Toast.LENGTH_LONG)
        } else {
            if (msg.isNotBlank() && msg.uppercase(Locale.ROOT) != "OK") {
                Util.toast(context, msg, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * The server message is toasted on every reply, but onSuccess runs only when the reply has
     * success true; a missing success counts as false. Transport errors show a generic error toast
     * instead.
     */
    private fun newHttpResultHandler(onSuccess: ((JSONObject) -> Unit)? = null): HHttpRequestPostJsonListener {
        return object : HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                toastMsgDesc(parsingJsonObj)
                val success = parsingJsonObj.optBoolean("success")
                if (success) {
                    onSuccess?.invoke(parsingJsonObj)
                }
            }

            override fun httpRequestError() {
                Util.toast(
                    context, context!!.getString(R.string.Request_Error_Msg),
                    Toast.LENGTH_LONG
                )
            }
        }
    }

    private fun requestStations() {
        val context = getContext()
        // Sends Cmd1 "List" under the current mode's command, with App set to true.
        val request = HttpRequestPostJson.buildJsonObjectCmd1(context, cmd0, "List")
        request.put("App", true)
        HttpRequestPostJson.buildDefault(
            context,
            request,
            newHttpResultHandler({ parsingJsonObj ->
                setTable(parsingJsonObj)
            })
        )
    }

    /**
     * Each array element must be a JSON object, or getJSONObject throws; getString turns numbers
     * and booleans into text, so every Dictionary value is a string.
     */
    private fun getArrayDictFromListing(jsonArray: JSONArray): ArrayList<Dictionary> {
        val list: ArrayList<Dictionary> = ArrayList(jsonArray.length())
        for (i in 0 until jsonArray.length()) {
            val curObj = jsonArray.getJSONObject(i)
            val dict = Dictionary()
            val keys =
                curObj!!.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = curObj.getString(key)
                dict.addString(key, value)
            }
            list.add(dict)
        }
        return list
    }

    private fun setTable(parsingJsonObj: JSONObject) {
        // Frequency limits are read only in FM mode.
        if (!dab) {
            val freqMin = parsingJsonObj.optInt("FreqMin", 0)
            val freqMax = parsingJsonObj.optInt("FreqMax", 0)
            val freqStep = parsingJsonObj.optInt("FreqStep", 0)
            if (1 <= freqMin && freqMax >= freqMin && freqStep > 0) {
                nFreqMin = freqMin
                nFreqMax = freqMax
                nFreqStep = freqStep
            }
        }
        val result = parsingJsonObj.opt("Result")
        if (result != null) {
            // Rows are replaced only when Result is an array, so a missing or non-array Result
            // leaves the list unchanged; checked items are cleared because the old positions no
            // longer match the new rows.
            if (result is JSONArray) {
                val res = parsingJsonObj.optJSONArray("Result")
                val arrayDict = getArrayDictFromListing(res)
                arrayList.clear()
                arrayList.addAll(arrayDict!!)
                mAdapter.clearCheckedItems(false)
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Background events go through the same setTable path, except those whose Cmd1 is blank or
     * "Progress".
     */
    private val jsonEventHandler = { jsonEvent: JSONObject ->
        val cmd1 = jsonEvent.optString("Cmd1")
        if (cmd1.isNotBlank() && cmd1 != "Progress") {
            setTable(jsonEvent)
        }
    }

    private val viewerInterface = object : ListingAdapterInterface {
        override fun onStartDragging(pos: Int) {
            super.onStartDragging(pos)
        }

        override fun onStopDragging(pos: Int) {
            super.onStopDragging(pos)
        }

        override fun onClick(pos: Int, it: View) {
            requestPlayRadio(pos)
        }

        override fun onClickMore(pos: Int, it: View) {

        }

        override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        }

        override fun onLongClick(pos: Int) {
        }

    }

    /**
     * Index is the adapter position, so it refers to the station order of the last Result array.
     */
    private fun requestPlayRadio(pos: Int) {
        val context = getContext()
        val request = HttpRequestPostJson.buildJsonObjectCmd1(context, "Play", cmd0)
        request.put("Index", pos)
        HttpRequestPostJson.buildDefault(context, request, newHttpResultHandler())
    }
}
