/*
 * Shows one level of the music-database browser as a paged list and lets the user act on its rows.
 * reload() clears the shared arrayList, which the adapter also displays, and calls
 * requestListing(). requestListing() picks a category, album-CD or song query from the current
 * listing and the chain of filters. The scroll listener fetches further pages at offset
 * arrayList.size until endOfListing is set. Tapping a row either acts on it or opens a child
 * SubFragment for the Song listing, with one more filter added. The top context menu and the
 * per-row popup send play, playlist, export, replay-gain, delete and cover-art commands for the
 * checked rows or for the whole listing.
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
import android.widget.PopupWindow
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fasterxml.jackson.core.JsonProcessingException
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
import com.zalvavio.musicxandroid.common.NavigationViewItemDecoration
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.data.cmd.common.BaseFilter
import com.zalvavio.musicxandroid.data.cmd.common.CatFilter
import com.zalvavio.musicxandroid.data.cmd.common.Category
import com.zalvavio.musicxandroid.data.cmd.common.SongIDFilter
import com.zalvavio.musicxandroid.data.cmd.common.TimeFilter
import com.zalvavio.musicxandroid.data.cmd.common.YearFilter
import com.zalvavio.musicxandroid.data.cmd.musicdb.MusicDBCmd
import com.zalvavio.musicxandroid.dialog.DeleteDialog
import com.zalvavio.musicxandroid.dialog.LoadPartiallyDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialogResultListener
import com.zalvavio.musicxandroid.fragment.sql.SqlQueryBuilder
import com.zalvavio.musicxandroid.fragment.view.OverlayInfoView
import com.zalvavio.musicxandroid.fragment.view.OverlaySearchCoverArt

import kotlinx.android.synthetic.main.fragment_listing.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs in three modes that change menus and clicks: normal browsing, selectorMode (inherited,
 * returns a picked row through selectCallback) and playlistAddSongMode (adds songs to playlist
 * plsId). newInstance must set listing, previousListing, topLevelListing and
 * previousItemDictionary before init() runs, because init() reads them as lateinit properties.
 */
