/*
 * Base class for the app's list fragments. It keeps the current listing, sorting and cover view,
 * saves each change through MusicXDefs preferences, and then calls the subclass hooks setTitle and
 * recalculateSpanCount. onActivityCreated binds the hosting MainActivity and its right navigation
 * view, and many other members read these, so they must run after it. Server commands are built
 * either as raw JSON or as a MusicDBCmd serialized with Jackson and filled by the populateCmd
 * methods according to the listing. They are posted to the URL stored in shared preferences, and
 * the response's "success" field decides the outcome. Helpers also convert between JSON arrays and
 * Dictionary lists and build and place popup menus.
 */
package com.zalvavio.musicxandroid.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.MusicXDefs.CoverView
import com.zalvavio.musicxandroid.common.MusicXDefs.Listing
import com.zalvavio.musicxandroid.common.MusicXDefs.Sorting
import com.zalvavio.musicxandroid.common.NavigationViewItemDecoration
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.data.cmd.common.BaseFilter
import com.zalvavio.musicxandroid.data.cmd.common.CatFilter
import com.zalvavio.musicxandroid.data.cmd.common.CatOrder
import com.zalvavio.musicxandroid.data.cmd.common.Category
import com.zalvavio.musicxandroid.data.cmd.common.FilterUtil
import com.zalvavio.musicxandroid.data.cmd.common.TimeFilter
import com.zalvavio.musicxandroid.data.cmd.musicdb.MusicDBCmd
import com.zalvavio.musicxandroid.dialog.ProgressDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialogResultListener
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Subclasses supply the list-specific parts through the abstract hooks. The base calls
 * loadTopContextMenu on resume and on unhide, and calls setTitle and recalculateSpanCount after a
 * state change.
 */
abstract class BaseFragment : Fragment() {

    /**
     * Read-only public view of selectorMode, which is filled from the fragment arguments in
     * onActivityCreated.
     */
    val isSelectorMode: Boolean get() = selectorMode

    /**
     * Each fragment instance makes its own mapper. It turns MusicDBCmd objects into the JSON text
     * that is posted to the server.
     */
    protected val jacksonObjectMapper: ObjectMapper = MusicXDefs.getNewJacksonObjectMapper()

    /**
     * Assigned once in onActivityCreated. Reading it earlier throws
     * UninitializedPropertyAccessException, and nearly every helper below reads it.
     */
    lateinit var mainActivity: MainActivity
    /**
     * This is the shared right-hand navigation view from mainActivity. setRightMenuAccentAt
     * decorates its menu.
     */
    lateinit var topContextNavView: NavigationView

    lateinit var menuRightDividerItemDecoration: NavigationViewItemDecoration

    /**
     * Becomes true only when the arguments carry selectorMode=true. selectorTarget is assigned
     * only in that case, so reading it outside selector mode throws.
     */
    internal var selectorMode = false
    internal lateinit var selectorTarget: Listing
    protected var selectorTitlePrefix: String = ""

    protected var totalItemCount: Int = 0
    protected var lastVisibleItem: Int = 0
    protected var visibleThreshold = 30

    /**
     * setListing compares against this value before assigning it, so a subclass must set listing
     * directly before the first setListing call.
     */
    internal lateinit var listing: Listing
    /**
     * These defaults hold only until setListing loads the values saved for the listing.
     */
    protected var sorting: Sorting = Sorting.Default
    protected var coverView: CoverView = CoverView.List

    /**
     * Does nothing when the listing is unchanged, unless forceApply is set. Sorting and cover view
     * are reloaded per listing, so each listing remembers its own choices. The hooks run last so
     * that they see all three new values. A null listingSaveKey applies the listing without saving
     * it.
     */
    protected open fun setListing(newListing: Listing, listingSaveKey: String? = null, forceApply: Boolean = false) {
        if (newListing != this.listing || forceApply) {
            listing = newListing
            if (listingSaveKey != null)
                MusicXDefs.saveListingPreference(mainActivity.applicationContext, listingSaveKey, listing)
            sorting = MusicXDefs.loadSortingPreference(mainActivity.applicationContext, listing)
            coverView = MusicXDefs.loadCoverViewPreference(mainActivity.applicationContext, listing)
            setTitle()
            recalculateSpanCount()
        }
    }

