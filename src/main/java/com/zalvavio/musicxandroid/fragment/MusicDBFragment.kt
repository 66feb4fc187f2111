/*
 * Shows the music library held on the server as one scrolling list, grouped by the current listing
 * (songs, one of the categories, years or import-time buckets), and acts on its rows: play, add to
 * a playlist, delete, export, replay gain and cover art. init() reads the arguments and the
 * preferences, builds the RecyclerView, layout manager and adapter, and then calls reload(), which
 * clears arrayList and asks requestListing() for the first page. Further pages are fetched from
 * the scroll listener until endOfListing is set. arrayList is the adapter's backing list and the
 * single source of rows for every command. Typing in the search box is debounced through
 * SearchHandler, which calls reload() again. The same class also serves as a category or song
 * selector and as a picker that adds songs to one playlist; the bundle flags set in the companion
 * factories choose the mode.
 */
package com.zalvavio.musicxandroid.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.adapter.ListingAdapter
import com.zalvavio.musicxandroid.adapter.ListingAdapterInterface
import com.zalvavio.musicxandroid.adapter.ListingItemDecoration
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.data.cmd.common.BaseFilter
import com.zalvavio.musicxandroid.data.cmd.common.CatFilter
import com.zalvavio.musicxandroid.data.cmd.common.Category
import com.zalvavio.musicxandroid.data.cmd.common.FilterUtil
import com.zalvavio.musicxandroid.data.cmd.common.SongIDFilter
import com.zalvavio.musicxandroid.data.cmd.common.TimeFilter
import com.zalvavio.musicxandroid.data.cmd.common.YearFilter
import com.zalvavio.musicxandroid.data.cmd.musicdb.MusicDBCmd
import com.zalvavio.musicxandroid.dialog.DeleteDialog
import com.zalvavio.musicxandroid.dialog.LoadPartiallyDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialogResultListener
import com.zalvavio.musicxandroid.fragment.sql.SqlQueryBuilder
import com.zalvavio.musicxandroid.fragment.view.OverlayInfoView
import com.zalvavio.musicxandroid.fragment.view.OverlaySearchCoverArt
import com.zalvavio.musicxandroid.fragment.view.RecyclerViewIndexBar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Must be built through newInstance or one of the selector factories, because those set
 * mainActivity, topContextNavView and the arguments before the fragment is attached. Work starts
 * in onActivityCreated, so the view already exists when init() runs.
 */
class MusicDBFragment : BaseFragment() {
    private lateinit var searchHandler: Handler
    /**
     * Created in installAdapterToRecyclerView over arrayList. Any change to arrayList must be
     * followed by a notify call on this adapter.
     */
    internal lateinit var mAdapter: ListingAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Read from the "playlistAddSongMode" argument. When true, the menu offers playListAddSong and
     * the title gets the Add_Song prefix.
     */
    internal var playlistAddSongMode = false
    /**
     * Target playlist for the add commands in playlist-add mode. It comes from the "PlsID"
     * argument and stays 0 when that argument is absent.
     */
    private var plsId = 0
    /**
     * Null means no filter. It is set by the search box's TextWatcher, where a blank text becomes
     * null, is passed to every query builder, and is cleared when the listing is switched from the
     * menu.
     */
    private var searchKeyword: String? = null
    /**
     * Set once the server returns an empty page, once a request fails, or after the first page
     * when partial loading is off. From then on the scroll listener stops requesting pages, until
     * reload() clears the flag.
     */
    private var endOfListing = false
    /**
     * Backing list shared with ListingAdapter. Checked positions from the adapter are indices into
     * this list, so rows must not be reordered while items are checked.
     */
    internal val arrayList: ArrayList<Dictionary> = ArrayList()
    /**
     * When false, tapping the title does not open the listing selector, and init() fixes the
     * listing to selectorTarget.
     */
    private var enableListingSelector = true
    private var loadPartially = 1000 // replaced by the stored count of the current listing in init()

    /**
     * Invoked with the chosen row when the fragment acts as a selector. It is set only by the
     * companion factories.
     */
    internal var selectCallback: ((Dictionary) -> Unit)? = null

    /**
     * withDefault makes getValue return R.string.Music_Library for any listing not named here, so
     * setTitle never throws on an unmapped listing.
     */
    private val musicDBMainTitleMap: Map<MusicXDefs.Listing, Int> = mapOf(
        MusicXDefs.Listing.Album to R.string.Albums,
        MusicXDefs.Listing.AlbumArtist to R.string.Album_Artist,
        MusicXDefs.Listing.Artist to R.string.Artist,
        MusicXDefs.Listing.Composer to R.string.Composer,
        MusicXDefs.Listing.Genre to R.string.Genre,
        MusicXDefs.Listing.Mood to R.string.Mood,
        MusicXDefs.Listing.Folder to R.string.Folder,
        MusicXDefs.Listing.Year to R.string.Year,
        MusicXDefs.Listing.ImportTime to R.string.Import_Time,
        MusicXDefs.Listing.Song to R.string.Title
    ).withDefault { R.string.Music_Library}

    /**
     * Order matters. The arguments are read first, the listing is chosen before sorting, cover
     * view and page size are loaded because those preferences are keyed by listing, and the layout
     * manager and adapter are created before recalculateSpanCount touches them. reload() comes
     * last.
     */
    private fun init() {

        val bundle: Bundle? = arguments
        if (null != bundle) {
            playlistAddSongMode = bundle.getBoolean("playlistAddSongMode", false)
            plsId = bundle.getInt("PlsID", 0)
            enableListingSelector = bundle.getBoolean("enableListingSelector", true)
        }

        val ctx = this.mainActivity.applicationContext

        // A selector with a fixed listing ignores the stored preference. For example, a category
        // selector built by newCategorySelector always lists that category.
        listing =
            if(selectorMode && !enableListingSelector) {
                // As listing selector is not enabled, listing should follow selectorTarget
                selectorTarget
            }
            else {
                // load from preferences
                MusicXDefs.loadListingPreference(ctx, "musicdb_listing")
            }

        sorting = MusicXDefs.loadSortingPreference(ctx, listing)
        coverView = MusicXDefs.loadCoverViewPreference(ctx, listing)

        // A value of 0 or less means "load everything at once". Any positive value is the page
        // size used for each request.
        loadPartially = getPartialLoadCount(listing)

        searchHandler = SearchHandler(this)

        // view!! throws if init() runs without a view. onActivityCreated runs after onCreateView,
        // so the layout is already inflated at this point.
        view!!.findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener(btnClick)
        if(enableListingSelector)
            view!!.findViewById<TextView>(R.id.textviewTitle).setOnClickListener(btnClick)

        // The index bar scrolls this RecyclerView. Whether it is shown is decided later, in
        // updateIndices().
        view!!.findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar)
            .setRecyclerView(view!!.findViewById<RecyclerView>(R.id.mRecyclerView))

        this.setupRecyclerViewAdapter()
        this.setTitle()
        recalculateSpanCount()