open class SubFragment : BaseFragment() {
    /**
     * Debounces the search box: the text watcher posts MSG_DO_SEARCH with a delay, and each new
     * keystroke cancels the pending message, so reload() runs once after typing pauses.
     */
    class SearchHandler(private val fr: BaseFragment) : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_DO_SEARCH) {
                // If any HTTP request is in flight the message is dropped, not retried. When that
                // request is this fragment's own listing query, its result callback sees that
                // searchKeyword changed and calls reload() itself.
                if (!HttpRequestPostJson.isAnyInProgress())
                    fr.reload()
            }
        }

        companion object {
            /**
             * The only message code handleMessage reacts to; other codes are ignored.
             */
            const val MSG_DO_SEARCH = 1
        }
    }

    /**
     * Created in setupRecyclerViewAdapter(); recalculateSpanCount() and the scroll listener depend
     * on it, so they must not run before that.
     */
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Created by installAdapterToRecyclerView() around arrayList. Checked-item state lives here,
     * and the menus and play commands read it.
     */
    internal lateinit var mAdapter: ListingAdapter

    /**
     * Target playlist ID read from the "PlsID" argument. It is copied into child bundles in
     * add-song mode and set as cmd.plsID on playlist Add commands.
     */
    private var plsId = 0
    private var playlistAddSongMode = false

    /**
     * Used in selector mode when a tapped row is at selectorTarget or is a song. newSelector hands
     * it on so a nested selector reports back to the same receiver.
     */
    var selectCallback: ((Dictionary) -> Unit)? = null
    /**
     * Filters gathered while drilling down; they are passed to every query builder and command
     * populator. onItemClick copies this list before adding to it, so a parent's filters are never
     * extended by a child.
     */
    var filters: ArrayList<out BaseFilter>? = null

    /**
     * Set only by newInstance. It is the listing of the parent row that was tapped; it decides
     * whether a Song listing first checks for multiple CDs, and it shapes populateCmdForAll and
     * the cover-art keywords.
     */
    protected lateinit var previousListing: MusicXDefs.Listing
    /**
     * The listing the browsing chain started from. A row is offered Rename when the current
     * listing equals it.
     */
    protected lateinit var topLevelListing: MusicXDefs.Listing
    /**
     * Row the parent was showing when this fragment was opened. Its Bot labels the synthetic "all
     * CDs" row, and its Top is the album title used when searching cover art for songs.
     */
    protected lateinit var previousItemDictionary: Dictionary

    /**
     * When false, tapping the title does nothing; the flag is copied into every child bundle, so
     * the whole chain keeps it.
     */
    private var enableListingSelector = true

    /**
     * Always starts with one column; recalculateSpanCount() later sets the real span for the cover
     * view.
     */
    private fun getGridLayoutManager(): GridLayoutManager {
        return GridLayoutManager(activity, 1, RecyclerView.VERTICAL, false)
    }

    /**
     * Rows backing the adapter; adapter positions index straight into this list. Query results are
     * appended to it, reload() empties it, and all getChecked* helpers read from it.
     */
    internal val arrayList = ArrayList<Dictionary>()

    /**
     * Stops the scroll listener from asking for more pages. It is set on an empty page, when
     * partial loading is off, on failure, or after an AlbumCD list; only reload() clears it.
     */
    protected var endOfListing: Boolean = false

    /**
     * Title text read from the "Top" argument, or "--undefined--" when the argument is missing;
     * setTitle() builds on it.
     */
    protected lateinit var Top: String
    protected lateinit var Bot: String

    /**
     * CD number from the parent's AlbumCD row, added to song queries. Row 0 of an AlbumCD listing
     * carries "-1".
     */
    private var cdNumber: String? = null
    /**
     * Null means no search. Blank text typed in the search box is stored as null, so clearing the
     * box removes the filter.
     */
    private var searchKeyword: String? = null
    /**
     * Page size for listing queries; 0 or less loads everything in one request. init() and the CD
     * check replace the default with the saved value for the listing.
     */
    private var loadPartially: Int = 1000
    private lateinit var searchHandler: Handler

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout's views are reached later through synthetic properties such as mRecyclerView
        // and textviewTitle, which need this inflated view.
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Setup waits until the activity exists, because init() uses mainActivity, the context and
        // the inflated views.
        init()
    }

    /**
     * Order matters: arguments and page size come first, then the recycler.
     * setupRecyclerViewAdapter() must create gridLayoutManager and mAdapter before
     * recalculateSpanCount() touches both. The final reload() fetches the first page.
     */
    private fun init() {
        // Sorting and cover view are stored per listing, so each listing keeps its own choice.
        sorting = MusicXDefs.loadSortingPreference(requireContext().applicationContext, listing)
        coverView = MusicXDefs.loadCoverViewPreference(mainActivity.applicationContext, listing)
        WLog.e("${javaClass.name}.init() l:$listing pl:$previousListing tl:$topLevelListing")
        val args = arguments
        if (args != null) {
            playlistAddSongMode = args.getBoolean("playlistAddSongMode", false)
            plsId = args.getInt("PlsID", 0)

            Top = args.getString("Top", "--undefined--")
            Bot = args.getString("Bot", "--undefined--")
            cdNumber = args.getString("CdNumber")
            enableListingSelector = args.getBoolean("enableListingSelector", true)
        }
        // Runs after the arguments are read, since the page size depends only on the current
        // listing.
        loadPartially = getPartialLoadCount(listing)

        // Created here rather than at construction, and bound to this fragment so a delayed search
        // reloads this listing.
        searchHandler = SearchHandler(this)

        setupOnClickListener()

        // The index bar scrolls this recycler; updateIndices() fills its letters after each page.
        mRecyclerViewIndexBar.setRecyclerView(mRecyclerView)
        setupRecyclerViewAdapter()
        setTitle()
        recalculateSpanCount()

        reload()
    }

    /**
     * Open so subclasses can wire other header controls. topContextMenu is always clickable; the
     * title only when the listing selector is enabled.
     */
    protected open fun setupOnClickListener() {
        if (enableListingSelector)
            textviewTitle.setOnClickListener(btnClick)
        topContextMenu.setOnClickListener(btnClick)
    }

    /**
     * A property initializer, so it is built during construction, before init() calls
     * setupOnClickListener() even though it is declared later.
     */
    private val btnClick = SubFragmentBtnClickListener(this)

    /**
     * Built as a mode prefix (selector prefix, "Add Song" or nothing) plus Top, then a sort
     * suffix, the keyword and the row count. Example: Top "Rock", A-to-Z sorting, keyword "be" and
     * 42 rows give "Rock" + the SortAtoZ string + " - be : 42".
     */
    override fun setTitle() {
        var s =
            if (selectorMode) {
                "${selectorTitlePrefix} : $Top"
            } else if (playlistAddSongMode) {
                "${mainActivity.resources.getString(R.string.Add_Song)} : $Top"
            } else {
                Top
            }
        // Default sorting adds nothing.
        when (sorting) {
            MusicXDefs.Sorting.AtoZ -> {
                s += mainActivity.resources.getString(R.string.SortAtoZ)
            }
            MusicXDefs.Sorting.ZtoA -> {
                s += mainActivity.resources.getString(R.string.SortZtoA)
            }
            else -> {
            }
        }
        if (searchKeyword != null) {
            s += " - $searchKeyword"
        }
        // The count shows only loaded rows, so with paging it grows as more pages arrive.
        if (arrayList.size > 0){
            s += " : ${arrayList.size}"
        }

        textviewTitle.text = s
    }

    /**
     * The layout manager and the adapter must share one span count, or rows would be laid out for
     * one span and bound for another.
     */
    override fun recalculateSpanCount() {
        val spanCount = MusicXDefs.calculateSpanCount(requireContext().applicationContext, coverView)
        gridLayoutManager.spanCount = spanCount
        mAdapter.spanCount = spanCount
    }

    override fun reload(onComplete: (() -> Unit)?) {
        val url = Util.loadSharedPreferences(requireContext(), "url")
        // With no server URL saved, nothing is cleared or requested and the current rows stay.
        if (url == null || url.isBlank())
            return
        endOfListing = false
        // The order matters: clearing rows and checks, notifying and scrolling to the top before
        // requestListing() makes the new query start at offset 0, because offsets come from
        // arrayList.size.
        arrayList.clear()
        mAdapter.clearCheckedItems(false)
        mAdapter.notifyDataSetChanged()
        mRecyclerView.scrollToPosition(0)
        requestListing()
    }

    /**
     * Open so subclasses can supply their own adapter through getNewAdapter().
     */
    protected open fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        mRecyclerView.adapter = mAdapter
        // The image tag follows the listing; the CD check resets it when it switches listing.
        mAdapter.setImageTag(listing)
        mAdapter.setRecyclerView(mRecyclerView)
    }

    protected open fun setupRecyclerViewAdapter() {
        // Infinite scroll: once the last visible row comes within visibleThreshold of the loaded
        // count, the next page is requested. Example: with 1000 rows and a threshold of 5,
        // reaching position 995 triggers it.
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Updated before the endOfListing check, so the inherited counter stays current
                // even when paging has stopped.
                totalItemCount = mAdapter.itemCount

                if (endOfListing)
                    return

                lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()

                // The in-progress check keeps one scroll burst from firing duplicate requests,
                // which would fetch the same offset twice and repeat rows.
                if (!HttpRequestPostJson.isAnyInProgress() && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    requestListing()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            }
        })


        // The layout manager is created here, after the listener is added; the listener only uses
        // it once scrolling starts.
        gridLayoutManager = getGridLayoutManager()
        mRecyclerView.layoutManager = gridLayoutManager
        // Dividers depend on the grid layout, so this uses the same manager instance.
        mRecyclerView.addItemDecoration(ListingItemDecoration(mainActivity, gridLayoutManager, R.drawable.divider_1dp_lightgray))

        installAdapterToRecyclerView()
    }

    /**
     * Picks the query for the current listing; each call fetches the page at offset
     * arrayList.size. Open so subclasses can query other sources.
     */
    protected open fun requestListing() {
        WLog.e("setHttpSelect listing = $listing")
        when (listing) {
            MusicXDefs.Listing.Song -> {
                // A Song listing opened from an Album row first asks for the album's CDs. Since
                // previousListing stays Album, every later page also runs that check before
                // requestAlbumCDList() goes on to the song query.
                if (previousListing == MusicXDefs.Listing.Album) {
                    requestAlbumCDList()
                } else
                    requestSongList()
            }

            // Every listing here maps to a Category name and uses the shared category query.
            MusicXDefs.Listing.Album,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> {
                requestCategoryList()
            }

            // Reached again after the CD check has switched this fragment's listing to AlbumCD.
            MusicXDefs.Listing.AlbumCD -> {
                requestAlbumCDList()
            }

            else -> TODO("BUG: unknown listing for SubFragment")
        }

    }

    override fun clearCheckedItems() {
        mAdapter.clearCheckedItems()
    }

    /**
     * Turns each checked position into an ID entry, using the position number itself as the value;
     * position 0 becomes -1. Example: checked positions 0 and 2 give IDs "-1" and "2".
     */
    fun getCheckedPlayArrayCdNum(): ArrayList<Dictionary> {
        val arrDic = ArrayList<Dictionary>()
        mAdapter.getCheckedItems_2().forEach {
                t ->
            var cdNumber = t
            val dic = Dictionary()

            if (cdNumber == 0) {
                cdNumber = -1
            }

            dic.addString("ID", "$cdNumber")
            arrDic.add(dic)
        }
        return arrDic
    }

    /**
     * Only rows already loaded are included; pages not yet fetched are missing.
     */
    fun getAllPlayArray(): ArrayList<Dictionary> {
        val arrDic = ArrayList<Dictionary>()
        for(i in 0 until arrayList.size) {
            val dic = Dictionary()
            dic.addString("ID", arrayList[i].getString("ID"))

            arrDic.add(dic)
        }
        return arrDic
    }

    /**
     * Returns the row dictionaries themselves, not copies, so changes to them show in the list.
     */
    fun getCheckedArray(): ArrayList<Dictionary> {
        val arrDic = ArrayList<Dictionary>()
        mAdapter.getCheckedItems_2().forEach {
                t -> arrDic.add(arrayList[t])
        }
        return arrDic
    }

    /**
     * Keeps only "ID", which is what the play and playlist commands need.
     */
    fun getCheckedPlayArray(): ArrayList<Dictionary> {
        val arrDic = ArrayList<Dictionary>()
        mAdapter.getCheckedItems_2().forEach {
                t ->
            val dic = Dictionary()
            dic.addString("ID", arrayList[t].getString("ID"))

            arrDic.add(dic)
        }
        return arrDic
    }

    /**
     * Only swaps visibility; searchKeyword stays, so the filtered results remain.
     */
    private fun closeSearch() {
        searchTitle.visibility = View.GONE
        textviewTitle.visibility = View.VISIBLE
    }

    /**
     * Open so subclasses can change row behaviour. The adapter shares arrayList, and every
     * callback first closes an open search box and ignores that tap.
     */
    protected open fun getNewAdapter(): ListingAdapter {
        return ListingAdapter(mainActivity.applicationContext, R.layout.row_layout, arrayList,
            object: ListingAdapterInterface {
                override fun onClick(pos: Int, it: View) {
                    if (searchTitle.visibility == View.VISIBLE) {
                        closeSearch()
                        return
                    }

                    onItemClick(pos, it)
                }
                override fun onClickMore(pos: Int, it: View) {
                    if (searchTitle.visibility == View.VISIBLE) {
                        closeSearch()
                        return
                    }

                    onItemContextMenuClick(pos, it)
                }

                // long click
                override fun onLongClick(pos: Int) {
                    if (searchTitle.visibility == View.VISIBLE) {
                        closeSearch()
                        return
                    }
                    // No multi-select while picking for a selector.
                    if (selectorMode)
                        return
                    // A long press either clears every check or starts check mode on this row.
                    // While checks exist, onItemClick toggles rows instead of opening them.
                    if (mAdapter.hasCheckedItems())
                        clearCheckedItems()
                    else
                        mAdapter.toggleChecked(pos)
                }
                override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                    TODO("this should not be called")
                }
            })
    }

    /**
     * Selector mode offers only Select in the row popup.
     */
    private fun setupSelectorModeMenu(menu: Menu,
                            listItemCtxMenuItemDecoration: NavigationViewItemDecoration) {
        val arrVisibleIds = ArrayList<Int>()

        arrVisibleIds.add(R.id.menu_itemctx_select)

        setMenuVisible(arrVisibleIds, menu)
    }

    /**
     * Add-song mode offers only the add-song item.
     */
    private fun setupPlaylistAddSongModeMenu(menu: Menu,
                                             listItemCtxMenuItemDecoration: NavigationViewItemDecoration) {
        val arrVisibleIds = ArrayList<Int>()

        arrVisibleIds.add(R.id.menu_itemctx_addsong)

        setMenuVisible(arrVisibleIds, menu)
    }

    /**
     * Starts from the five playback and playlist items every listing has, then adds
     * listing-specific info, cover-art and rename items. Global dev flags decide delete, export
     * and replay gain.
     */
    private fun setupItemContextMenu(menu: Menu,
                                     listItemCtxMenuItemDecoration: NavigationViewItemDecoration) {
        val arrVisibleIds = ArrayList<Int>()

        val tempVisibleIds = arrayOf(
            R.id.menu_itemctx_play_clear,
            R.id.menu_itemctx_play_now,
            R.id.menu_itemctx_play_next,
            R.id.menu_itemctx_play_last,
            R.id.menu_itemctx_add_to_playlist
        )
        arrVisibleIds.addAll(tempVisibleIds)

        when (listing) {
            MusicXDefs.Listing.Song -> {
                arrVisibleIds.add(R.id.menu_itemctx_song_info)
                arrVisibleIds.add(R.id.menu_itemctx_search_coverart)
                arrVisibleIds.add(R.id.menu_itemctx_rename)
            }

            MusicXDefs.Listing.Album -> {
                arrVisibleIds.add(R.id.menu_itemctx_album_info)
                arrVisibleIds.add(R.id.menu_itemctx_search_coverart)
            }

            MusicXDefs.Listing.AlbumCD -> {
                arrVisibleIds.add(R.id.menu_itemctx_album_info)
            }

            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> {
                arrVisibleIds.add(R.id.menu_itemctx_search_coverart)
            }
            else -> {}
        }

        // Rename is offered at the top level of a chain; songs get it anywhere.
        if (topLevelListing == listing) {
            arrVisibleIds.add(R.id.menu_itemctx_rename)
        }

        // `!= true` treats an unset (null) flag like false, so delete and export show unless
        // devScanDB is exactly true.
        if (Global.devScanDB != true) {
            arrVisibleIds.add(R.id.menu_itemctx_delete)
            arrVisibleIds.add(R.id.menu_itemctx_export)
        }

        // Replay-gain items show unless devSigma is exactly true.
        if (Global.devSigma != true) {
            arrVisibleIds.add(R.id.menu_itemctx_replaygain)
            arrVisibleIds.add(R.id.menu_itemctx_clear_replaygain)
        }

        setMenuVisible(arrVisibleIds, menu)
        // Accent ids that are not in the visible list have no visible effect.
        val idsAccentColor = intArrayOf(
            R.id.menu_itemctx_addsong,
            R.id.menu_itemctx_play_clear,
            R.id.menu_itemctx_add_to_playlist,
            R.id.menu_itemctx_cat_album
        )
        listItemCtxMenuItemDecoration.setAccentAtMenuId(idsAccentColor, menu)
    }

    /**
     * The menu setup lambda runs when the popup is built and picks the item set from the mode.
     * ItemContextPopup handles the chosen item for row pos.
     */
    protected open fun onItemContextMenuClick(pos: Int, it: View) {
        val menuSetup: (menu: Menu, decoration: NavigationViewItemDecoration) -> Unit = { menu, decoration ->
            if (selectorMode) {
                setupSelectorModeMenu(menu, decoration)
            } else if (playlistAddSongMode) {
                setupPlaylistAddSongModeMenu(menu, decoration)
            } else {
                setupItemContextMenu(menu, decoration)
            }
        }
        val popupWindow = buildItemContextPopupNavView(R.menu.musicdb_itemctx, menuSetup, ItemContextPopup(this, pos))
        // No popup is shown and no anchor is changed when the builder returns null.
        if (popupWindow != null) {
            // The row's anchor stays visible while its popup is open; dismissing the popup hides
            // it again.
            popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    mAdapter.setItemCtxMenuAnchorVisible(pos, false)
                }
            })
            this.showItemContextPopupWindow(mRecyclerView, pos, popupWindow)
            mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }

    /**
     * Copies Top, Bot and ID, plus any extra keys, only when the row has a value for them. It then
     * adds the mode flags so the child opens in the same mode. Example: {Top:"Abbey Road",
     * ID:"12"} gives Top and ID, and the child's Bot becomes "--undefined--".
     */
    private fun buildBundleFromDictionary(dictionary: Dictionary, vararg keys:String): Bundle {
        val bundle = Bundle()

        val defaultKeys = arrayOf("Top", "Bot", "ID")
        defaultKeys.forEach {
                key ->
            if (dictionary.getObject(key) != null)
                bundle.putString(key, dictionary.getString(key))
        }

        keys.forEach {
            key ->
            if (dictionary.getObject(key) != null)
                bundle.putString(key, dictionary.getString(key))
        }

        // Selector settings are passed down so a nested level still reports to the same target.
        if (selectorMode) {
            bundle.putBoolean("selectorMode", true)
            bundle.putString("selectorTarget", selectorTarget.name)
            bundle.putString("selectorTitlePrefix", selectorTitlePrefix)
        }

        if (playlistAddSongMode) {
            bundle.putInt("PlsID", plsId)
            bundle.putBoolean("playlistAddSongMode", true)
        }

        bundle.putBoolean("enableListingSelector", enableListingSelector)
        return bundle
    }

    /**
     * In selector mode, a row at the target listing, or any song row, is returned through the
     * callback. Otherwise the tap drills down as a selector. In normal mode with checks, a tap
     * only toggles the row.
     */
    protected open fun onItemClick(pos: Int, it: View) {
        WLog.e("getNewAdapter onClick : $pos")

        if (selectorMode) {
            if (selectorTarget == listing || listing == MusicXDefs.Listing.Song) {
                selectCallback?.invoke(arrayList[pos])
                return
            }
        } else if (mAdapter.hasCheckedItems()) {
            mAdapter.toggleChecked(pos)
            return
        }

        // A fresh copy, so adding the child's filter leaves this fragment's list alone. Example:
        // parent [CatFilter(Artist, 7)] plus tapped album 12 gives the child [CatFilter(Artist,
        // 7), CatFilter(Album, 12)].
        val newFilters = if (filters != null) {
            ArrayList<BaseFilter>(filters!!.size).apply { addAll(filters!!) } }
        else {
            ArrayList<BaseFilter>(1)
        }
        // Built before the when so the AlbumCD branch can add CdNumber to it.
        val bundle = buildBundleFromDictionary(arrayList[pos])
        // Every child is a Song listing; a child opened from an Album row then runs the CD check
        // and may turn itself into AlbumCD.
        val nextListing = MusicXDefs.Listing.Song
        val newFragment:SubFragment
        when (listing) {
            // Song rows never open a child: a tap plays the song now (where 0) or, in add-song
            // mode, toggles its check.
            MusicXDefs.Listing.Song -> {
                if (!selectorMode) {
                    if (playlistAddSongMode) {
                        mAdapter.toggleChecked(pos)
                    } else {
                        playFromTopContextMenuWithSingleItem(0, arrayList[pos])
                    }
                }
                return
            }

            MusicXDefs.Listing.Album,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> {
                // Category.valueOf needs an enum constant with the listing's exact name and throws
                // IllegalArgumentException otherwise. The row ID becomes the category filter
                // value.
                newFilters.add(CatFilter(Category.valueOf(listing.name), arrayList[pos].getStringToInt("ID")))
            }

            MusicXDefs.Listing.Year -> {
                // A year row's Top text is its year, read as a number.
                newFilters.add(
                    YearFilter(arrayList[pos].getStringToInt("Top")))
            }

            MusicXDefs.Listing.ImportTime -> {
                // Non-numeric or missing bounds become null and are passed to TimeFilter as null.
                val start = arrayList[pos].getString("start").toLongOrNull()
                val end = arrayList[pos].getString("end").toLongOrNull()
                newFilters.add(TimeFilter(start, end))
            }
            MusicXDefs.Listing.AlbumCD -> {
                // No filter is added; the child limits its song query with this CD number, and the
                // synthetic first row carries "-1".
                bundle.putString("CdNumber", arrayList[pos].getString("CdNumber"))
            }
            else -> TODO("invalid listing $listing !!")
        }

        // The current listing becomes the child's previousListing, and topLevelListing is handed
        // on unchanged.
        newFragment = if (selectorMode) {
                newSelector(mainActivity, bundle, newFilters, topLevelListing, listing, nextListing, arrayList[pos], selectCallback)
            } else {
                newInstance(mainActivity, bundle, newFilters, topLevelListing, listing, nextListing, arrayList[pos])
            }

        (activity as MainActivity).addAndShowFragment(newFragment)
    }

    /**
     * Hides the item for the current view so only the two other choices show. Example: Large shows
     * List and Small.
     */
    protected fun setCoverViewMenu(coverView: MusicXDefs.CoverView) {
        val menu = topContextNavView.menu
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

    fun onTopListingMenuClicked(itemId: Int) {
        mainActivity.onTopListingMenuClicked(itemId)
    }

    /**
     * Rebuilt each time, because the groups differ by mode: selector and add-song modes share
     * grp_playlistadd, and normal mode gets playback and database management.
     */
    override fun loadTopContextMenu() {
        val menu = topContextNavView.menu
        menu.clear()

        topContextNavView.inflateMenu(R.menu.grp_coverview)
        topContextNavView.inflateMenu(R.menu.grp_viewutil)
        if (selectorMode) {
            topContextNavView.inflateMenu(R.menu.grp_playlistadd)
        } else if (playlistAddSongMode) {
            topContextNavView.inflateMenu(R.menu.grp_playlistadd)
        } else {
            topContextNavView.inflateMenu(R.menu.grp_playback)
            topContextNavView.inflateMenu(R.menu.grp_musicdbmgr)
        }
    }

    /**
     * Ids are split into visible and hidden lists and applied in that order, so an id in both ends
     * up hidden.
     */
    override fun prepareTopContextMenuForShowing() {
        val hiddenIds = ArrayList<Int>()
        val visibleIds = ArrayList<Int>()

        setCoverViewMenu(coverView)
        if (selectorMode) {
            // Selection, song delete and add-song are removed while picking for a selector.
            hiddenIds.addAll(arrayOf(R.id.selectAll, R.id.clearAll, R.id.menu_itemctx_delete_song, R.id.playListAddSong))
            if (Global.devScanDB != true)
                hiddenIds.add(R.id.menu_itemctx_export)
        } else if (playlistAddSongMode) {
            hiddenIds.addAll(arrayOf(R.id.menu_itemctx_delete_song))
            if (Global.devScanDB != true)
                hiddenIds.add(R.id.menu_itemctx_export)
            if (mAdapter.hasCheckedItems()) {
                visibleIds.add(R.id.clearAll)
                hiddenIds.add(R.id.selectAll)
            } else {
                visibleIds.add(R.id.selectAll)
                hiddenIds.add(R.id.clearAll)
            }
        } else {
            // Cover-art search and add-to-playlist work only on checked rows, so they show only
            // when some exist.
            if (mAdapter.hasCheckedItems())
                visibleIds.add(R.id.menu_itemctx_search_coverart)
            else
                hiddenIds.add(R.id.menu_itemctx_search_coverart)
            // Exactly one of Select All and Clear All shows, based on whether anything is checked.
            if (mAdapter.hasCheckedItems()) {
                visibleIds.add(R.id.clearAll)
                hiddenIds.add(R.id.selectAll)
            } else {
                visibleIds.add(R.id.selectAll)
                hiddenIds.add(R.id.clearAll)
            }
            if (mAdapter.hasCheckedItems())
                visibleIds.add(R.id.menu_itemctx_add_to_playlist)
            else
                hiddenIds.add(R.id.menu_itemctx_add_to_playlist)

            if (Global.devSigma == true) {
                hiddenIds.add(R.id.menu_itemctx_replaygain)
                hiddenIds.add(R.id.menu_itemctx_clear_replaygain)
            }
        }
        // Partial loading, sorting and search are offered in every listing except AlbumCD.
        if (listing == MusicXDefs.Listing.AlbumCD) {
            hiddenIds.add(R.id.loadPartially)
            hiddenIds.add(R.id.optionalSort)
            hiddenIds.add(R.id.searchMenu)
        } else {
            visibleIds.add(R.id.loadPartially)
            visibleIds.add(R.id.optionalSort)
            visibleIds.add(R.id.searchMenu)
        }

        // Applies in every mode and overrides any earlier visibility for delete and export.
        if (Global.devScanDB == true) {
            hiddenIds.add(R.id.menu_itemctx_delete)
            hiddenIds.add(R.id.menu_itemctx_export)
        }

        setMenuVisible(visibleIds, topContextNavView.menu, true)
        setMenuVisible(hiddenIds, topContextNavView.menu, false)
        // The title shows the current page size. Example: 1000 gives the formatted "1000 items"
        // string, and 0 gives Load All.
        val menuItem = topContextNavView.menu.findItem(R.id.loadPartially)
        if (menuItem.isVisible){
            menuItem.setTitle(
                if (loadPartially <= 0)
                    mainActivity.getString(R.string.Load_All)
                else
                    mainActivity.getString(R.string.Load_Items_Msg_Format, loadPartially)
            )
        }
        val idsAccentColor = intArrayOf(R.id.optionReload,  R.id.clearPlay, R.id.selectAll)
        setRightMenuAccentAt(idsAccentColor)
    }

    /**
     * The index bar shows only for sorted listings with more than 100 loaded rows. Each row adds
     * the first character of its Top, or a space when Top is empty. Example: 150 rows give a
     * 150-character array.
     */
    private fun updateIndices() {
        if (sorting != MusicXDefs.Sorting.Default && arrayList.size > 100) {
            mRecyclerViewIndexBar.visibility = View.VISIBLE
            val indices = CharArray(arrayList.size)
            for(i in 0 until arrayList.size)
                indices[i] = arrayList[i].getString("Top").getOrElse(0) { ' ' }
            mRecyclerViewIndexBar.setBackDataForIndices(indices)
        } else {
            mRecyclerViewIndexBar.visibility = View.GONE
        }
    }

    private fun requestCategoryList() {
        // Captured before sending so the result callback can tell whether the user typed during
        // the request.
        val oldSearchKeyword = searchKeyword
        // Offset is the number of rows already loaded and the limit is loadPartially, so each call
        // fetches the next page.
        val sql = SqlQueryBuilder.buildCategoryQuery(listing, sorting, filters, searchKeyword, arrayList.size, loadPartially)
        doQuerySongRequest(listing == MusicXDefs.Listing.Album, sql,
            object : QuerySongResultListener {
                override fun onResult(listDic: ArrayList<Dictionary>) {
                    val oldsize = arrayList.size
                    arrayList.addAll(listDic)
                    mAdapter.notifyItemRangeInserted(oldsize, listDic.size)
                    // A short but non-empty page does not end paging; the next scroll gets an
                    // empty page and stops there.
                    if (listDic.size == 0 || loadPartially <= 0) {
                        endOfListing = true
                    }
                    updateIndices()
                    setTitle()

                    // The keyword changed during the request, so the page just appended matches
                    // the old search; reload() throws it away and starts again.
                    if(oldSearchKeyword != searchKeyword)
                        reload()
                }

                // Paging stops after a failure until reload() clears the flag.
                override fun onFail(msg: String) {
                    endOfListing = true
                    Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                }
            })
    }

    /**
     * One row per CD comes back. With two or more CDs the fragment becomes an AlbumCD listing
     * topped by an "all CDs" row. With one or none it becomes a Song listing and loads the songs.
     */
    private fun requestAlbumCDList() {
        doQuerySongRequest(false, SqlQueryBuilder.buildAlbumCdsQuery(filters),
            // if there are more than 1 Cd Numbers for an album.. add all AlbumCDs into listing
            // else just show all the songs in the album
            object : QuerySongResultListener {
                override fun onResult(listDic: ArrayList<Dictionary>) {
                    if (listDic.size > 1) {
                        listDic.forEach {
                            // Bot label rule: "Various" for more than one album artist; otherwise
                            // the album-artist names, a single artist's name, or "Various" for
                            // several artists.
                            val displayStr = if (it.getStringToInt("AlbumArtistCnt") > 1) {
                                "Various"
                            } else {
                                val albumArtist: Any? = it.getObject("AlbumArtistNames")
                                if (albumArtist != null) {
                                    albumArtist.toString()
                                } else if (it.getStringToInt("ArtistCnt") == 1) {
                                    it.getString("ArtistNames")
                                } else {
                                    "Various"
                                }
                            }
                            it.addString("Bot", displayStr)
                        }


                        // Synthetic first row with CdNumber "-1", using the first CD's ID and Top
                        // and the parent row's Bot; tapping it opens all CDs together.
                        val dic = Dictionary().apply {
                            addString("ID", listDic[0].getString("ID"))
                            addString("Top", listDic[0].getString("Top"))
                            addString("CdNumber", "-1")
                            addString("Bot", previousItemDictionary.getString("Bot"))
                        }

                        listDic.add(0, dic)
                        // Page size and image tag are reset for the new listing, since both are
                        // chosen per listing.
                        setListing(MusicXDefs.Listing.AlbumCD)
                        loadPartially = getPartialLoadCount(listing)

                        mAdapter.setImageTag(listing)
                        // All CDs arrive in one response, so paging stops here.
                        endOfListing = true
                        val oldsize = arrayList.size
                        arrayList.addAll(listDic)
                        mAdapter.notifyItemRangeInserted(oldsize, listDic.size)
                        updateIndices()
                        setTitle()
                    } else {
                        // The song query starts at offset arrayList.size, which is 0 after
                        // reload().
                        setListing(MusicXDefs.Listing.Song)
                        loadPartially = getPartialLoadCount(listing)
                        mAdapter.setImageTag(listing)
                        requestSongList()
                    }
                }

                override fun onFail(msg: String) {
                    endOfListing = true
                    Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                }
            })
    }

    /**
     * Same paging, end and keyword-change rules as requestCategoryList(), with the CD number added
     * to the filters.
     */
    private fun requestSongList() {
        val oldSearchKeyword = searchKeyword
        doQuerySongRequest(false, SqlQueryBuilder.buildSongsQuery(sorting, filters, cdNumber, searchKeyword, arrayList.size, loadPartially),
            object : QuerySongResultListener {
                override fun onResult(listDic: ArrayList<Dictionary>) {
                    val oldsize = arrayList.size
                    arrayList.addAll(listDic)
                    mAdapter.notifyItemRangeInserted(oldsize, listDic.size)
                    if (listDic.size == 0 || loadPartially <= 0) {
                        endOfListing = true
                    }
                    updateIndices()
                    setTitle()

                    if(oldSearchKeyword != searchKeyword)
                        reload()
                }
                override fun onFail(msg: String) {
                    endOfListing = true
                    Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                }
            })
    }

    /**
     * Plays one row; `where` follows the play-position codes in handleTopContextMenu. If
     * populateCmdForSelectedItems refuses the items, nothing is sent. Success is only logged.
     */
    fun playFromTopContextMenuWithSingleItem(where: Int, dic: Dictionary) {
        val cmd = MusicDBCmd("MusicDB", "Play")
        val arrDic = ArrayList<Dictionary>()
        arrDic.add(dic)
        if (!populateCmdForSelectedItems(arrDic, cmd, listing, filters, true)) {
            return
        }
        cmd.where = where
        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                // Prefers a non-empty "msg" from the server and falls back to the generic
                // request-error text.
                val msg = jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Adds one row to the playlist this fragment was opened for.
     */
    fun playlistAddSongTopContextMenuWithSingleItem(dic: Dictionary) {
        val cmd = MusicDBCmd("Playlist", "Add")
        val arrDic = ArrayList<Dictionary>()
        arrDic.add(dic)
        if (!populateCmdForSelectedItems(arrDic, cmd, listing, filters, true)) {
            return
        }
        cmd.plsID = plsId

        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                val msg = jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Without checks the command covers the whole listing: populateCmdForAll is given the parent
     * context and filters, not the loaded rows, so pages not yet fetched are included too.
     */
    private fun playFromTopContextMenuWithNoCheckedItems(where: Int) {
        val cmd = MusicDBCmd("MusicDB", "Play")
        populateCmdForAll(cmd, listing, previousListing, previousItemDictionary, filters, true)
        cmd.where = where
        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                val msg = jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Whole-listing variant for add-song mode, aimed at plsId.
     */
    private fun playlistAddSongTopContextMenuWithNoCheckedItems() {
        val cmd = MusicDBCmd("Playlist", "Add")
        populateCmdForAll(cmd, listing, previousListing, previousItemDictionary, filters, true)
        cmd.plsID = plsId
        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                val msg = jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Checked rows are reduced to their IDs before the command is filled.
     */
    private fun playFromTopContextMenuWithCheckedItems(where: Int) {
        val dicArr = getCheckedPlayArray()
        val cmd = MusicDBCmd("MusicDB", "Play")

        if (!populateCmdForSelectedItems(dicArr, cmd, listing, filters, true)) {
            return
        }

        cmd.where = where
        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                val msg = jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
            }
        })
    }

    private fun playlistAddSongTopContextMenuWithCheckedItems() {
        val dicArr = getCheckedPlayArray()
        val cmd = MusicDBCmd("Playlist", "Add")

        if (!populateCmdForSelectedItems(dicArr, cmd, listing, filters, true)) {
            return
        }

        cmd.plsID = plsId
        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                val msg = jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Returns true for ids handled here and false otherwise, so the caller can pass other menu ids
     * elsewhere.
     */
    @Throws(JsonProcessingException::class)
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        when(menuItem.itemId) {
            R.id.optionReload -> {
                reload()
                return true
            }
            R.id.playNow, R.id.playNext, R.id.playLast, R.id.clearPlay -> {
                // play position: 0 now, 1 last, 2 next, 3 clear and play
                val where = when(menuItem.itemId) {
                    R.id.playNow -> 0
                    R.id.playNext -> 2
                    R.id.playLast -> 1
                    else -> 3
                }
                // Checked rows take priority; without checks the whole listing is played.
                if (mAdapter.hasCheckedItems()) {
                    playFromTopContextMenuWithCheckedItems(where)
                } else {
                    playFromTopContextMenuWithNoCheckedItems(where)
                }
                return true
            }
            R.id.playListAddSong -> {
                if (mAdapter.hasCheckedItems())
                    playlistAddSongTopContextMenuWithCheckedItems()
                else
                    playlistAddSongTopContextMenuWithNoCheckedItems()
                return true
            }
            R.id.playListClose -> {
                mainActivity.removeSubMusicDBFragment()
                return true
            }
            // Only changes the cover view; setCoverView is inherited.
            R.id.coverLarge, R.id.coverList, R.id.coverSmall -> {
                setCoverView(when(menuItem.itemId) {
                    R.id.coverLarge -> MusicXDefs.CoverView.Large
                    R.id.coverSmall -> MusicXDefs.CoverView.Small
                    else -> MusicXDefs.CoverView.List
                })
                return true
            }
            R.id.selectAll -> {
                mAdapter.setAllChecked()
                return true
            }
            R.id.clearAll -> {
                mAdapter.clearCheckedItems()
                return true
            }
            // Sorting is cycled for this listing, and the list reloads from offset 0 in the new
            // order.
            R.id.optionalSort -> {
                cycleSorting(listing)
                reload()
                return true
            }
            // The chosen count is saved for this listing, applied, and the list reloaded, so the
            // new page size takes effect from the first page.
            R.id.loadPartially -> {
                LoadPartiallyDialog(mainActivity, loadPartially,
                    { loadCount ->
                        savePartialLoadCount(listing, loadCount)
                        loadPartially = loadCount
                        reload()
                    }
                ).show()
                return true
            }
            R.id.searchMenu -> {
                // The first tap opens the box filled with the current keyword; a tap while it is
                // open only focuses it and returns before another watcher is added.
                if (searchTitle.visibility != View.VISIBLE) {
                    textviewTitle.visibility = View.GONE
                    // Text is set before the watcher is attached, so restoring the keyword does
                    // not start a search.
                    searchTitle.setText(searchKeyword ?: "")
                    searchTitle.visibility = View.VISIBLE
                } else {
                    searchTitle.requestFocus()
                    return true
                }
                val searchTextWatcher = object: TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    // Each edit stores the keyword and restarts the 300 ms timer. Example: typing
                    // "abc" quickly sends three messages, but each removes the previous one, so
                    // one reload happens 300 ms after the last key.
                    override fun afterTextChanged(s: Editable?) {
                        val newSearchKeyword = s.toString()
                        searchKeyword = if (newSearchKeyword.isBlank()) null else newSearchKeyword
                        searchHandler.removeMessages(SearchHandler.MSG_DO_SEARCH)
                        searchHandler.sendEmptyMessageDelayed(SearchHandler.MSG_DO_SEARCH, 300)
                    }
                }
                searchTitle.addTextChangedListener(searchTextWatcher)
                searchTitle.requestFocus()
                searchTitle.onFocusChangeListener = object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        // On focus loss the watcher is removed and the box hidden, so a later
                        // reopen adds exactly one watcher. The keyword stays applied.
                        if (!hasFocus) {
                            searchTitle.removeTextChangedListener(searchTextWatcher)
                            searchTitle.visibility = View.GONE
                            textviewTitle.visibility = View.VISIBLE
                        }
                    }
                }
                return true
            }
            R.id.menu_itemctx_search_coverart -> {
                // Works on checked rows; doSearchCoverArt returns at once when the list is empty.
                doSearchCoverArt(mAdapter.getCheckedDictArray())
                return true
            }
            R.id.menu_itemctx_export -> {
                if (mAdapter.hasCheckedItems()) {
                    doExport(mAdapter.getCheckedDictArray())
                } else {
                    doExport()
                }
                return true
            }

            // Checked rows if any, otherwise a copy of all loaded rows. The copy stays intact when
            // reload() later clears arrayList.
            R.id.menu_itemctx_delete -> {
                val arrDic = if (mAdapter.hasCheckedItems()) {
                        mAdapter.getCheckedDictArray()
                    } else {
                        ArrayList(this.arrayList)
                }
                DeleteDialog(requireContext(), listing, arrDic, Dictionary(), filters,
                    object: ProgressDialogResultListener {
                        override fun onComplete(jsonObject: JSONObject?) {
                            // Reloads after the dialog completes so deleted rows disappear.
                            reload()
                        }
                    }).show()

                return true
            }

            R.id.menu_itemctx_add_to_playlist -> {
                // Does nothing without checked rows.
                if (mAdapter.hasCheckedItems())
                    doAddToPlayList(mAdapter.getCheckedDictArray())
                return true
            }
            R.id.menu_itemctx_replaygain -> {
                if (mAdapter.hasCheckedItems())
                    doReplayGain(true, mAdapter.getCheckedDictArray())
                else
                    doReplayGain(true)
                return true
            }

            R.id.menu_itemctx_clear_replaygain -> {
                if (mAdapter.hasCheckedItems())
                    doReplayGain(false, mAdapter.getCheckedDictArray())
                else
                    doReplayGain(false)
                return true
            }
        }

        return false
    }

    /**
     * An empty list means the whole listing, filled through populateCmdForAll. The event ID from
     * Global goes with the command. The failure path dismisses the progress dialog and shows the
     * server message.
     */
    fun doReplayGain(setReplayGain:Boolean, arrDic: ArrayList<Dictionary> = ArrayList()) {
        val action = if (setReplayGain)
            "GainSet"
        else
            "GainClear"
        val cmd = MusicDBCmd("MusicDB", action, null, Global.getEventId(mainActivity))

        if (arrDic.size > 0) {
            if (!populateCmdForSelectedItems(arrDic, cmd, listing, filters,false)) {
                return
            }
        } else {
            populateCmdForAll(cmd, listing, previousListing, previousItemDictionary, filters, false)
        }

        val dlg = ProgressDialog(mainActivity, null)
        dlg.show()
        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                dlg.dismiss()
                val msg = jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Opens a folder picker first. Example: picked path "/mnt/usb" with a selected item whose Path
     * is "Music" exports into "/mnt/usb/Music"; with no selected item, into "/mnt/usb".
     */
    fun doExport(arrDic: ArrayList<Dictionary> = ArrayList()) {
        val fr = BrowserFragment.newDirSelector(mainActivity, BrowserFragment.SelectorAction.ExportInto,
            { path: String, selectedItemDic: Dictionary? ->
                mainActivity.removeSelector()

                if (selectedItemDic == null)
                    requestExport(arrDic, path)
                else
                    requestExport(arrDic, "$path/${selectedItemDic.getString("Path")}")
            })
        mainActivity.addAndShowFragment(fr)
    }

    /**
     * Same selected-or-all rule as doReplayGain(); cmd.path holds the target folder.
     */
    fun requestExport(arrDic: ArrayList<Dictionary> = ArrayList(), exportInto: String) {
        val cmd = MusicDBCmd("MusicDB", "Export", null, Global.getEventId(mainActivity))

        if (arrDic.size > 0) {
            if (!populateCmdForSelectedItems(arrDic, cmd, listing, filters,false)) {
                return
            }
        } else {
            populateCmdForAll(cmd, listing, previousListing, previousItemDictionary, filters, false)
        }

        cmd.path = exportInto
        val dlg = ProgressDialog(mainActivity, null)
        dlg.show()
        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                dlg.dismiss()
                val msg = jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
            }
        })
    }




    /**
     * Returns (keyword, artist) for the cover-art search from the first row only. Songs under an
     * album use the album title. Artist-type listings give Top as artist, Genre gives Top as
     * keyword, and Mood, Folder and others give two empty strings.
     */
    private fun getSearchKeywords(arrDic: ArrayList<Dictionary>): Pair<String, String> {
        val dic = arrDic[0]
        val top = dic.getString("Top")
        val bot = dic.getString("Bot")
        return when (listing) {
            MusicXDefs.Listing.Song -> {
                if (previousListing == MusicXDefs.Listing.AlbumCD || previousListing == MusicXDefs.Listing.Album) {
                    Pair(previousItemDictionary.getString("Top"), bot)
                } else
                    Pair(top, bot)
            }
            MusicXDefs.Listing.Album -> Pair(top, bot)
            MusicXDefs.Listing.AlbumArtist -> Pair("", top)
            MusicXDefs.Listing.Genre -> Pair(top, "")
            MusicXDefs.Listing.Artist -> Pair("", top)
            MusicXDefs.Listing.Composer -> Pair("", top)
            else -> Pair("" ,"")
        }
    }

    /**
     * Opens the cover-art search overlay for the given rows. The keywords come from the first row.
     */
    fun doSearchCoverArt(arrDic: ArrayList<Dictionary>) {
        if (arrDic.size == 0)
            return

        val view: OverlaySearchCoverArt =
            LayoutInflater.from(mainActivity).inflate(R.layout.overlay_searchcoverart, overlayWindow, false) as OverlaySearchCoverArt

        val searchKeywords = getSearchKeywords(arrDic)
        val searchKeyword = searchKeywords.first
        val searchArtist = searchKeywords.second

        view.setSearchKeyword(searchKeyword)
        view.setSearchArtist(searchArtist)
        view.setFromListing(listing)

        if (arrDic.isEmpty())
            arrDic.addAll(arrayList)

        // Confirming closes and empties the overlay. Art is sent only if at least one URL is
        // non-blank, so a blank confirmation acts as cancel.
        view.setCloseHandler(object : OverlaySearchCoverArt.CloseHandler {
            override fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean) {
                overlayWindow.visibility = View.GONE
                overlayWindow.removeAllViews()
                if (imageUrl.isNotBlank() || thumbUrl.isNotBlank()) {
                    requestSetCoverArt(imageUrl, thumbUrl, isAlbumArtOnly, arrDic)
                }
            }
        })

        overlayWindow.addView(view)
        overlayWindow.visibility = View.VISIBLE
    }

    /**
     * Swaps the info overlay for a search overlay, then swaps back on confirm. The new art goes
     * only to the info view; nothing is sent to the server here.
     */
    fun doSearchCoverArtFromInfoView(infoView: OverlayInfoView, keyword: String, artist: String) {
        val view: OverlaySearchCoverArt =
            LayoutInflater.from(mainActivity).inflate(R.layout.overlay_searchcoverart, overlayWindow, false) as OverlaySearchCoverArt
        view.setSearchKeyword(keyword)
        view.setSearchArtist(artist)
        view.setFromListing(listing)

        view.setCloseHandler(object : OverlaySearchCoverArt.CloseHandler {
            override fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean) {
                overlayWindow.removeView(view)
                overlayWindow.addView(infoView)
                if (imageUrl.isNotBlank() || thumbUrl.isNotBlank()) {
                    infoView.setNewCoverArt(thumbUrl, imageUrl)
                }
            }
        })

        overlayWindow.addView(view)
        overlayWindow.visibility = View.VISIBLE
    }

    /**
     * Builds a SetArt command whose Cmd2 and IDs depend on the listing. Song and full Album art
     * are sent through a progress dialog; category art and album-only art are sent directly.
     * Listings not named here return without sending anything.
     */
    fun requestSetCoverArt(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean, arrDic: ArrayList<Dictionary>) {
        val jsonCmd = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "MusicDB", "SetArt")
        var isSendSync = true
        when (listing) {
            MusicXDefs.Listing.Song -> {
                // Songs accept several IDs at once, sent as a JSON array.
                val lstSongId = dictGetIntList(arrDic, "ID")
                jsonCmd.put("Cmd2", "Song")
                jsonCmd.put("IDs", JSONArray(lstSongId))
            }
            MusicXDefs.Listing.Album -> {
                if (arrDic.size > 1)
                    TODO("setart/genre can have only on ID")
                // Album-only art is set on the Album category; otherwise the album command applies
                // it more widely.
                if (isAlbumArtOnly) {
                    jsonCmd.put("Cmd2", "Cat")
                    jsonCmd.put("ID", arrDic[0].getStringToInt("ID"))
                    jsonCmd.put("Cat", listing.name)
                    isSendSync = false
                } else {
                    jsonCmd.put("Cmd2", "Album")
                    jsonCmd.put("ID", arrDic[0].getStringToInt("ID"))
                }
            }
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> {
                if (arrDic.size > 1)
                    TODO("setart/genre can have only on ID")
                jsonCmd.put("Cmd2", "Cat")
                jsonCmd.put("ID", arrDic[0].getStringToInt("ID"))
                jsonCmd.put("Cat", listing.name)
                isSendSync = false
            }
            else -> {
                return
            }
        }

        // Both URLs go in a nested CoverArt object under the keys the server reads.
        val jsonObjCA = JSONObject()
        jsonObjCA.put("ImageUrl", imageUrl)
        jsonObjCA.put("ThumUrl", thumbUrl)
        jsonCmd.put("CoverArt", jsonObjCA)

        if (isSendSync) {
            val cmdStr = jsonCmd.toString()
            sendCmdWithProgressDialog(cmdStr, object: ProgressDialogResultListener {
                override fun onComplete(jsonObject: JSONObject?) {
                    // Either path redraws the rows so the new art is loaded.
                    mAdapter.notifyDataSetChanged()
                }
            })
        } else {
            val cmdStr = jsonCmd.toString()
            sendCmd(cmdStr, object: ResultListener {
                override fun onResult(jsonObj: JSONObject) {
                    mAdapter.notifyDataSetChanged()
                }

                override fun onFail(jsonObj: JSONObject?) {
                    // Falls back to "unknown error" when there is no body or no "msg" key.
                    val msg = if (jsonObj == null || !jsonObj.has("msg")) {
                        "unknown error"
                    } else
                        jsonObj.getString("msg")
                    Util.toast(mainActivity, msg, Toast.LENGTH_LONG)
                }
            })
        }
    }

    /**
     * Fetches one row again by ID (offset 0, limit 1, no keyword) and passes it to onUpdate; an
     * empty result or a failure only logs.
     */
    fun requestSingleListing(itemId: Int, onUpdate: (Dictionary)-> Unit) {
        when (listing) {
            MusicXDefs.Listing.Song -> {
                // Song refresh keeps the parent filters and adds a song-ID filter, so the row is
                // read in the same context.
                val newFilters = ArrayList<BaseFilter>(filters?.size ?: 1)
                if (filters != null)
                    newFilters.addAll(filters!!)
                newFilters.add(SongIDFilter(itemId))

                doQuerySongRequest(false, SqlQueryBuilder.buildSongsQuery(sorting, newFilters, cdNumber, null,0, 1),
                    object : QuerySongResultListener {
                        override fun onResult(listDic: ArrayList<Dictionary>) {
                            if (listDic.size > 0)
                                onUpdate(listDic[0])
                        }

                        override fun onFail(msg: String) {
                            WLog.e(msg)
                        }
                    })
            }
            MusicXDefs.Listing.Album,
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> {
                // Category refresh filters only by its own ID; the parent filters are not used.
                val newFilters = ArrayList<BaseFilter>(1)
                newFilters.add(CatFilter(Category.valueOf(listing.name), itemId))
                val sql = SqlQueryBuilder.buildCategoryQuery(listing, sorting, newFilters,null,0, 1)
                doQuerySongRequest(listing == MusicXDefs.Listing.Album, sql,
                    object : QuerySongResultListener {
                        override fun onResult(listDic: ArrayList<Dictionary>) {
                            if (listDic.size > 0)
                                onUpdate(listDic[0])
                        }

                        override fun onFail(msg: String) {
                            WLog.e(msg)
                        }
                    })
            }
            else -> {}
        }
    }

    /**
     * Opens a playlist picker. Choosing a playlist closes the picker and adds the given rows to
     * the chosen playlist's ID.
     */
    fun doAddToPlayList(arrDic: ArrayList<Dictionary>) {
        if (arrDic.size <= 0) {
            WLog.e("arrDic.size <= 0")
            return
        }

        val to = PlayListFragment.newSelectorInstance( mainActivity, Bundle(), { selectedDic: Dictionary ->
            mainActivity.removeSelector()
            val cmd = MusicDBCmd("Playlist", "Add")
            if (populateCmdForSelectedItems(arrDic, cmd, listing, filters, true)) {
                cmd.plsID = selectedDic.getStringToInt("ID")
                sendMusicDBCmd(cmd, object: ResultListener {
                    override fun onResult(jsonObj: JSONObject) {
                        WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
                    }
                    override fun onFail(jsonObj: JSONObject?) {
                        val msg = jsonObj?.optString("msg")?.takeIf { it.isNotEmpty() } ?: mainActivity.getString(R.string.Request_Error_Msg)
                        Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                    }
                })
            }
        })
        mainActivity.addAndShowFragment(to)
    }

    companion object {
        /**
         * Sets every lateinit property that init() reads and takes the right-hand menu view and
         * its divider decoration from mainActivity. It must be used instead of a bare constructor.
         */
        fun newInstance(mainActivity: MainActivity, bundle: Bundle, filters: ArrayList<out BaseFilter>?, topLevelListing: MusicXDefs.Listing,
                        previousListing: MusicXDefs.Listing, listing: MusicXDefs.Listing, previousItemDictionary: Dictionary): SubFragment {
            val fragment = SubFragment()
            fragment.arguments = bundle
            fragment.mainActivity = mainActivity
            fragment.listing = listing
            fragment.previousListing = previousListing
            fragment.topLevelListing = topLevelListing
            fragment.previousItemDictionary = previousItemDictionary
            val menuRightDividerItemDecorationPair = mainActivity.rightNavigationView
            fragment.topContextNavView = menuRightDividerItemDecorationPair.first
            fragment.menuRightDividerItemDecoration = menuRightDividerItemDecorationPair.second
            fragment.filters = filters
            return fragment;
        }

        /**
         * Same as newInstance, plus the callback that receives the picked row.
         */
        fun newSelector(mainActivity: MainActivity, bundle: Bundle, filters: ArrayList<out BaseFilter>?, topLevelListing: MusicXDefs.Listing,
                        previousListing: MusicXDefs.Listing, listing: MusicXDefs.Listing, previousItemDictionary: Dictionary,
                        selectorCallback: ((selectedDic: Dictionary) -> Unit)?): SubFragment {
            val fragment = SubFragment.newInstance(mainActivity, bundle, filters, topLevelListing, previousListing, listing, previousItemDictionary)
            fragment.selectCallback = selectorCallback
            return fragment
        }
    }
}