    /**
     * Reads the saved page size for listings that have one, passing 1000 as the default. Any other
     * listing, such as ImportTime or AlbumCD, gets -1 without touching preferences.
     */
    protected fun getPartialLoadCount(listing: Listing): Int {
        return when (listing) {
            Listing.Song -> Util.loadSharedPreferencesInt(mainActivity, "loadcount_song", 1000)
            Listing.Album -> Util.loadSharedPreferencesInt(mainActivity, "loadcount_album", 1000)
            Listing.AlbumArtist -> Util.loadSharedPreferencesInt(mainActivity, "loadcount_albumartist", 1000)
            Listing.Artist -> Util.loadSharedPreferencesInt(mainActivity, "loadcount_artist", 1000)
            Listing.Genre -> Util.loadSharedPreferencesInt(mainActivity, "loadcount_genre", 1000)
            Listing.Composer -> Util.loadSharedPreferencesInt(mainActivity, "loadcount_composer", 1000)
            Listing.Mood -> Util.loadSharedPreferencesInt(mainActivity, "loadcount_mood", 1000)
            Listing.Folder -> Util.loadSharedPreferencesInt(mainActivity, "loadcount_folder", 1000)
            Listing.Year -> Util.loadSharedPreferencesInt(mainActivity, "loadcount_year", 1000)
            else -> -1
        }
    }

    /**
     * Uses the same keys as getPartialLoadCount. A count of zero or below is stored as -1, so 0 is
     * saved as -1 and 500 as 500. Listings without a key are ignored.
     */
    protected fun savePartialLoadCount(listing: Listing, loadCount: Int) {
        when (listing) {
            Listing.Song -> {
                if (loadCount <= 0) {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_song", -1)
                } else {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_song", loadCount)
                }
            }
            Listing.Album -> {
                if (loadCount <= 0) {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_album", -1)
                } else {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_album", loadCount)
                }
            }
            Listing.AlbumArtist -> {
                if (loadCount <= 0) {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_albumartist", -1)
                } else {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_albumartist", loadCount)
                }
            }
            Listing.Artist -> {
                if (loadCount <= 0) {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_artist", -1)
                } else {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_artist", loadCount)
                }
            }
            Listing.Genre -> {
                if (loadCount <= 0) {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_genre", -1)
                } else {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_genre", loadCount)
                }
            }
            Listing.Composer -> {
                if (loadCount <= 0) {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_composer", -1)
                } else {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_composer", loadCount)
                }
            }
            Listing.Mood -> {
                if (loadCount <= 0) {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_mood", -1)
                } else {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_mood", loadCount)
                }
            }
            Listing.Folder -> {
                if (loadCount <= 0) {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_folder", -1)
                } else {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_folder", loadCount)
                }
            }
            Listing.Year -> {
                if (loadCount <= 0) {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_year", -1)
                } else {
                    Util.saveSharedPreferences_int(mainActivity, "loadcount_year", loadCount)
                }
            }
            else -> {}
        }
    }

    /**
     * The preference is saved under the current listing, so listing must already be set. Only the
     * span count is recomputed, not the title.
     */
    protected open fun setCoverView(newCoverView: CoverView, forceApply: Boolean = false) {
        if (coverView != newCoverView || forceApply) {
            coverView = newCoverView
            MusicXDefs.saveCoverViewPreference(mainActivity.applicationContext, listing, coverView)
            recalculateSpanCount()
        }
    }