        reload()
    }

    /**
     * Builds the header from parts, added in this order: an optional selector or Add_Song prefix,
     * the listing name, a sort marker for AtoZ or ZtoA, " - keyword" while searching, and " :
     * count" once rows exist. For example, an AtoZ album list filtered by "blue" with 12 rows
     * gives the album title, the AtoZ marker, " - blue" and " : 12".
     */
    override fun setTitle() {
        var title: String = mainActivity.resources.getString(musicDBMainTitleMap.getValue(listing))

        // Selector mode wins over playlist-add mode, so only one prefix is ever shown.
        if (selectorMode) {
            title = "$selectorTitlePrefix : $title"
        } else if (playlistAddSongMode) {
            title = "${mainActivity.resources.getString(R.string.Add_Song)} : $title"
        }

        when (sorting) {
            MusicXDefs.Sorting.AtoZ -> title += mainActivity.resources.getString(R.string.SortAtoZ)
            MusicXDefs.Sorting.ZtoA -> title += mainActivity.resources.getString(R.string.SortZtoA)
            else -> {}
        }

        if (null != searchKeyword)
            title += " - $searchKeyword"
        // The count is left out while the list is empty, so the header shows no " : 0" during a
        // reload.
        if (arrayList.size > 0)
            title += " : " + arrayList.size

        val t: TextView = view!!.findViewById(R.id.textviewTitle)
        t.text = title
    }

    /**
     * The column count follows the cover-view mode. The layout manager and the adapter must agree
     * on it, or the rows are laid out with the wrong cell sizes.
     */
    override fun recalculateSpanCount() {
        val spanCount = MusicXDefs.calculateSpanCount(this.mainActivity.applicationContext, coverView)
        gridLayoutManager.spanCount = spanCount
        mAdapter.spanCount = spanCount
    }

    /**
     * Starts the listing again from its first page. The rows, the checks and endOfListing are
     * reset before the request, so the new pages are appended to an empty list.
     */
    override fun reload(onComplete: (() -> Unit)?) {
        val ctx = requireContext()
        val url = Util.loadSharedPreferences(ctx, "url")

        // Without a stored server URL there is nothing to query, and the current list is left
        // untouched.
        if (null == url || "" == url || url.isBlank())
            // no server url stored yet, just skip
            return

        endOfListing = false
        arrayList.clear()
        // The false argument is passed through to the adapter while clearing checks.
        // notifyDataSetChanged follows, so the emptied list is drawn at once.
        mAdapter.clearCheckedItems(false)
        mAdapter.notifyDataSetChanged()
        // Import-time rows are bucketed through FilterUtil, which is prepared here before the
        // buckets are requested.
        if (listing == MusicXDefs.Listing.ImportTime)
            FilterUtil.initImportTimes()

        this.requestListing()
    }

    /**
     * Replaces the adapter with a new one over the same arrayList. setImageTag needs the listing,
     * so the listing must be assigned before this runs.
     */
    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        // listing should be already loaded at this point
        mAdapter.setImageTag(listing)
        mAdapter.setRecyclerView(view!!.findViewById(R.id.mRecyclerView))
    }

    private fun setupRecyclerViewAdapter() {
        // Endless scrolling. Each scroll event checks whether the last visible row is close to the
        // end of the loaded rows, and if so fetches the next page.
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                super.onScrolled(recyclerView, dx, dy)

                // The listing is complete, so no further request is made however far the user
                // scrolls.
                if (endOfListing)
                // everything is loaded already
                    return

                if (listing == MusicXDefs.Listing.ImportTime) {
                    // import time listing is loaded at once
                    return
                }

                totalItemCount = mAdapter.itemCount
                lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
                // A page is fetched when no HTTP request is running and the last visible row is
                // within visibleThreshold of the end. For example, with 1000 rows loaded and a
                // threshold of 5, reaching position 995 triggers the request. The in-progress
                // check keeps a fast scroll from asking for the same page twice.
                if (!HttpRequestPostJson.isAnyInProgress() && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    requestListing()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            }
        })

        // The layout manager starts with one column; recalculateSpanCount sets the real count
        // after this method returns.
        gridLayoutManager = this.getGridLayoutManager()
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = gridLayoutManager
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(
            ListingItemDecoration(
                this.mainActivity,
                gridLayoutManager,
                R.drawable.divider_1dp_lightgray
            )
        )
        this.installAdapterToRecyclerView()
    }

    /**
     * Builds one Dictionary per checked row, holding only "ID" and taking its value from fromKey.
     * For example, fromKey "Top" sends a row's Top text under "ID".
     */
    fun getCheckedPlayArray(fromKey: String = "ID"): ArrayList<Dictionary> {
        val arr: ArrayList<Dictionary> = ArrayList()

        val checkedArray = mAdapter.getCheckedItems_2()
        for (i in checkedArray) {
            val data = arrayList[i]
            val d = Dictionary()
            d.addString("ID", data.getString(fromKey)) // usually should be ID
            arr.add(d)
        }

        return arr
    }

    /**
     * Copies Top, Bot, ID and any extra keys that are present in the row into string arguments for
     * the next fragment. It also carries over the selector, playlist-add and listing-selector
     * flags, so a drill-down opens in the same mode as this fragment.
     */
    internal fun buildBundleFromDictionary(d: Dictionary, vararg extraKeys: String): Bundle {
        val b = Bundle()
        val keys: Array<String> = arrayOf("Top", "Bot", "ID")

        for (k in keys) {
            val v = d.getObject(k)
            if (null != v)
                b.putString(k, d.getString(k))
        }

        for (k in extraKeys) {
            val v = d.getObject(k)
            if (null != v)
                b.putString(k, d.getString(k))
        }

        if (selectorMode) {
            b.putBoolean("selectorMode", true)
            b.putString("selectorTarget", selectorTarget.name)
            b.putString("selectorTitlePrefix", selectorTitlePrefix)
        }

        if (this.playlistAddSongMode) {
            b.putInt("PlsID", plsId)
            b.putBoolean("playlistAddSongMode", true)
        }

        b.putBoolean("enableListingSelector", enableListingSelector)

        return b
    }

    /**
     * Turns a tapped row into the filter that narrows the next listing. Category rows give a
     * CatFilter on their ID, Year rows a YearFilter on the integer value of Top, and ImportTime
     * rows a TimeFilter on start and end. Song and any other listing return null.
     */
    internal fun getFilterForNextFragment(d: Dictionary, l: MusicXDefs.Listing): ArrayList<BaseFilter>? {

        when (l) {
            MusicXDefs.Listing.Album,
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> {
                // Category.valueOf needs an enum constant with the same name as the listing, so
                // each listing in this branch must also exist in Category.
                val filterCat = CatFilter(Category.valueOf(l.name), d.getStringToInt("ID"))
                val arr = ArrayList<BaseFilter>(1)
                arr.add(filterCat)
                return arr
            }
            MusicXDefs.Listing.Year -> {
                val filterYear = YearFilter(d.getStringToInt("Top"))
                val arr = ArrayList<BaseFilter>(1)
                arr.add(filterYear)
                return arr
            }
            MusicXDefs.Listing.ImportTime -> {
                // next listing should be song
                val start: Long? = d.getString("start").toLongOrNull()
                val end: Long? = d.getString("end").toLongOrNull()

                val f1 = TimeFilter(start, end)
                val arr = ArrayList<BaseFilter>(1)
                arr.add(f1)
                return arr
            }
            else -> {
                return null
            }
        }
    }

    /**
     * Hides the search box and shows the title again. The keyword itself is not cleared here.
     */
    internal fun closeSearch() {
        val s = view!!.findViewById<EditText>(R.id.searchTitle)
        s.visibility = View.GONE

        val t = view!!.findViewById<TextView>(R.id.textviewTitle)
        t.visibility = View.VISIBLE
    }

    /**
     * The adapter is given arrayList itself, not a copy, so the adapter and the fragment always
     * see the same rows.
     */
    private fun getNewAdapter() =
        ListingAdapter(requireActivity().applicationContext, R.layout.row_layout, arrayList,
            MusicDBFragmentNewAdapter(this))

    private fun getGridLayoutManager(): GridLayoutManager {
        return GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false)
    }

    override fun clearCheckedItems() {
        mAdapter.clearCheckedItems()
    }

    /**
     * The index bar is shown only for a sorted listing with more than 100 rows. Each row
     * contributes the first character of its Top text, and a row with an empty Top contributes a
     * space, so the array has the same length as arrayList.
     */
    private fun updateIndices() {
        if (sorting == MusicXDefs.Sorting.Default || arrayList.size <= 100) {
            view!!.findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar).visibility = View.GONE
            return
        }

        view!!.findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar).visibility = View.VISIBLE

        val indices = CharArray(arrayList.size)
        for (i in 0..<arrayList.size) {
            indices[i] = arrayList[i].getString("Top").firstOrNull() ?: ' '
        }

        view!!.findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar)
            .setBackDataForIndices(indices)
    }

    /**
     * Appends the next page of songs. The current row count and loadPartially are handed to the
     * query builder, so each page continues where the loaded list ends.
     */
    private fun requestSongList() {

        // The keyword is captured when the request is made. If it changed while the request was
        // running, the result belongs to the old search.
        val oldSearchKeyword = searchKeyword
        this.doQuerySongRequest(false, SqlQueryBuilder.buildSongsQuery(sorting, null, null, searchKeyword, arrayList.size, loadPartially), object: QuerySongResultListener {

            override fun onResult(listDic: ArrayList<Dictionary>) {
                arrayList.addAll(listDic)
                clearCheckedItems()
                mAdapter.notifyDataSetChanged()

                // An empty page means the server has no more rows. A limit of 0 or less means the
                // first response was already the whole listing.
                if (listDic.size == 0 || loadPartially <= 0)
                    endOfListing = true

                updateIndices()
                setTitle()
                // The rows of the old search are kept on screen only until reload() replaces them
                // with a query for the new keyword. This is how a keyword typed while a request
                // was running gets applied.
                if (oldSearchKeyword != searchKeyword) {
                    reload()
                    return
                }
            }

            // The flag stops the scroll listener from retrying the same failing request on every
            // scroll event.
            override fun onFail(msg: String) {
                endOfListing = true
                val ctx = mainActivity.applicationContext
                Util.toast(ctx, msg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Appends the next page of the current category listing. It follows the same page, end and
     * keyword rules as requestSongList.
     */
    private fun requestCategoryList() {
        val oldSearchKeyword = searchKeyword
        val query = SqlQueryBuilder.buildCategoryQuery(listing, sorting, null, searchKeyword, arrayList.size, loadPartially)

        this.doQuerySongRequest(listing == MusicXDefs.Listing.Album, query, object: QuerySongResultListener {
            override fun onResult(listDic: ArrayList<Dictionary>) {

                arrayList.addAll(listDic)
                mAdapter.notifyDataSetChanged()

                if (listDic.size == 0 || loadPartially <= 0)
                    endOfListing = true

                updateIndices()
                setTitle()
                if (oldSearchKeyword != searchKeyword) {
                    reload()
                    return
                }
            }

            override fun onFail(msg: String) {
                endOfListing = true
                val ctx = mainActivity.applicationContext
                Util.toast(ctx, msg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Appends the next page of years, filtered by the search keyword. It follows the same paging
     * rules as requestSongList.
     */
    private fun requestYearList() {
        val oldSearchKeyword = searchKeyword
        val q = SqlQueryBuilder.buildYearsQuery(searchKeyword, arrayList.size, loadPartially)

        this.doQuerySongRequest(listing == MusicXDefs.Listing.Album, q, object: QuerySongResultListener {
            override fun onResult(listDic: ArrayList<Dictionary>) {
                arrayList.addAll(listDic)
                clearCheckedItems()
                mAdapter.notifyDataSetChanged()

                if (listDic.size == 0 || loadPartially <= 0)
                    endOfListing = true

                updateIndices()
                setTitle()
                if (oldSearchKeyword != searchKeyword) {
                    reload()
                    return
                }
            }

            override fun onFail(msg: String) {
                endOfListing = true
                val ctx = mainActivity.applicationContext
                Util.toast(ctx, msg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Loads all import-time buckets in one request, with no paging or keyword. Each server row is
     * rewritten into a display row whose Top text combines the bucket label and the song count,
     * and whose start and end are kept for getFilterForNextFragment.
     */
    private fun requestImportTimeList() {
        this.doQuerySongRequest(false, SqlQueryBuilder.buildImportTimeQuery(), object: QuerySongResultListener {
                override fun onResult(listDic: ArrayList<Dictionary>) {

                    for (oldDictionary in listDic) {

                        val songCnt = oldDictionary.getStringToInt("SongCnt")
                        // Buckets with no songs are left out of the list.
                        if (songCnt <= 0)
                            continue

                        var id = oldDictionary.getStringToInt("ID")
                        // The server ID is 1-based. An ID from 1 to the number of labels picks a
                        // label, and any other ID is logged and skipped.
                        if (id > 0 && id <= importTimeTextResources.size) {
                            // fine
                        } else {
                            WLog.e("invalid id $id")
                            continue
                        }

                        // The pre-decrement converts the 1-based ID to an array index. For
                        // example, ID 3 becomes index 2, the one-week label.
                        val timeStr = mainActivity.resources.getString(importTimeTextResources[--id])
                        val newDictionary = Dictionary()
                        val msg = mainActivity.resources.getString(R.string.Tracks_Msg_Format, timeStr, songCnt)
                        newDictionary.addString("Top", msg)
                        newDictionary.addString("start", oldDictionary.getString("start"))
                        newDictionary.addString("end", oldDictionary.getString("end"))

                        arrayList.add(newDictionary)
                    }

                    clearCheckedItems()
                    mAdapter.notifyDataSetChanged()

                    // The whole listing arrives in this single response, so no further page is
                    // ever requested.
                    endOfListing = true
                }

                override fun onFail(msg: String) {
                    endOfListing = true
                    val ctx = mainActivity.applicationContext
                    Util.toast(ctx, msg, Toast.LENGTH_LONG)
                }
            })
    }

    /**
     * Dispatches to the loader for the current listing. Nothing is requested until the stored
     * "urlcheck" preference reads exactly "true".
     */
    fun requestListing() {
        if (Util.loadSharedPreferences(requireActivity().applicationContext, "urlcheck") != "true")
            return

        when (listing) {
            MusicXDefs.Listing.Song -> requestSongList()
            MusicXDefs.Listing.Album,
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> requestCategoryList()
            MusicXDefs.Listing.Year -> requestYearList()
            MusicXDefs.Listing.ImportTime -> requestImportTimeList()

            else -> {
                // Every listing the menu can select is handled above, so this branch throws for
                // any other value.
                val s = "BUG: unknown listing ${listing}"
                throw NotImplementedError("An operation is not implemented: $s")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        WLog.e("MusicDBFragment onCreateView")
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    /**
     * init() uses view!!, which is available only after onCreateView has returned.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
    }

    /**
     * Expects exactly one row back and hands it to onUpdate. Any other count throws from inside
     * the callback.
     */
    private inner class SingleSongListener(private val onUpdate: (Dictionary) -> Unit): QuerySongResultListener {

        override fun onResult(listDic: ArrayList<Dictionary>) {
            if(listDic.size != 1) {
                val s = "BUG: retrieved song list is invalid"
                throw NotImplementedError("An operation is not implemented: $s")
            }

            onUpdate(listDic[0])
        }

        override fun onFail(msg: String) {
            val ctx = mainActivity.applicationContext
            Util.toast(ctx, msg, Toast.LENGTH_LONG)
        }
    }

    /**
     * Same contract as SingleSongListener, for one category row.
     */
    private inner class SingleCategoryListener(private val onUpdate: (Dictionary) -> Unit): QuerySongResultListener {

        override fun onResult(listDic: ArrayList<Dictionary>) {

            if(listDic.size != 1) {
                val s = "BUG: retrieved song list is invalid"
                throw NotImplementedError("An operation is not implemented: $s")
            }

            onUpdate(listDic[0])
        }

        override fun onFail(msg: String) {
            val ctx = mainActivity.applicationContext
            Util.toast(ctx, msg, Toast.LENGTH_LONG)
        }
    }

    /**
     * Re-fetches a single row by ID, for example to refresh one row after it was edited. Songs are
     * matched with SongIDFilter and categories with CatFilter, and both ask for one row from
     * offset 0. Other listings make no request and never call onUpdate.
     */
    internal fun requestSingleListing(id: Int, onUpdate: (Dictionary) -> Unit) {
        when (listing) {
            MusicXDefs.Listing.Song -> {
                val filters = ArrayList<BaseFilter>(1)
                filters.add(SongIDFilter(id))
                this.doQuerySongRequest(false, SqlQueryBuilder.buildSongsQuery(sorting,
                    filters, null, searchKeyword, 0, 1), SingleSongListener(onUpdate))
            }

            MusicXDefs.Listing.Album,
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood -> {
                val filterList = ArrayList<BaseFilter>(1)
                filterList.add(CatFilter(Category.valueOf(listing.name), id))

                val query = SqlQueryBuilder.buildCategoryQuery(listing, sorting, filterList, searchKeyword, 0, 1)
                this.doQuerySongRequest(listing == MusicXDefs.Listing.Album, query, SingleCategoryListener(onUpdate))
            }

            else -> {}
        }
    }

    /**
     * Shows the two cover-view choices the user can switch to and hides the one already in use.
     * For example, in Large mode List and Small are shown and Large is hidden.
     */
    private fun setCoverViewMenu(coverView: MusicXDefs.CoverView) {
        val menu: Menu = topContextNavView.menu

        // tweak menu
        when (coverView) {
            MusicXDefs.CoverView.Large -> {
                menu.findItem(R.id.coverList).isVisible = true
                menu.findItem(R.id.coverSmall).isVisible = true
                menu.findItem(R.id.coverLarge).isVisible = false
            }
            MusicXDefs.CoverView.Small -> {
                menu.findItem(R.id.coverList).isVisible = true
                menu.findItem(R.id.coverSmall).isVisible = false
                menu.findItem(R.id.coverLarge).isVisible = true
            }
            else -> {
                menu.findItem(R.id.coverList).isVisible = false
                menu.findItem(R.id.coverSmall).isVisible = true
                menu.findItem(R.id.coverLarge).isVisible = true
            }
        }
    }

    /**
     * Switches to the listing chosen in the title menu. The choice is ignored while any request is
     * running, because a response arriving afterwards would be appended to the new listing.
     */
    fun onTopListingMenuClicked(itemId: Int) {
        if (HttpRequestPostJson.isAnyInProgress())
            return

        val toListing = when (itemId) {
            R.id.Albums -> MusicXDefs.Listing.Album
            R.id.AlbumsArtist -> MusicXDefs.Listing.AlbumArtist
            R.id.Artist -> MusicXDefs.Listing.Artist
            R.id.Folder -> MusicXDefs.Listing.Folder
            R.id.Genre -> MusicXDefs.Listing.Genre
            R.id.Composer -> MusicXDefs.Listing.Composer
            R.id.titles -> MusicXDefs.Listing.Song
            R.id.year -> MusicXDefs.Listing.Year
            R.id.Mood -> MusicXDefs.Listing.Mood
            R.id.Import -> MusicXDefs.Listing.ImportTime
            else -> {
                // Every item of the listing menu maps to a listing above, so any other ID throws.
                throw NotImplementedError("An operation is not implemented: unknown menu id")
            }
        }

        // The search is cleared, so the new listing starts unfiltered.
        searchKeyword = null
        // The choice is stored under "musicdb_listing", the same key init() reads, so it survives
        // the next launch.
        setListing(toListing,"musicdb_listing")
        mAdapter.setImageTag(listing)
        // The page size is stored per listing, so it must be read again for the new listing before
        // reload().
        loadPartially = getPartialLoadCount(listing)
        reload()
    }

    /**
     * Rebuilds the right-hand menu from menu groups. Selector and playlist-add modes get the
     * playlist-add group in place of the playback and library-management groups.
     */
    override fun loadTopContextMenu() {
        val menu: Menu = topContextNavView.menu
        menu.clear()

        topContextNavView.inflateMenu(R.menu.grp_coverview)
        topContextNavView.inflateMenu(R.menu.grp_viewutil)
        if (!selectorMode && !playlistAddSongMode) {
            topContextNavView.inflateMenu(R.menu.grp_playback)

            topContextNavView.inflateMenu(R.menu.grp_musicdbmgr)
        } else topContextNavView.inflateMenu(R.menu.grp_playlistadd)

        WLog.e()
    }

    /**
     * Works out which menu items to show or hide from the mode, the listing, whether any rows are
     * checked and the global flags, and then applies both lists.
     */
    override fun prepareTopContextMenuForShowing() {
        val visible: ArrayList<Int> = ArrayList()
        val gone: ArrayList<Int> = ArrayList()

        setCoverViewMenu(coverView)

        // In selector mode nothing can be checked, deleted or added to a playlist. Export stays
        // only when Global.devScanDB is true.
        if (selectorMode) {
            gone.addAll(arrayOf(
                R.id.selectAll,
                R.id.clearAll,
                R.id.menu_itemctx_delete_song,
                R.id.playListAddSong))

            if (Global.devScanDB != true) {
                gone.add(R.id.menu_itemctx_export)
            }
        }
        else if (playlistAddSongMode) {
            // In playlist-add mode deletion is hidden, and selectAll and clearAll swap depending
            // on whether anything is checked.
            gone.addAll(arrayOf(
                R.id.menu_itemctx_delete_song))

            if (Global.devScanDB != true) {
                gone.add(R.id.menu_itemctx_export)
            }

            if (this.mAdapter.hasCheckedItems()) {
                gone.add(R.id.selectAll)
                visible.add(R.id.clearAll)
            } else {
                visible.add(R.id.selectAll)
                gone.add(R.id.clearAll)
            }
        } else {
            when (listing) {
                MusicXDefs.Listing.Song,
                MusicXDefs.Listing.Album,
                MusicXDefs.Listing.AlbumArtist,
                MusicXDefs.Listing.Artist,
                MusicXDefs.Listing.Genre,
                MusicXDefs.Listing.Composer,
                MusicXDefs.Listing.Mood,
                MusicXDefs.Listing.Folder -> {
                    visible.add(R.id.loadPartially)
                    visible.add(R.id.optionalSort)
                    visible.add(R.id.searchMenu)
                }

                // Years offer paging and search but no sort order and no cover-view choice.
                // optionalSort is hidden either way.
                MusicXDefs.Listing.Year -> {
                    visible.add(R.id.loadPartially)
                    gone.add(R.id.optionalSort)
                    visible.add(R.id.searchMenu)
                    gone.addAll(arrayOf(R.id.optionalSort,
                        R.id.coverList,
                        R.id.coverSmall,
                        R.id.coverLarge))
                }
                else -> {
                    gone.add(R.id.loadPartially)
                    gone.add(R.id.optionalSort)
                    gone.add(R.id.searchMenu)
                    gone.addAll(arrayOf(R.id.optionalSort,
                        R.id.coverList,
                        R.id.coverSmall,
                        R.id.coverLarge))
                }
            }

            // Cover-art search needs checked rows and exists only in the song listing.
            if (listing == MusicXDefs.Listing.Song) {
                if (mAdapter.hasCheckedItems()) {
                    visible.add(R.id.menu_itemctx_search_coverart)
                } else {
                    gone.add(R.id.menu_itemctx_search_coverart)
                }
            } else
                gone.add(R.id.menu_itemctx_search_coverart)

            if (mAdapter.hasCheckedItems()) {
                gone.add(R.id.selectAll)
                visible.add(R.id.clearAll)
            } else {
                visible.add(R.id.selectAll)
                gone.add(R.id.clearAll)
            }

            if (mAdapter.hasCheckedItems()) {
                visible.add(R.id.menu_itemctx_add_to_playlist)
            } else {
                gone.add(R.id.menu_itemctx_add_to_playlist)
            }

            // Replay-gain items are hidden when Global.devSigma is true.
            if (Global.devSigma == true) {
                gone.add(R.id.menu_itemctx_replaygain)
                gone.add(R.id.menu_itemctx_clear_replaygain)
            }
        }

        // These two IDs are hidden in every mode when Global.devScanDB is true, because the gone
        // list is applied last.
        if (Global.devScanDB == true) {
            gone.add(R.id.menu_itemctx_delete)
            gone.add(R.id.menu_itemctx_export)
        }

        // The gone list is applied after the visible list.
        setMenuVisible(visible, topContextNavView.menu, true)
        setMenuVisible(gone, topContextNavView.menu, false)

        // The item's title shows the current page size. For example, with loadPartially = 500 it
        // shows the Load_Items_Msg_Format text for 500, and with 0 or less it shows Load_All.
        val miPartialLoad: MenuItem = topContextNavView.menu.findItem(R.id.loadPartially)

        if (miPartialLoad.isVisible) {
            miPartialLoad.title =
                if (loadPartially <= 0)
                    mainActivity.getString(R.string.Load_All)
                else mainActivity.getString(
                    R.string.Load_Items_Msg_Format,
                    loadPartially
                )
        }

        setRightMenuAccentAt(intArrayOf(R.id.optionReload, R.id.clearPlay, R.id.selectAll))
    }

    /**
     * Plays one row directly, for example after a tap on it, without touching the checks. The row
     * is expanded into a MusicDB Play command for the current listing, and where is set using the
     * same codes as the top menu.
     */
    internal fun playFromTopContextMenuWithSingleItem(where: Int, dic: Dictionary) {
        val b = MusicDBCmd("MusicDB", "Play")
        val arr = ArrayList<Dictionary>()
        arr.add(dic)

        // A false result means the row could not be turned into a command, and nothing is sent.
        if (!populateCmdForSelectedItems(arr, b, listing, null, true))
            return

        b.where = where

        sendMusicDBCmd(b, object :
            ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                // Uses the server's "msg" text when it is present and not empty, and the generic
                // request-error string otherwise.
                val errMsg: String =
                    jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)

                val ctx = mainActivity.applicationContext
                Util.toast(ctx,  errMsg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Adds one row, or the songs it stands for, to the playlist plsId. It is used in playlist-add
     * mode.
     */
    internal fun playlistAddSongWithSingleItem(dic: Dictionary) {
        val b = MusicDBCmd("Playlist", "Add")
        val arr = ArrayList<Dictionary>()
        arr.add(dic)

        if(!populateCmdForSelectedItems(arr, b, listing, null, true))
            return

        b.plsID = plsId
        sendMusicDBCmd(b, object :
            ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }

            override fun onFail(jsonObj: JSONObject?) {
                val errMsg: String =
                    jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)

                val ctx = mainActivity.applicationContext
                Util.toast(ctx,  errMsg, Toast.LENGTH_LONG)

            }
        })
    }

    /**
     * With nothing checked, play acts on the whole current listing, not on the loaded rows.
     */
    private fun playFromTopContextMenuWithNoCheckedItems(where: Int) {
        val b = MusicDBCmd("MusicDB", "Play")

        populateCmdForAll(b, listing, null, null, null, true)
        b.where = where

        sendMusicDBCmd(b, object :
            ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }

            override fun onFail(jsonObj: JSONObject?) {
                val errMsg: String =
                    jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)

                val ctx = mainActivity.applicationContext
                Util.toast(ctx,  errMsg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * With nothing checked, the whole current listing is added to playlist plsId.
     */
    private fun playlistAddSongWithNoCheckedItems() {
        val b = MusicDBCmd("Playlist", "Add")

        populateCmdForAll(b, listing, null, null, null, true)
        b.plsID = plsId
        sendMusicDBCmd(b, object : ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }

            override fun onFail(jsonObj: JSONObject?) {
                val errMsg: String =
                    jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)

                val ctx = mainActivity.applicationContext
                Util.toast(ctx,  errMsg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Plays only the checked rows.
     */
    private fun playFromTopContextMenuWithCheckedItems(where: Int) {
        val arr = mAdapter.getCheckedDictArray() // whole rows: Year rows carry their value under "Top", not "ID"
        val b = MusicDBCmd("MusicDB", "Play")

        if(!populateCmdForSelectedItems(arr, b, listing, null, true))
            return

        b.where = where

        sendMusicDBCmd(b, object :
            ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }

            override fun onFail(jsonObj: JSONObject?) {
                val errMsg: String =
                    jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)

                val ctx = mainActivity.applicationContext
                Util.toast(ctx,  errMsg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Adds only the checked rows to playlist plsId.
     */
    private fun playlistAddSongWithCheckedItems() {
        val arr = mAdapter.getCheckedDictArray() // whole rows: Year rows carry their value under "Top", not "ID"
        val b = MusicDBCmd("Playlist", "Add")

        if(!populateCmdForSelectedItems(arr, b, listing, null, true))
            return

        b.plsID = plsId
        sendMusicDBCmd(b, object : ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }

            override fun onFail(jsonObj: JSONObject?) {
                val errMsg: String =
                    jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)

                val ctx = mainActivity.applicationContext
                Util.toast(ctx,  errMsg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Handles the right-hand menu. It returns true when the item was handled here and false for
     * IDs left to the caller.
     */
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.clearAll -> {
                mAdapter.clearCheckedItems()
                return true
            }

            R.id.coverLarge,
            R.id.coverList,
            R.id.coverSmall -> {
                val toCoverView = when (menuItem.itemId) {
                    R.id.coverLarge -> MusicXDefs.CoverView.Large
                    R.id.coverSmall -> MusicXDefs.CoverView.Small
                    else -> MusicXDefs.CoverView.List
                }

                // setCoverView is handled outside this class, as is how it applies the new
                // cover-view mode.
                setCoverView(toCoverView)
                return true
            }

            // The new page size is saved for this listing before the reload, so the reload and
            // later launches both use it.
            R.id.loadPartially -> {
                LoadPartiallyDialog(mainActivity, loadPartially, { newValue ->
                    savePartialLoadCount(listing, newValue)
                    loadPartially = newValue
                    reload()
                }).show()
                return true
            }

            R.id.menu_itemctx_replaygain -> {
                // Checked rows restrict the replay-gain command. Without checks the whole listing
                // is processed.
                val checked = this.mAdapter.hasCheckedItems()
                if (checked) {
                    doReplayGain(true, this.mAdapter.getCheckedDictArray())
                } else doReplayGain(true)
                return true
            }

            R.id.menu_itemctx_clear_replaygain -> {
                val checked = this.mAdapter.hasCheckedItems()
                if (checked) {
                    doReplayGain(false, this.mAdapter.getCheckedDictArray())
                } else doReplayGain(false)
                return true
            }

            R.id.menu_itemctx_delete -> {
                val checked = this.mAdapter.hasCheckedItems()
                // Deletes the checked rows, or, with nothing checked, every loaded row. The copy
                // keeps the rows to delete apart from arrayList, which the completion handler may
                // change.
                val arrDic: ArrayList<Dictionary>
                if (checked) {
                    arrDic = this.mAdapter.getCheckedDictArray()
                } else {
                    arrDic = ArrayList(this.arrayList)
                }

                if(!arrDic.isEmpty()) {
                    DeleteDialog(requireContext(), listing, arrDic, Dictionary(), null,
                        object: ProgressDialogResultListener {
                            override fun onComplete(jsonObject: JSONObject?) {
                                // If items are still checked when the delete finishes, the deleted
                                // rows are removed locally with the checks, which are positions
                                // into arrayList. Otherwise the whole list is fetched again.
                                if (mAdapter.hasCheckedItems()) {
                                    // removeAll matches the rows by equality, so every loaded row
                                    // equal to a deleted one is removed.
                                    arrayList.removeAll(arrDic)
                                    mAdapter.clearCheckedItems(false)
                                    mAdapter.notifyDataSetChanged()
                                } else
                                    reload()
                            }
                        }).show()
                }

                return true
            }

            R.id.menu_itemctx_export -> {
                // Export works on the checked rows, or on the whole listing when nothing is
                // checked, and asks for a target folder first.
                val checked = this.mAdapter.hasCheckedItems()

                if (checked) {
                    doExport(this.mAdapter.getCheckedDictArray())
                } else {
                    doExport()
                }

                return true
            }

            // Cover-art search runs only on checked rows. With nothing checked the item does
            // nothing.
            R.id.menu_itemctx_search_coverart -> {
                val checked = this.mAdapter.hasCheckedItems()
                if (checked) {
                    doSearchCoverArt(this.mAdapter.getCheckedDictArray())
                }
                return true
            }

            R.id.menu_itemctx_add_to_playlist -> {
                val checked = this.mAdapter.hasCheckedItems()
                if (checked) {
                    doAddToPlayList(this.mAdapter.getCheckedDictArray())
                }

                return true
            }


            R.id.optionReload -> {
                reload()
                return true
            }

            R.id.optionalSort -> {
                // Moves to the next sort order for this listing. reload() then fetches the rows
                // from the first page in the new order.
                this.cycleSorting(listing)
                reload()
                return true
            }

            R.id.playListAddSong -> {
                val checked = this.mAdapter.hasCheckedItems()
                if (checked) {
                    playlistAddSongWithCheckedItems()
                } else playlistAddSongWithNoCheckedItems()
                return true
            }

            R.id.playListClose -> {
                // Leaves playlist-add mode through the activity, which closes this sub-fragment.
                mainActivity.removeSubMusicDBFragment()
                return true
            }

            R.id.playLast, R.id.playNext, R.id.playNow, R.id.clearPlay -> {
                // where to play: 0 now, 1 last, 2 next, 3 clear and play
                val where =
                    when (menuItem.itemId) {
                        R.id.playNext -> 2
                        R.id.playLast -> 1
                        R.id.playNow -> 0
                        else -> 3
                    }

                val checked = this.mAdapter.hasCheckedItems()

                if (checked) {
                    playFromTopContextMenuWithCheckedItems(where)
                } else {
                    playFromTopContextMenuWithNoCheckedItems(where)
                }
                return true
            }

            R.id.searchMenu -> {
                val tSearch = view!!.findViewById<EditText>(R.id.searchTitle)
                // A second tap while the box is open only gives it focus again, so no second
                // watcher or focus listener is attached.
                if (tSearch.visibility != View.VISIBLE) {
                    // show search box
                    val t = view!!.findViewById<TextView>(R.id.textviewTitle)
                    t.visibility = View.GONE

                    // The box is pre-filled with the active keyword, so reopening it continues the
                    // current search.
                    view!!.findViewById<EditText>(R.id.searchTitle).setText(searchKeyword ?: "")
                    view!!.findViewById<EditText>(R.id.searchTitle).visibility = View.VISIBLE
                } else {
                    tSearch.requestFocus()
                    return true
                }

                val tw = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    // Debounce. Each edit cancels the pending search message and schedules a new
                    // one 300 ms later, so only a pause in typing triggers reload(). A blank box
                    // clears the keyword, and the next reload lists everything.
                    override fun afterTextChanged(s: Editable?) {
                        searchKeyword = s.toString()
                        if (searchKeyword!!.isBlank())
                            searchKeyword = null

                        searchHandler.removeMessages(SearchHandler.MSG_DO_SEARCH)
                        searchHandler.sendEmptyMessageDelayed(SearchHandler.MSG_DO_SEARCH, 300)
                    }
                }

                view!!.findViewById<EditText>(R.id.searchTitle).addTextChangedListener(tw)
                view!!.findViewById<EditText>(R.id.searchTitle).requestFocus()
                // Losing focus closes the search: the watcher is removed and the title comes back.
                // The keyword stays active.
                view!!.findViewById<EditText>(R.id.searchTitle).setOnFocusChangeListener(object :
                    View.OnFocusChangeListener {
                    override fun onFocusChange(v: View, hasFocus: Boolean) {
                        if (!hasFocus) {
                            view!!.findViewById<EditText>(R.id.searchTitle).removeTextChangedListener(tw)
                            view!!.findViewById<EditText>(R.id.searchTitle).visibility = View.GONE
                            val t = view!!.findViewById<TextView>(R.id.textviewTitle)
                            t.visibility = View.VISIBLE
                        }
                    }
                })

                return true
            }

            R.id.selectAll -> {
                mAdapter.setAllChecked()
                return true
            }

            else -> return false
        }
    }

    /**
     * Sends GainSet or GainClear, with a new event ID, for the given rows, or for the whole
     * listing when the list is empty. It returns early if the rows cannot be turned into a
     * command.
     */
    fun doReplayGain(setReplayGain: Boolean, arrDic: ArrayList<Dictionary> = ArrayList()) {
        val action = if (setReplayGain) "GainSet" else "GainClear"
        val b = MusicDBCmd("MusicDB", action, null, Global.getEventId(this.mainActivity))
        var useAllListing = true

        if (arrDic.size > 0) {
            useAllListing = false
            if(!populateCmdForSelectedItems(arrDic, b, listing, null, false))
                return
        }
        if (useAllListing)
            populateCmdForAll(b, listing, null, null, null, false)

        sendMusicDBCmdWithProgressDialog(b, null)
    }

    /**
     * Opens a folder selector and exports when a folder is chosen. If the selector also returns an
     * item, its "Path" is appended below the chosen folder. For example, "/mnt" with Path "rock"
     * gives "/mnt/rock".
     */
    fun doExport(arrDic: ArrayList<Dictionary> = ArrayList()) {
        val fragment = BrowserFragment.newDirSelector(
            this.mainActivity,
            BrowserFragment.SelectorAction.ExportInto, { exportInto: String, item: Dictionary? ->
                this.mainActivity.removeSelector()
                if (item == null) {
                    requestExport(arrDic, exportInto)
                } else {
                    requestExport(arrDic, "$exportInto/" + item.getString("Path"))
                }
            })

        this.mainActivity.addAndShowFragment(fragment)
    }


    /**
     * Same row-or-whole-listing rule as doReplayGain. The target folder goes into the command's
     * path.
     */
    fun requestExport(arrDic: ArrayList<Dictionary> = ArrayList(), exportInto: String) {
        val b = MusicDBCmd("MusicDB", "Export", null, Global.getEventId(this.mainActivity))
        var useAllListing = true

        if (arrDic.size > 0) {
            useAllListing = false
            if(!populateCmdForSelectedItems(arrDic, b, listing, null, false))
                return
        }
        if (useAllListing)
            populateCmdForAll(b, listing, null, null, null, false)

        b.path = exportInto
        sendMusicDBCmdWithProgressDialog(b, null)
    }

    /**
     * Derives the cover-art search terms, as (keyword, artist), from the first row alone. For
     * example, an album row gives its Top as the keyword and its Bot as the artist, and an artist
     * row gives an empty keyword and its Top as the artist.
     */
    private fun getSearchKeywords(arrDic: ArrayList<Dictionary>): Pair<String, String> {
        val dic = arrDic[0]
        val top = dic.getString("Top")
        val bot = dic.getString("Bot")

        return when (listing) {
            MusicXDefs.Listing.Album -> Pair(top, bot)
            MusicXDefs.Listing.AlbumArtist, MusicXDefs.Listing.Artist -> Pair("", top)
            MusicXDefs.Listing.Genre -> Pair(top, "")
            MusicXDefs.Listing.Composer -> Pair("", top)
            MusicXDefs.Listing.Song -> Pair(top, bot)
            else -> Pair("", "")
        }
    }

    /**
     * Opens the cover-art search overlay for the checked rows. When a choice is confirmed, the
     * overlay is removed and the art is sent to the server for those rows.
     */
    fun doSearchCoverArt(arrDic: ArrayList<Dictionary>) {
        if (arrDic.size == 0)
            return

        val overlay = (LayoutInflater.from(mainActivity).inflate(R.layout.overlay_searchcoverart,
            view!!.findViewById<FrameLayout>(R.id.overlayWindow), false)) as OverlaySearchCoverArt

        val (searchKeyword, searchArtist) = getSearchKeywords(arrDic)
        overlay.setSearchKeyword(searchKeyword)
        overlay.setSearchArtist(searchArtist)
        overlay.setFromListing(listing)

        if (arrDic.isEmpty()) {
            arrDic.addAll(this.arrayList)
        }

        overlay.setCloseHandler(object : OverlaySearchCoverArt.CloseHandler {
            override fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean) {
                view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()

                // Blank URLs mean the user closed the overlay without choosing anything.
                if (imageUrl.isBlank() && thumbUrl.isBlank())
                    return

                requestSetCoverArt(imageUrl, thumbUrl, isAlbumArtOnly, arrDic)
            }
        })

        view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(overlay)
        view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /**
     * Same overlay, but opened from an info view. The info view is put back in place of the
     * overlay when it closes, and it only receives the new art to show.
     */
    internal fun doSearchCoverArtFromInfoView(infoView: OverlayInfoView, keyword: String, artist: String) {
        val overlay = (LayoutInflater.from(mainActivity).inflate(R.layout.overlay_searchcoverart,
            view!!.findViewById<FrameLayout>(R.id.overlayWindow), false)) as OverlaySearchCoverArt

        overlay.setSearchKeyword(keyword)
        overlay.setSearchArtist(artist)
        overlay.setFromListing(listing)

        overlay.setCloseHandler(object : OverlaySearchCoverArt.CloseHandler {
            override fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean) {
                view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeView(overlay)
                view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(infoView)

                if (imageUrl.isBlank() && thumbUrl.isBlank())
                    return

                infoView.setNewCoverArt(thumbUrl, imageUrl)
            }
        })

        view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(overlay)
        view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /**
     * Builds the SetArt command by hand. Songs send the list of IDs with Cmd2 "Song". A single
     * category, or an album with isAlbumArtOnly, sends Cmd2 "Cat" with its ID and category name.
     * An album otherwise sends Cmd2 "Album". Other listings send nothing.
     */
    fun requestSetCoverArt(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean, arrDic: ArrayList<Dictionary>) {
        val root = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "MusicDB", "SetArt")
        var simpleCmd = true

        when (listing) {
            MusicXDefs.Listing.Song -> {
                val arrIds = dictGetIntList(arrDic, "ID")
                root.put("Cmd2", "Song")
                root.put("IDs", JSONArray(arrIds))
                simpleCmd = false
            }
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood -> {
                // Only one category row can take new art at a time, so more than one row throws.
                if (arrDic.size > 1) {
                    throw NotImplementedError("An operation is not implemented: setart/genre can have only on ID")
                }

                val dic = arrDic[0]
                root.put("Cmd2", "Cat")
                root.put("ID", dic.getStringToInt("ID"))
                root.put("Cat", listing.name)
            }

            MusicXDefs.Listing.Album -> {
                if (arrDic.size > 1) {
                    throw NotImplementedError("An operation is not implemented: setart/genre can have only on ID")
                }
                if (isAlbumArtOnly) {
                    val dic = arrDic[0]
                    root.put("Cmd2", "Cat")
                    root.put("ID", dic.getStringToInt("ID"))
                    root.put("Cat", listing.name)
                } else {
                    root.put("Cmd2", "Album")
                    root.put("ID", arrDic[0].getStringToInt("ID"))
                    // Song and Album commands go through the progress dialog, and only category
                    // commands are sent with a plain request.
                    simpleCmd = false
                }
            }

            else -> {
                return
            }
        }

        val coverArt = JSONObject()
        coverArt.put("ImageUrl", imageUrl)
        // The server reads the key exactly as "ThumUrl".
        coverArt.put("ThumUrl", thumbUrl)
        root.put("CoverArt", coverArt)

        if (simpleCmd) {
            val cmdStr = root.toString()
            sendCmd(cmdStr, object : ResultListener {
                override fun onResult(jsonObj: JSONObject) {
                    // The row data is unchanged, so the notify only makes the adapter rebind its
                    // rows and draw the new art.
                    mAdapter.notifyDataSetChanged()
                }

                override fun onFail(jsonObj: JSONObject?) {
                    val msg = if (jsonObj != null && jsonObj.has("msg"))
                        jsonObj.getString("msg") else "unknown error"
                    Util.toast(mainActivity, msg, Toast.LENGTH_LONG)
                }
            })
        } else {
            val cmdStr = root.toString()
            sendCmdWithProgressDialog(cmdStr, object : ProgressDialogResultListener {
                override fun onComplete(jsonObject: JSONObject?) {
                    mAdapter.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * Opens a playlist selector. Once a playlist is picked, the rows are added to it and its name
     * is shown in a toast. An empty row list does nothing.
     */
    fun doAddToPlayList(arrDic: ArrayList<Dictionary>) {
        if (arrDic.size <= 0) {
            WLog.e("arrDic.size <= 0")
            return
        }

        val fragment = PlayListFragment.newSelectorInstance(this.mainActivity, Bundle(), { item: Dictionary ->
            val b = MusicDBCmd("Playlist", "Add")

            if (populateCmdForSelectedItems(arrDic, b, listing, null, true)) {
                val plsName = item.getString("Top")
                // The playlist comes from the picked row's ID, not from plsId, so this works
                // outside playlist-add mode too.
                b.plsID = item.getStringToInt("ID")
                sendMusicDBCmd(b, object : ResultListener {
                    override fun onResult(jsonObj: JSONObject) {
                        val msg = getString(R.string.Add_To_Playlist_Msg_Format, plsName)
                        Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                    }

                    override fun onFail(jsonObj: JSONObject?) {
                        val errorMsg = if (jsonObj != null && jsonObj.has("msg")) jsonObj.getString("msg") else "unknown error"

                        val ctx = mainActivity.applicationContext
                        Util.toast(ctx,  errorMsg, Toast.LENGTH_LONG)
                    }
                })
            }
        })

        this.mainActivity.addAndShowFragment(fragment)
    }

    /**
     * Receives the debounced search message. It reloads only when no request is running; otherwise
     * the request callbacks see the changed keyword and reload when they finish.
     */
    class SearchHandler(private val fr: BaseFragment) : Handler() {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_DO_SEARCH -> {
                    if (HttpRequestPostJson.isAnyInProgress()) {
                        // the keyword stays stored in searchKeyword and is picked up when the running request ends
                    } else {
                        fr.reload()
                    }
                }
            }
        }

        companion object {
            const val MSG_DO_SEARCH = 1
        }
    }

    /**
     * One listener shared by the title and the top context-menu bar.
     */
    private val btnClick = MusicDBClickListener(this)

    companion object {
        // The arguments and the activity-derived fields are set here, before the fragment is
        // attached, because init() and the menu code use them without checks.
        fun newInstance(mainActivity: MainActivity, b: Bundle): MusicDBFragment{
            val fragment = MusicDBFragment()
            val (topContextNavView, menuRightDividerItemDecoration) = mainActivity.rightNavigationView
            fragment.arguments = b
            fragment.mainActivity = mainActivity
            fragment.topContextNavView = topContextNavView
            fragment.menuRightDividerItemDecoration = menuRightDividerItemDecoration
            return fragment
        }

        // The order of these labels must follow the server's 1-based import-time IDs: ID 1 is the
        // first label and ID 7 is Others.
        private val importTimeTextResources = arrayOf(R.string.In_Last_1_Day,
            R.string.In_Last_3_Day,
            R.string.In_Last_1_Week,
            R.string.In_Last_1_Month,
            R.string.In_Last_3_Months,
            R.string.In_Last_1_Year,
            R.string.Others
        )

        val categorySelectorTitlePrefixMap: Map<Category, Int> = mapOf(
            Category.Album to R.string.Select_Album,
            Category.AlbumArtist to R.string.Select_Album_Artist,
            Category.Artist to R.string.Select_Artist,
            Category.Composer to R.string.Select_Composer,
            Category.Genre to R.string.Select_Genre,
            Category.Mood to R.string.Select_Mood,
            Category.Folder to R.string.Select_Folder
        )

        // Builds a selector for one category with the listing selector turned off, so init()
        // always lists that category. Its title prefix comes from categorySelectorTitlePrefixMap,
        // and getValue throws for a category not in the map.
        fun newCategorySelector(mainActivity: MainActivity, bundle: Bundle, category: Category, selectCallback: (Dictionary) -> Unit): MusicDBFragment {
            bundle.putBoolean("selectorMode", true)
            bundle.putString("selectorTarget", category.value)

            var selectorTitlePrefix = mainActivity.resources.getString(categorySelectorTitlePrefixMap.getValue(category))
            bundle.putString("selectorTitlePrefix", selectorTitlePrefix)
            bundle.putBoolean("enableListingSelector", false)

            val newFragment = newInstance(mainActivity, bundle)
            newFragment.selectCallback = selectCallback
            return newFragment
        }

        // Builds a song selector with a caller-supplied title prefix. Unlike the category selector
        // it keeps the listing selector enabled, so init() loads the stored listing preference.
        fun newSongSelector(mainActivity: MainActivity, selectorTitlePrefix: String, selectCallback: (Dictionary) -> Unit): MusicDBFragment {
            val bundle = Bundle()
            bundle.putBoolean("selectorMode", true)
            bundle.putString("selectorTarget", MusicXDefs.Listing.Song.name)
            bundle.putString("selectorTitlePrefix", selectorTitlePrefix)
            bundle.putBoolean("enableListingSelector", true)

            val newFragment = newInstance(mainActivity, bundle)
            newFragment.selectCallback = selectCallback
            return newFragment
        }

    }

}