    /**
     * Saved under the current listing. Only the title is refreshed, because sorting does not
     * change the span count.
     */
    protected open fun setSorting(newSorting: Sorting, forceApply: Boolean = false) {
        if (sorting != newSorting || forceApply) {
            sorting = newSorting
            MusicXDefs.saveSortingPreference(mainActivity.applicationContext, listing, sorting)
            setTitle()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Binding happens once per instance. A later call, for a recreated view of the same
        // fragment, keeps the existing references.
        if (!this::mainActivity.isInitialized) {
            mainActivity = activity as MainActivity

            // rightNavigationView yields a pair of the navigation view and its divider decoration,
            // taken apart here by destructuring.
            val (navView, decoration) = mainActivity.rightNavigationView
            topContextNavView = navView
            menuRightDividerItemDecoration = decoration
        }

        val backBtn = requireView().findViewById<View>(R.id.imgViewBackground)
        // The back button is active only when MainActivity reports more than one fragment.
        // Otherwise it is hidden with INVISIBLE, which still keeps its layout space.
        if (mainActivity.fragmentSize > 1) {
            backBtn.setOnClickListener {
                (activity as MainActivity).onBackPressed()
            }
        } else {
            backBtn.visibility = View.INVISIBLE
        }

        // extract selector mode 
        arguments?.let {
            selectorMode = it.getBoolean("selectorMode", false)
            if (selectorMode) {
                // The selectorTarget argument must hold a Listing enum name. A missing key throws
                // NullPointerException at !!, and an unknown name throws IllegalArgumentException
                // from valueOf.
                selectorTarget = Listing.valueOf(it.getString("selectorTarget")!!)
                selectorTitlePrefix = it.getString("selectorTitlePrefix", "")
            }
        }

        val titleView = requireView().findViewById<TextView>(R.id.textviewTitle)
        // A TextView runs a marquee only while it is selected, so this lets a long title scroll if
        // its layout uses marquee ellipsizing.
        titleView.isSelected = true
    }

    abstract fun clearCheckedItems()
    /**
     * onComplete is optional, and null means the caller does not need to know when loading ends.
     */
    abstract fun reload(onComplete: (()->Unit)? = null)
    abstract fun setTitle()

    /**
     * Called from setListing and setCoverView after their values change.
     */
    abstract fun recalculateSpanCount()

    /**
     * Called from onResume and whenever the fragment is shown again, so it must be safe to run
     * repeatedly.
     */
    abstract fun loadTopContextMenu()

    override fun onResume() {
        super.onResume()
        loadTopContextMenu()
    }

    /**
     * A fragment shown again through a hide/show transaction does not get onResume, so the top
     * menu is reloaded here instead.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            loadTopContextMenu()
        }
    }

    abstract fun handleTopContextMenu(menuItem: MenuItem): Boolean

    abstract fun prepareTopContextMenuForShowing()

    /**
     * anchors are menu item ids in the shared right navigation view. The decoration draws its
     * accent at those items.
     */
    fun setRightMenuAccentAt(anchors: IntArray) {
        val menu = topContextNavView.menu
        menuRightDividerItemDecoration.setAccentAtMenuId(anchors, menu)
    }

    /**
     * Ids that are not in the menu are skipped silently.
     */
    fun setMenuVisible(menus: ArrayList<Int>, menu: Menu, visible: Boolean = true) {
        for (menuId in menus) {
            val menuEntry = menu.findItem(menuId)
            if (menuEntry != null) {
                menuEntry.isVisible = visible
            }
        }
    }

    /**
     * Each top-level item ends up visible only if its id is in menus, so an empty list hides every
     * item. Sub-menu items are not visited.
     */
    fun setMenuVisibleExclusive(menus: ArrayList<Int>, menu: Menu) {
        for (i in 0 until menu.size()) {
            val menuEntry = menu.getItem(i)
            menuEntry.isVisible = menus.contains(menuEntry.itemId)
        }
    }

    /**
     * For the eight listings below, sorting cycles Default → AtoZ → ZtoA → Default. Year and every
     * other listing always get Default. The parameter only chooses the cycle. The value read and
     * the preference written belong to the listing field, through setSorting.
     */
    fun cycleSorting(listing: Listing): Sorting {
        val newSorting = when (listing) {
            Listing.Song, 
            Listing.Album,
            Listing.AlbumArtist,
            Listing.Artist,
            Listing.Genre,
            Listing.Composer,
            Listing.Mood,
            Listing.Folder -> {
                when (this.sorting) {
                    Sorting.Default -> Sorting.AtoZ
                    Sorting.AtoZ -> Sorting.ZtoA
                    Sorting.ZtoA -> Sorting.Default
                }
            }
            else -> Sorting.Default
        }

        setSorting(newSorting)
        return newSorting
    }

    /**
     * Every value is coerced with getString, so a JSON number 12 is stored as the string "12". An
     * array element that is not an object throws JSONException.
     */
    fun getArrayDictFromListing(jsonArray: JSONArray): ArrayList<Dictionary> {
        val arrayDict = ArrayList<Dictionary>(jsonArray.length())
        for (i in 0 until jsonArray.length()) {
            val o = jsonArray.getJSONObject(i)
            val oDic = Dictionary()
            for (k in o.keys()) {
                val v = o.getString(k)
                //the string i get is saved. (Store as string)
                oDic.addString(k, v)
            }
            arrayDict.add(oDic)
        }
        return arrayDict
    }

    /**
     * Null keys and null values are skipped. Values go out as whatever objects the Dictionary
     * holds, so a list built by getArrayDictFromListing comes back with string values, not the
     * original numbers.
     */
    fun getJSONArrayFromDictList(dictList: ArrayList<Dictionary>): JSONArray {
        val jsonArray = JSONArray()
        
        for (dict in dictList) {
            val o = JSONObject()
            for (key in dict.keys) {
                if (key == null) continue
                val v = dict.getObject(key) ?: continue
                o.put(key, v)
            }
            jsonArray.put(o)
        }

        return jsonArray
    }

    /**
     * For example, [3, 5] with key "IDs" puts {"IDs":[3,5]} into json, replacing any value already
     * stored under that key.
     */
    fun jsonSetIntArrayAsKey(json: JSONObject, arrInt: IntArray, key: String) {
        val jsonIDs = JSONArray()
        for (id in arrInt) {
            jsonIDs.put(id)
        }
        json.put(key, jsonIDs)
    }

    /**
     * Each row's "ID" string is read as an int, and the array keeps the order of the rows.
     */
    fun jsonSetIDArrayAsKey(json: JSONObject, arrDic: ArrayList<Dictionary>, key: String) {
        val jsonIDs = JSONArray()
        for (dic in arrDic) {
            jsonIDs.put(dic.getStringToInt("ID"))
        }
        json.put(key, jsonIDs)
    }

    /**
     * Writes {"Cat":cat,"Order":order} under "CatOrder", replacing any earlier order.
     */
    fun jsonSetCatOrder(json: JSONObject, cat: String, order: Int) {
        val objAC = JSONObject()
        objAC.put("Cat", cat)
        objAC.put("Order", order)
        json.put("CatOrder", objAC)
    }

    /**
     * For example, [("Genre", 4)] becomes "Filters":[{"Cat":"Genre","ID":4}]. An empty array still
     * writes an empty Filters list.
     */
    fun jsonSetCatFilter(json: JSONObject, filters: Array<Pair<String, Int>>) {
        val jsonFlts = JSONArray()
        for ((cat, fltID) in filters) {
            val jf = JSONObject()
            jf.put("Cat", cat)
            jf.put("ID", fltID)
            jsonFlts.put(jf)
        }
        json.put("Filters", jsonFlts)
    }

    /*
     * IDs or expect key(s) can be exported
     */
    fun dictGetIntList(arrDic: ArrayList<Dictionary>, key: String = "ID"): ArrayList<Int> {
        // One int per row, in row order. The key defaults to "ID", and the callers below also use
        // "Top" and "CdNumber".
        val ret = ArrayList<Int>()
        for (i in 0 until arrDic.size) {
            ret.add(arrDic[i].getStringToInt(key))
        }
        return ret
    }

    /**
     * This is a member extension, so it can be called only inside the scope of BaseFragment or a
     * subclass.
     */
    fun ArrayList<Dictionary>.dictGetStringList(key: String): ArrayList<String> {
        val ret = ArrayList<String>()
        for (i in 0 until size) {
            ret.add(this[i].getString(key))
        }
        return ret
    }

    /**
     * onFail receives the parsed response when success is not "true", and null when the request
     * itself failed.
     */
    interface ResultListener {
        fun onResult(jsonObj: JSONObject)
        fun onFail(jsonObj: JSONObject?)
    }

    /**
     * The stored "url" preference must exist, because !! throws if it is missing. success is read
     * with optString, so both a boolean true and the string "true" count as success.
     */
    fun sendCmd(cmd: String, listener: ResultListener) {
        val url = Util.loadSharedPreferences(mainActivity.applicationContext, "url")!!
        val requestPostJsonListener = object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optString("success") == "true") {
                    listener.onResult(parsingJsonObj)
                } else {
                    listener.onFail(parsingJsonObj)
                }
            }
            override fun httpRequestError() {
                listener.onFail(null)
            }
        }
        // The instance is not kept here, and results arrive only through requestPostJsonListener.
        HttpRequestPostJson(url, HttpRequestPostJson.ENCODER_TYPE_UTF8, cmd, requestPostJsonListener)
    }

    /**
     * The progress dialog is shown before the request starts. On failure it is dismissed and a
     * toast shows the server's msg, or the generic request error text. On success this method only
     * logs the response and leaves the dialog alone.
     */
    fun sendCmdWithProgressDialog(cmd: String, resultListener: ProgressDialogResultListener?) {
        val dialog = ProgressDialog(mainActivity, resultListener)
        dialog.show()
        sendCmd(cmd, object : ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                dialog.dismiss()
                val msg = if (jsonObj != null) {
                    // An empty or missing msg falls back to the generic request error text.
                    jsonObj.optString("msg").ifEmpty { mainActivity.getString(R.string.Request_Error_Msg) }
                } else {
                    mainActivity.getString(R.string.Request_Error_Msg)
                }
                Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
            }
        })
    }


    /**
     * The command is serialized with Jackson and then sent through the same path as sendCmd.
     */
    fun sendMusicDBCmd(cmd: MusicDBCmd, listener: BaseFragment.ResultListener) {
        val cmd_ = jacksonObjectMapper.writeValueAsString(cmd)
        sendCmd(cmd_, listener)
    }

    fun sendMusicDBCmdWithProgressDialog(cmd: MusicDBCmd, resultListener: ProgressDialogResultListener?) {
        val cmd_ = jacksonObjectMapper.writeValueAsString(cmd)
        sendCmdWithProgressDialog(cmd_, resultListener)
    }

    /**
     * Collects the selected rows' "ID" values into a Play/Song command, with where as the fourth
     * constructor argument. The Jackson string is parsed into a JSONObject because this
     * HttpRequestPostJson call takes a JSONObject. Success clears the checked items, and failure
     * shows the server's msg.
     */
    fun requestPlaySongs(arrDic: ArrayList<Dictionary>, where: Int) {
        val ids = dictGetIntList(arrDic)
        val cmd = MusicDBCmd("MusicDB", "Play", "Song", where, null, null, null, null, ids, null, null)
        val cmd_ = jacksonObjectMapper.writeValueAsString(cmd)
        val jsonCmd_ = JSONObject(cmd_)
        WLog.e("requestPlaySongs jsonParam : $jsonCmd_")

        // send command
        val url = Util.loadSharedPreferences(mainActivity.applicationContext, "url")!!
        val requestPostJsonListener = object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optString("success") == "true") {
                    clearCheckedItems()
                } else {
                    val msg = parsingJsonObj.optString("msg")
                    Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                }
            }
            override fun httpRequestError() {
                val sMessage = resources.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, sMessage, Toast.LENGTH_LONG)
            }
        }
        HttpRequestPostJson(url, HttpRequestPostJson.ENCODER_TYPE_UTF8, jsonCmd_, requestPostJsonListener)
    }


    /**
     * Errors reach the caller as plain message strings, not as the raw response.
     */
    interface QuerySongResultListener {
        fun onResult(listDic: ArrayList<Dictionary>)
        fun onFail(msg: String)
    }

    /**
     * Builds a Query/Song request with As=true, the album flag and the SQL text. Without success,
     * onFail gets msg or "unknown error". A missing or non-array Result counts as success with an
     * empty list. Otherwise each row becomes a string-valued Dictionary, and a parsing exception
     * is reported through onFail.
     */
    fun doQuerySongRequest(isAlbumQuery: Boolean, sql: String, listener: QuerySongResultListener) {
        val jsonParam = HttpRequestPostJson.buildJsonObjectCmd1(
            mainActivity.applicationContext, "Query", "Song")
        jsonParam.put("As", true)
        jsonParam.put("Al", isAlbumQuery)
        jsonParam.put("Sql", sql)
        WLog.e("doQuerySongRequest : $jsonParam")

        val listener_ = object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (!parsingJsonObj.optBoolean("success")) {
                    val msg = parsingJsonObj.optString("msg", "unknown error")
                    listener.onFail(msg)
                    return
                }
                // Covers both an absent Result and one of another type, so callers never receive
                // null.
                if (parsingJsonObj.opt("Result") !is JSONArray) {
                    listener.onResult(ArrayList<Dictionary>(0))
                    return
                }
                try {
                    val arrayDict = ArrayList<Dictionary>(parsingJsonObj.getJSONArray("Result").length())
                    arrayDict.addAll(getArrayDictFromListing(parsingJsonObj.getJSONArray("Result")))
                    listener.onResult(arrayDict)
                } catch (e: Exception) {
                    WLog.a(e, "error: ..")
                    listener.onFail("error: ${e.message}")
                }
            }
            override fun httpRequestError() {
                listener.onFail("communication error.")
            }
        }
        HttpRequestPostJson.buildDefault(mainActivity.applicationContext, jsonParam, listener_)
    }

    /**
     * "start" and "end" are parsed as Long. A row where neither parses is skipped, and a one-sided
     * row keeps a null bound. For example, start "100" and end "abc" give TimeFilter(100, null).
     */
    fun getImportTimeFilterFromList(arrDic: ArrayList<Dictionary>):ArrayList<BaseFilter> {
        val filter = ArrayList<BaseFilter>(arrDic.size)
        for (dic in arrDic) {
            val start = dic.getString("start").toLongOrNull()
            val end = dic.getString("end").toLongOrNull()
            if (start == null && end == null) continue
            filter.add(TimeFilter(start, end))
        }
        return filter
    }

    /**
     * Fills cmd so that it describes the songs of one row. When enableOrder is set, songOrder
     * comes from the Song listing's saved sorting. The listing then decides which id fields,
     * filters and cmd2 are set. Listings not handled below are not supported.
     */
    fun populateCmdForSingleItem(
        dic: Dictionary, cmd: MusicDBCmd, listing: Listing,
        filters: ArrayList<out BaseFilter>?, enableOrder: Boolean
    ) {
        if (enableOrder) {
            // order
            val songsOrder = MusicXDefs.loadSortingPreference(mainActivity.applicationContext, Listing.Song).value
            cmd.songOrder = songsOrder
        }

        // The row's ID is read for every listing, though the Year and ImportTime cases use other
        // fields.
        val id = dic.getStringToInt("ID")

        when (listing) {
            Listing.Song -> {
                // cmd2 dependent variables
                cmd.iD = id

                // cmd2
                cmd.cmd2 = "Song"
            }
             Listing.Year -> {
                 // cmd2 dependent variables
                 cmd.years = ArrayList<Int>(1)
                 cmd.years!!.add(dic.getStringToInt("Top"))

                 // cmd2
                 cmd.cmd2 = "Year"
             }
            Listing.ImportTime -> {
                // cmd2 dependent variables
                val dictList = ArrayList<Dictionary>(1)
                dictList.add(dic)
                val timeFilters = getImportTimeFilterFromList(dictList)
                cmd.filters = timeFilters
                cmd.cmd2 = "Import"
            }
            Listing.Album -> {
                // cmd2 independent variables
                if (enableOrder) {
                    val order = MusicXDefs.loadSortingPreference(mainActivity.applicationContext, Listing.Album).value
                    cmd.catOrder = CatOrder(Category.Album.value, order)
                }
                // The album's own CatFilter is appended after the caller's category filters. This
                // needs getCatFilters to return a list that accepts add.
                val albumFilters = FilterUtil.getCatFilters(filters).apply {
                    add(CatFilter(Category.Album, id))
                }
                cmd.filters = albumFilters

                // cmd2
                cmd.cmd2 = "All"
            }
            Listing.AlbumCD -> {
                // cmd2 dependent variables
                if (enableOrder) {
                    val order = MusicXDefs.loadSortingPreference(mainActivity.applicationContext, Listing.Album).value
                    cmd.catOrder = CatOrder(Category.Album.value, order)
                }

                // The CD's album (the row's ID) as a CatFilter after the caller's category filters.
                cmd.filters = FilterUtil.getCatFilters(filters).apply {
                    add(CatFilter(Category.Album, id))
                }

                // cmd2 dependent variables
                cmd.cdNumbers = ArrayList<Int>(1)
                cmd.cdNumbers!!.add(dic.getStringToInt("CdNumber"))

                // cmd2
                cmd.cmd2 = "All"
            }
            Listing.AlbumArtist,
            Listing.Artist,
            Listing.Genre,
            Listing.Composer,
            Listing.Mood,
            Listing.Folder -> {
                // cmd1 dependent variables
                cmd.cat = listing.name

                // cmd2 dependent variables
                cmd.iDs = ArrayList<Int>(1)
                cmd.iDs!!.add(id)
                cmd.filters = FilterUtil.getCatFilters(filters)

                // cmd2
                cmd.cmd2 = "Cat"
            }
            else -> {
                TODO("unknown listing $listing !!")
            }
        }
    }

    /**
     * fail return false
     */
    fun populateCmdForSelectedItems(
        arrDic: ArrayList<Dictionary>,
        cmd: MusicDBCmd,
        listing: Listing,
        filters: ArrayList<out BaseFilter>?,
        enableOrder: Boolean
    ): Boolean {
        // The key column depends on the listing. For example, two Year rows with Top 1999 and 2001
        // give [1999, 2001], AlbumCD rows give CdNumber values, and the rest give ID.
        val ids = when (listing) {
            Listing.Year -> dictGetIntList(arrDic, "Top")
            Listing.AlbumCD -> dictGetIntList(arrDic, "CdNumber")
            else -> dictGetIntList(arrDic, "ID")
        }

        // An empty selection returns false before cmd is touched.
        if (arrDic.size == 0) {
            return false
        }

        if (enableOrder) {
            // order
            val songsOrder = MusicXDefs.loadSortingPreference(mainActivity.applicationContext, Listing.Song).value
            cmd.songOrder = songsOrder
        }

        when (listing) {
            Listing.Song -> {
                cmd.iDs = ids

                // cmd2
                cmd.cmd2 = "Song"
            }
            // Unlike the single-row case, no album CatFilter is appended here. Only the caller's
            // filters and the CD numbers go in, and the album order is used only when enableOrder
            // is set.
            Listing.AlbumCD -> {
                val albumOrder = MusicXDefs.loadSortingPreference(mainActivity.applicationContext, Listing.Album).value

                // filter & order
                cmd.filters = FilterUtil.getCatFilters(filters)
                if (enableOrder) {
                    cmd.catOrder = CatOrder(Category.Album.value, albumOrder)
                }

                // cmd2 dependent variables
                cmd.cdNumbers = ids

                // cmd2
                cmd.cmd2 = "All"
            }
            Listing.Year -> {
                // cmd2 dependent variables
                cmd.years = ids

                // cmd2
                cmd.cmd2 = "Year"
            }
            Listing.ImportTime -> {
                // cmd2 dependent variables
                val timeFilters = getImportTimeFilterFromList(arrDic)
                cmd.filters = timeFilters
                // Returns false when no row has a parseable bound. By then filters has already
                // been set to an empty list.
                if (cmd.filters!!.size == 0) return false

                // cmd2
                cmd.cmd2 = "Import"
            }
            // Here Album is handled as a category, with cat "Album", instead of the "All" command
            // used for one album row.
            Listing.Album,
            Listing.AlbumArtist,
            Listing.Artist,
            Listing.Genre,
            Listing.Composer,
            Listing.Mood,
            Listing.Folder -> {
                // cmd1 dependent variables
                cmd.cat = listing.name

                // cmd2 dependent variables
                cmd.iDs = ids
                cmd.filters = FilterUtil.getCatFilters(filters)

                // cmd2
                cmd.cmd2 = "Cat"
            }
            else -> {
                TODO("Unknown listing $listing !!")
            }
        }
        // true means cmd was filled for the selection.
        return true
    }

    /**
     * With a previousListing, the command describes the previous row instead. The last entry of
     * filters is dropped first, so [A, B] becomes [A] before populateCmdForSingleItem, which may
     * append its own CatFilter. In that case previousItemDictionary must be non-null, and filters,
     * if given, must be non-empty, or removeAt(-1) throws.
     */
    fun populateCmdForAll(
        cmd: MusicDBCmd,
        listing: Listing,
        previousListing: Listing?,
        previousItemDictionary: Dictionary?,
        filters: ArrayList<out BaseFilter>?,
        enableOrder: Boolean
    ) {
        if (previousListing != null) {

            val overrideFilters: ArrayList<BaseFilter>? = filters?.let {
                ArrayList<BaseFilter>(it.size).apply {
                    addAll(it)
                    removeAt(size - 1)
                }
            }

            populateCmdForSingleItem(
                previousItemDictionary!!,
                cmd,
                previousListing,
                overrideFilters,
                enableOrder
            )

            // The listing parameter and the song order below are not used on this path.
            return
        }

        if (enableOrder) {
            // order
            val songsOrder = MusicXDefs.loadSortingPreference(mainActivity.applicationContext, Listing.Song).value
            cmd.songOrder = songsOrder
        }

        when (listing) {
            Listing.Song -> {
                // cmd2
                cmd.cmd2 = "All"
            }
            Listing.Album,
            Listing.AlbumArtist,
            Listing.Artist,
            Listing.Genre,
            Listing.Composer,
            Listing.Mood,
            Listing.Folder -> {
                // The category order uses this listing's own saved sorting and its enum name, for
                // example CatOrder("Artist", order).
                cmd.filters = FilterUtil.getCatFilters(filters)
                val order = MusicXDefs.loadSortingPreference(mainActivity.applicationContext, listing).value
                if (enableOrder) {
                    cmd.catOrder = CatOrder(listing.name, order)
                }

                // cmd2
                cmd.cmd2 = "All"
            }
            Listing.Year -> {
                // order and year in songs
                cmd.filters = FilterUtil.getCatFilters(filters)
                // Year listings order through etcOrder on the song's year instead of a CatOrder.
                cmd.etcOrder = "Song.Year"

                // cmd2
                cmd.cmd2 = "All"
            }
            // The caller's filters are ignored here. FilterUtil supplies the current import-time
            // filters.
            Listing.ImportTime -> {
                // filter
                cmd.filters = FilterUtil.getCurrentAllImportTimeFilters()

                // cmd2
                cmd.cmd2 = "Import"
            }
            else -> {
                TODO("unknown listing $listing !!")
            }
        }
    }
    
    /**
     * Only top-level items are counted, and hidden items are not.
     */
    protected fun countVisibleMenuItem(menu: Menu): Int {
        var count = 0
        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)
            if (menuItem.isVisible) count++
        }
        return count
    }

    /**
     * Builds a popup holding a NavigationView. The steps run in order: clear the menu, style it,
     * attach the divider decoration, inflate menuResourceId, then let menuSetup adjust the items
     * and accents. Returns null when menuSetup leaves no visible item, so callers must check
     * before showing.
     */
    internal fun buildItemContextPopupNavView(
        menuResourceId: Int,
        menuSetup: (menu: Menu, menuItemDecoration: NavigationViewItemDecoration)->Unit,
        itemSelectedListener: (MenuItem) -> Boolean
    ): PopupWindow? {

        val popupView = LayoutInflater.from(requireContext()).inflate(R.layout.popup_navigation, null)

        // The popup is focusable and touchable outside, so it can take key input and react to taps
        // outside its content.
        val btnPopup = PopupWindow(popupView)
        btnPopup.setBackgroundDrawable(null)
        btnPopup.isOutsideTouchable = true
        btnPopup.isFocusable = true

        val popupNavView = popupView.findViewById<NavigationView>(R.id.popupNavigationView)

        val itemDecoration = NavigationViewItemDecoration(
            requireContext(),
            LinearLayoutManager(requireContext()).orientation,
            requireContext().resources.getColor(R.color.bgcolor_gray, null),
            false,
            requireContext().resources.getColor(R.color.more_red, null)
        )

        // clear nav view's menu
        popupNavView.menu.clear()

        // set color
        popupNavView.setItemTextColor(requireContext().getColorStateList(R.color.nav_view_item_textcolor))
        // A null tint keeps each menu icon's own colours instead of tinting them.
        popupNavView.itemIconTintList = null

        // setupDividerItemDecoration
        val navView_v = popupNavView.getChildAt(0) as RecyclerView
        navView_v.addItemDecoration(itemDecoration)

        // inflate menu
        popupNavView.inflateMenu(menuResourceId)

        // setup the menu until caller done
        menuSetup(popupNavView.menu, itemDecoration)

        // set listener
        popupNavView.setNavigationItemSelectedListener {
            // The popup closes only when the caller's listener returns true. The item is reported
            // as handled either way.
            if (itemSelectedListener(it)) {
                btnPopup.dismiss()
            }
            true
        }

        btnPopup.width = WindowManager.LayoutParams.WRAP_CONTENT
        btnPopup.height = WindowManager.LayoutParams.WRAP_CONTENT

        // The check runs after menuSetup, because that is where items get hidden.
        if (countVisibleMenuItem(popupNavView.menu) == 0) {
            return null
        }

        return btnPopup
    }

    /**
     * The popup is shown at a rough spot first and then moved once its content has a measured
     * height. For example, at 3 px per dp on a 1080×2000 display: itemTop 1700 and a content
     * height of 600 give y = 1640 and bottom 2240. That exceeds maxBottom 1880, so y becomes 1280
     * and the update is (216, 1280, 720, 600).
     */
    internal fun showItemContextPopupWindow(listView: RecyclerView, pos: Int, popup: PopupWindow) {
        // Returns without showing anything when the row has no bound view holder, for example when
        // it is scrolled off screen.
        val itemView = listView.findViewHolderForAdapterPosition(pos)?.itemView ?: return
        val itemLoc = IntArray(2).apply { itemView.getLocationOnScreen(this) }
        val itemTop = itemLoc[1]  // this is top of item (on screen)

        val displayWidth = Util.getDisplayWidth(mainActivity)
        val displayHeight = Util.getDisplayHeight(mainActivity)
        val maxHeight = displayHeight - Util.dpToPx(mainActivity, 80f)
        val maxBottom = displayHeight - Util.dpToPx(mainActivity, 40f)

        val width = Util.dpToPx(mainActivity, 240f)

        popup.contentView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            // do the adjustment of the window here (after the content view has pre-drawn)
            override fun onPreDraw(): Boolean {
                // The listener removes itself first so the adjustment runs only once. Returning
                // false cancels this draw pass so the popup is redrawn at its new bounds.
                popup.contentView.viewTreeObserver.removeOnPreDrawListener(this)
                // Height is capped at the display height minus 80dp, and any extra content has to
                // scroll inside the popup.
                val height = Math.min(maxHeight, popup.contentView.height)

                var y: Int = itemTop - Util.dpToPx(mainActivity, 20f)

                // adjust bottom if > max_Bottom
                val bottom = y + height

                if (bottom > maxBottom) {
                    val diff = bottom - maxBottom
                    y -= diff
                }

                val x = displayWidth - Util.dpToPx(mainActivity, 48f)
                popup.update(x - width, y, width, height, true)
                return false
            }
        })

        val x = displayWidth - width
        // The first placement uses a different x, 64dp further left, and no size. The pre-draw
        // update above replaces both.
        popup.showAtLocation(itemView, Gravity.NO_GRAVITY, x - Util.dpToPx(mainActivity, 64f), itemTop - Util.dpToPx(mainActivity, 20f))
    }

    /**
     * The popup first appears at (0, 50dp) and is then moved when its content pre-draws. It is
     * centred with a fixed 180dp width and starts 10dp above the anchor's bottom edge. On a 1080
     * px screen at 3 px per dp, x = (1080 − 540) / 2 = 270.
     */
    internal fun showTopListingPopupWindow(anchor: View, popup: PopupWindow) {

        val anchorLoc = IntArray(2).apply { anchor.getLocationOnScreen(this) }
        val screenWidth = Util.getDisplayWidth(mainActivity)
        val initialWidth = Util.dpToPx(mainActivity, 180f)

        popup.contentView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            // do the adjustment of the window here (after the content view has pre-drawn)
            override fun onPreDraw(): Boolean {
                popup.contentView.viewTreeObserver.removeOnPreDrawListener(this)

                val height = popup.contentView.height
                val y = anchorLoc[1] + anchor.height - Util.dpToPx(mainActivity, 10f)
                val x = (screenWidth - initialWidth)/2

                popup.update(x, y, initialWidth, height, true)
                return false
            }
        })

        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, Util.dpToPx(mainActivity, 50f))
    }

    /**
     * A non-blank Desc wins over msg. A non-blank msg is shown unless it equals "OK" in any letter
     * case. Locale.ROOT keeps that comparison independent of the device language.
     */
    internal fun toastMsgDesc(parsingJsonObj: JSONObject) {
        val desc = parsingJsonObj.optString("Desc")
        val msg = parsingJsonObj.optString("msg")
        if (desc.isNotBlank()) {
            Util.toast(mainActivity, desc, Toast.LENGTH_LONG)
        } else if (msg.isNotBlank()) {
            if (msg.uppercase(Locale.ROOT) != "OK") {
                Util.toast(mainActivity, msg, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * The server's Desc or msg is shown on every completed request, success or not. onSuccess runs
     * only when success is true, so failures are reported only by that toast. A transport error
     * shows the generic request error text.
     */
    internal fun newHttpResultHandler(onSuccess: ((JSONObject)->Unit)? = null): HttpRequestPostJson.HHttpRequestPostJsonListener {
        return object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                toastMsgDesc(parsingJsonObj)

                if (parsingJsonObj.optBoolean("success")) {
                    onSuccess?.invoke(parsingJsonObj)
                }
            }

            override fun httpRequestError() {
                val msgReq = mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity, msgReq, Toast.LENGTH_LONG)
            }
        }
    }

}
