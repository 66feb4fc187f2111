/*
 * Shows the server's play queue as a paged, drag-sortable list and sends the user's actions on it
 * back to the server. requestListing posts a Play/List command with the current TS and the count
 * of rows already held, and RequestListingListener appends the returned rows to arrayList. It then
 * notifies the adapter and records the now-playing index, source name and TS. reload empties the
 * list and starts again from index 0; visibility changes and newTs choose between a reload and a
 * plain scroll by comparing TS values with lastTsViewed. Taps, drags and menu choices become
 * Play/Index, Play/Swap, Play/Del and query requests, and song info and cover-art search open as
 * overlays.
 */
package com.zalvavio.musicxandroid.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.adapter.ListingAdapterInterface
import com.zalvavio.musicxandroid.adapter.ListingItemDecoration
import com.zalvavio.musicxandroid.adapter.PlayQueueAdapter
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.NavigationViewItemDecoration
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.BaseFragment
import com.zalvavio.musicxandroid.fragment.PlayListFragment
import com.zalvavio.musicxandroid.fragment.view.OverlayInfoView
import com.zalvavio.musicxandroid.fragment.view.OverlaySearchCoverArt
import com.zalvavio.musicxandroid.helper.OnStartDragListener
import com.zalvavio.musicxandroid.helper.SimpleItemTouchHelperCallback
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import kotlin.math.max

/**
 * A listing view whose adapter reads arrayList directly, so every change to that list must be
 * followed by a matching adapter notify call.
 */
class PlayQueueView : BaseView {
    companion object {
        //length from bottom to request more listing
        private const val visibleThreshold = 30
    }
    /**
     * Set to false by reload and to true by the listing response, either from docTotal or when an
     * empty page arrives; while true, the scroll listener sends no further page requests.
     */
    internal var endOfListing = false
    private lateinit var gridLayoutManager: GridLayoutManager
    internal lateinit var mAdapter: PlayQueueAdapter
    private lateinit var mItemTouchHelper: ItemTouchHelper
    /**
     * This same instance is handed to PlayQueueAdapter, so the adapter and this view share one
     * list; replacing it instead of mutating it would detach the adapter.
     */
    internal val arrayList = ArrayList<Dictionary>()
    /**
     * Toggled by the adapter's drag callbacks; setNowPlaying skips its auto-scroll while this is
     * true so a drag in progress is not yanked away.
     */
    internal var isDragging = false
    /**
     * Copied from SrcMusicDB in each listing response; it gates the add-to-playlist and
     * play-related actions in both menus and in doPlayRelated.
     */
    internal var isSourceMusicDB = false
    internal var source = ""
    /**
     * -1 means no TS seen yet. It is updated from the TS of listing responses and of successful
     * swaps, and compared in onVisibilityChanged and newTs to decide whether to reload.
     */
    internal var lastTsViewed = -1
    /**
     * Starts true, so setNowPlaying and newTs do nothing visible until the first visibility change
     * reports VISIBLE.
     */
    private var viewIsInvisible = true
    /**
     * Replaced in init by the stored "loadcount_playqueue" value, which defaults to 0. A value of
     * 0 or less means load all; otherwise it is the page size, sent as at least 25.
     */
    internal var loadPartially = 1000
    private var coverView = MusicXDefs.CoverView.List
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Assigned in the init block after init() has run; the click listener set in init() reads it
     * only when tapped, so it is set by then.
     */
    private val topCtxMenuHandler : View.OnClickListener

    init {
        addView(FrameLayout.inflate(context, R.layout.fragment_listing, null))
        //remove bottom margin of the RecyclerView frame
        val mRecyclerViewFrame = findViewById<FrameLayout>(R.id.mRecyclerViewFrame)
        // The cast requires the frame's parent in fragment_listing to be a LinearLayout; any other
        // parent throws here.
        val parms = (mRecyclerViewFrame.layoutParams) as LinearLayout.LayoutParams
        parms.bottomMargin = 0
        mRecyclerViewFrame.layoutParams = parms
        init()
        topCtxMenuHandler = TopContextMenuClickListener(this, context)
    }
    
    /**
     * Example: lastTsViewed 5 and a stored ts of "5" only scroll to the playing row. A stored "7",
     * or a lastTsViewed still at -1, reloads the whole queue.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        viewIsInvisible = visibility != View.VISIBLE

        //refresh playqueue on switching ts
        if(!viewIsInvisible){
            val tsString = Util.loadSharedPreferences(context, "ts")
            // A missing or non-numeric stored ts becomes -1, which can never equal a lastTsViewed
            // of 0 or more, so it always leads to a reload.
            val newTsViewed = tsString?.toIntOrNull() ?: -1
            if(lastTsViewed >= 0 && newTsViewed == lastTsViewed){
                //ts unchanged: only jump to the playing item
                findViewById<RecyclerView>(R.id.mRecyclerView).scrollToPosition(mAdapter.nowPlaying)
            }else {
                reload()
            }
        }
    }

    //setting to show either showing from and returning to Listing or from NowPlay Slide
    enum class BackTo {
        Listing, NowPlay
    }
    private var backTo = BackTo.Listing
    fun setBackTo(backTo: BackTo){
        this.backTo = backTo
    }
    //on master ts changed
    fun newTs(ts:Int){
        if(!viewIsInvisible && ts != lastTsViewed){
            reload()
        }
    }
    
    /**
     * Does nothing when the mode is unchanged; otherwise it persists the enum name under
     * "cover_playqueue" and resizes the grid.
     */
    internal fun saveCoverView(newCoverView: MusicXDefs.CoverView){
        if(coverView != newCoverView) {
            val ctx = context.applicationContext
            Util.saveSharedPreferences_string(ctx, "cover_playqueue", newCoverView.name)
            coverView = newCoverView
            recalculateSpanCount()
        }
    }
    
    /**
     * A missing key, or a stored name that valueOf rejects, falls back to List.
     */
    private fun loadCoverView():MusicXDefs.CoverView{
        val ctx = context.applicationContext
        val str = Util.loadSharedPreferences(ctx, "cover_playqueue") ?: return MusicXDefs.CoverView.List
        return try {
            MusicXDefs.CoverView.valueOf(str)
        }catch(e : Exception) {
            MusicXDefs.CoverView.List
        }
    }
    
    /**
     * Order matters: setupRecyclerViewAdapter creates gridLayoutManager and mAdapter, and
     * recalculateSpanCount reads both, so reversing them would throw on the uninitialised lateinit
     * fields. The !! requires the context to resolve to the main activity.
     */
    private fun init() { // Initializes View
        val mainActivity = Util.getMainActivity(context)!!
        findViewById<LinearLayout>(R.id.backView).setOnClickListener {
            when (backTo) {
                BackTo.Listing -> mainActivity.closeNowPlay()
                BackTo.NowPlay -> mainActivity.toggleSlidingPlaylist(true)
            }
        }
        findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener { topCtxMenuHandler.onClick(it) }
        loadPartially = Util.loadSharedPreferencesInt(mainActivity, "loadcount_playqueue", 0)
        setupRecyclerViewAdapter()
        coverView = loadCoverView()
        setTitle()
        recalculateSpanCount()
    }
    
    /**
     * A blank source gives the plain Play_Queue title; otherwise the source name is appended after
     * " : ".
     */
    fun setTitle(){
        if(!source.isBlank()) {
            findViewById<TextView>(R.id.textviewTitle).text =
                "${context.getString(R.string.Play_Queue)} : $source"
        }else {
            findViewById<TextView>(R.id.textviewTitle).text =
                context.getString(R.string.Play_Queue)
        }
    }
    
    /**
     * The span count is given to both the layout manager and the adapter so row layout and grid
     * columns agree.
     */
    fun recalculateSpanCount(){
        val ctx = context.applicationContext
        val spanCount = MusicXDefs.calculateSpanCount(ctx, coverView)
        gridLayoutManager.spanCount = spanCount
        mAdapter.spanCount = spanCount
    }
    
    private fun getGridLayoutManager(): GridLayoutManager {
        // Starts with a single span; recalculateSpanCount sets the real count once the cover mode
        // is known.
        return GridLayoutManager(context, 1, RecyclerView.VERTICAL, false)
    }
    
    /**
     * Offers the two cover modes not currently in use, plus selection actions that depend on
     * whether anything is checked. Example: Small mode with nothing checked shows coverList,
     * coverLarge, jumpToPlaying, loadPartially and selectAll.
     */
    internal fun setupTopContextMenu(menu: Menu, itemDecorator: NavigationViewItemDecoration){
        //visible menu items
        val visibleItems = ArrayList<Int>()
        if(coverView != MusicXDefs.CoverView.List)
            visibleItems.add(R.id.coverList)
        if(coverView != MusicXDefs.CoverView.Small)
            visibleItems.add(R.id.coverSmall)
        if(coverView != MusicXDefs.CoverView.Large)
            visibleItems.add(R.id.coverLarge)
        if(mAdapter.hasCheckedItems()){
            visibleItems += listOf(R.id.jumpToPlaying, R.id.loadPartially, R.id.clearAll, R.id.removeSelected)
        }else{
            visibleItems += listOf(R.id.jumpToPlaying, R.id.loadPartially, R.id.selectAll)
        }
        if(isSourceMusicDB)
            visibleItems.add(R.id.addToPlaylist)
        setMenuVisible(visibleItems, menu)
        //load partially
        val msg = if(loadPartially <= 0) context.getString(R.string.Load_All) else context.getString(R.string.Load_Items_Msg_Format, loadPartially)
        val toggleItem = menu.findItem(R.id.loadPartially)
        if(toggleItem.isVisible) {
            toggleItem.title = msg
        }
        itemDecorator.setAccentAtMenuId(intArrayOf(R.id.jumpToPlaying), menu)
    }
    
    private fun onItemClick(pos:Int, it: View){
        requestPlaySong(pos)
    }
    
    /**
     * The remove entry is left off for the row that is currently playing, so that row cannot be
     * deleted from its own menu.
     */
    private fun setupItemContextMenu(position: Int, menu: Menu, itemDecorator: NavigationViewItemDecoration){
        //visible menu items
        val visibleItems = ArrayList<Int>()
        visibleItems += listOf(R.id.menu_itemctx_play_now, R.id.menu_itemctx_song_info)
        if(isSourceMusicDB)
            visibleItems += listOf(R.id.menu_itemctx_add_to_playlist, R.id.menu_itemctx_play_related)
        if(position != mAdapter.nowPlaying)
            visibleItems.add(R.id.removeSelected)
        setMenuVisible(visibleItems, menu)
        itemDecorator.setAccentAtMenuId(intArrayOf(), menu)
    }
    
    /**
     * buildItemContextPopupNavView may return null, in which case nothing is shown. The row's menu
     * anchor is marked visible while the popup is open and cleared by the dismiss listener.
     */
    private fun onItemMore(pos: Int, it: View){
        val window = buildItemContextPopupNavView(R.menu.playqueue_itemctx, {menu:Menu, itemDecoration: NavigationViewItemDecoration ->
            setupItemContextMenu(pos, menu, itemDecoration)
        }, {item:MenuItem ->
            when(item.itemId){
                R.id.menu_itemctx_play_now -> { requestPlaySong(pos) } //Play Now
                R.id.menu_itemctx_add_to_playlist -> {
                    val arrDict = ArrayList<Dictionary>()
                    arrDict.add(arrayList[pos])
                    doAddToPlaylist(arrDict)
                }//Add to Playlist
                R.id.menu_itemctx_song_info -> doSongInfo(pos)
                // The now-playing check is repeated because playback can move to this row while
                // the popup is open.
                R.id.removeSelected -> if(pos != mAdapter.nowPlaying){ doRemoveSelected(arrayOf(pos)) }
                R.id.menu_itemctx_play_related -> {
                    doPlayRelated(arrayList[pos])
                }
                else ->  {
                    // Any other menu id only shows a placeholder toast.
                    Util.toast(context.applicationContext, "Coming soon...", Toast.LENGTH_LONG)
                }
            }
            // Returning true marks every selection as handled.
            true
        })
        if(window != null){
            window.setOnDismissListener(PopupWindow.OnDismissListener {mAdapter.setItemCtxMenuAnchorVisible(pos, false) })
            showItemContextPopupWindow(findViewById<RecyclerView>(R.id.mRecyclerView), pos, window)
            mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }

    private fun getNewAdapter(): PlayQueueAdapter{
        val lai = object: ListingAdapterInterface {
            override fun onClick(pos: Int, it:View) {
                // Once any row is checked the list is in selection mode, so a tap toggles that row
                // instead of playing it.
                if(mAdapter.hasCheckedItems()) // is selection mode?
                    mAdapter.toggleChecked(pos)
                else
                    onItemClick(pos, it)
            }

            override fun onClickMore(pos:Int, it: View) {
                onItemMore(pos, it)
            }

            override fun onLongClick(pos: Int) {
                mAdapter.toggleChecked(pos)
            }

            override fun onStartDragging(pos: Int) {
                isDragging = true
            }

            override fun onStopDragging(pos: Int) {
                isDragging = false
            }

            // Each move the adapter reports is sent to the server as a Src/Dst swap; the list is
            // not reloaded here.
            override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                requestPlayQueueSwap(fromPosition, toPosition)
            }
        }
        val sodl = object: OnStartDragListener{
            override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
                // Drag handles in rows start drags through mItemTouchHelper, which
                // installAdapterToRecyclerView must have created before any drag begins.
                mItemTouchHelper.startDrag(viewHolder)
            }
        }
        return PlayQueueAdapter(context, R.layout.row_layout, arrayList, lai, sodl)
    }

    /**
     * Builds a fresh adapter over arrayList and attaches a new ItemTouchHelper that uses it for
     * drag and drop.
     */
    private fun installAdapterToRecyclerView(){
        mAdapter = getNewAdapter()
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        mAdapter.setRecyclerView(findViewById(R.id.mRecyclerView))
        //drag-drop feature
        val callback: ItemTouchHelper.Callback = SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.mRecyclerView))
    }

    private fun setupRecyclerViewAdapter() {
        findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if(endOfListing)
                    return // do not request more if no more to fetch
                // Despite its name, this holds the position of the last visible row, not a count.
                val visibleItemCount: Int = gridLayoutManager.findLastVisibleItemPosition()
                // skip while any request is in progress
                if (!HttpRequestPostJson.isAnyInProgress()) {
                    // Example: 120 rows with row 95 the last visible gives 120 <= 95 + 30, so the
                    // next page is requested.
                    if (mAdapter.itemCount <= (visibleItemCount + visibleThreshold)) {
                        //fetch the next page when the user gets near the end of the list
                        requestListing()
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            }
        })

        // The layout manager is set before the decoration, which takes it as an argument, and
        // before the adapter is installed.
        gridLayoutManager = getGridLayoutManager()
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = gridLayoutManager

        //add divider item decoration
        findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(ListingItemDecoration(context, gridLayoutManager, R.drawable.divider_1dp_lightgray))

        installAdapterToRecyclerView()
    }

    //clears the listing and requests it again
    internal fun reload(){
        val url = Util.loadSharedPreferences(context, "url")
        if (url.isNullOrBlank()) return // no server url, can't request
        endOfListing = false
        arrayList.clear()
        mAdapter.clearCheckedItems(false)
        findViewById<RecyclerView>(R.id.mRecyclerView).scrollToPosition(0)
        mAdapter.notifyDataSetChanged()
        requestListing()
    }

    // Converts JSONArray to ArrayList<Dictionary>
    internal fun getArrayDictFromListing(jsonArray: JSONArray): ArrayList<Dictionary>{
        val arr = ArrayList<Dictionary>(jsonArray.length())
        for(i in 0 until jsonArray.length()){
            val jobj = jsonArray.getJSONObject(i)
            val dict = Dictionary()
            val it = jobj.keys()
            while(it.hasNext()){
                val key = it.next()
                val value = jobj.getString(key)
                dict.addString(key, value)
            }
            arr.add(dict)
        }
        return arr
    }
    /**
     * Reads the key, "ID" by default, from each row with getStringToInt and keeps the order of
     * arrDic.
     */
    fun dictGetIntList(arrDic: ArrayList<Dictionary>, key: String = "ID"): ArrayList<Int>{
        val newArr = ArrayList<Int>()
        for( i in arrDic.indices) {
            val v = arrDic[i].getStringToInt(key)
            newArr.add(v)
        }
        return newArr
    }

    /**
     * Example: 200 rows held and loadPartially 100 send Index 200, LoadAll false and PageCnt 100.
     * A loadPartially of 0 sends LoadAll true with PageCnt 25, and 10 is raised to 25.
     */
    internal fun requestListing(){
        val sendObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Play","List")
        val ts = Util.loadSharedPreferences(context, "ts")
        val int_ts = ts?.toIntOrNull() ?: -1
        sendObj.put("TS", int_ts)
        sendObj.put("Index",arrayList.size)
        sendObj.put("LoadAll",loadPartially <= 0) // loadAll option for playqueue
        sendObj.put("PageCnt",max(loadPartially, 25)) // page count for lazy load
        HttpRequestPostJson.buildDefault(context, sendObj, RequestListingListener(this)) // request play list
    }
    
    /**
     * The caller has already taken infoView off the overlay. Confirming shows the play queue,
     * swaps the search view back for infoView, and passes the new art on only when at least one
     * url is non-blank.
     */
    private fun doSearchCoverArtFromInfoView(infoView: OverlayInfoView, keyword: String, artist: String){
        val ctx = context
        val mainActivity = Util.getMainActivity(ctx)!!
        val view = LayoutInflater.from(ctx).inflate(R.layout.overlay_searchcoverart, findViewById<FrameLayout>(R.id.overlayWindow), false) as OverlaySearchCoverArt
        view.setSearchKeyword(keyword)
        view.setSearchArtist(artist)
        view.setFromListing(MusicXDefs.Listing.Song)
        view.setShowFragmentExtraHandler(CloseNowPlayAction(mainActivity))
        view.setCloseHandler(object : OverlaySearchCoverArt.CloseHandler {
            override fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly:Boolean) {
                mainActivity.showPlayQueue() // show play queue
                findViewById<FrameLayout>(R.id.overlayWindow).removeView(view) // remove search cover art view
                findViewById<FrameLayout>(R.id.overlayWindow).addView(infoView) // re-add back song info page on closing
                if (imageUrl.isNotBlank() || thumbUrl.isNotBlank()) {
                    infoView.setNewCoverArt(thumbUrl, imageUrl)
                }
            }
        })
        findViewById<FrameLayout>(R.id.overlayWindow).addView(view)
        findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }
    
    /**
     * Opens the song-info overlay for queue position pos. Closing hides and empties the overlay,
     * then reloads the queue if the info view asks for a library update.
     */
    private fun doSongInfo(pos: Int){
        val infoView = LayoutInflater.from(context).inflate(R.layout.overlay_info, findViewById<FrameLayout>(R.id.overlayWindow), false) as OverlayInfoView
        findViewById<FrameLayout>(R.id.overlayWindow).addView(infoView)
        findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
        infoView.setCloseHandler{requestUpdateLibrary: Boolean -> //closing
            findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            findViewById<FrameLayout>(R.id.overlayWindow).removeView(infoView)
            if(requestUpdateLibrary)
                reload()
        }
        infoView.setCovarArtSearchRequestHandler{ view: OverlayInfoView, keyword: String, artist: String ->
            findViewById<FrameLayout>(R.id.overlayWindow).removeView(view)
            doSearchCoverArtFromInfoView(view, keyword, artist)
        }
        infoView.startSongPlayQueue(pos)
    }
    
    /**
     * Asks the server to play queue index pos and changes nothing locally; failures are shown as a
     * toast with the server's msg.
     */
    private fun requestPlaySong(pos: Int){
        val sendObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Play","Index")
        sendObj.put("Index", pos)
        HttpRequestPostJson.buildDefault(context, sendObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener{
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if(!parsingJsonObj.optBoolean("success")){
                    val msg = parsingJsonObj.optString("msg")
                    Util.toast(context, msg, Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(context, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * The !! throws if no server url is stored. On success the returned TS is stored in
     * lastTsViewed, so a later newTs carrying that same TS does not reload a list the drag has
     * already rearranged.
     */
    private fun requestPlayQueueSwap(fromPosition:Int, toPosition:Int){
        val sendObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Play","Swap")
        sendObj.put("Src",fromPosition)
        sendObj.put("Dst",toPosition)

        val serverUrl = Util.loadSharedPreferences(context, "url")!!
        HttpRequestPostJson(serverUrl,0,sendObj,object : HttpRequestPostJson.HHttpRequestPostJsonListener{
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if(parsingJsonObj.optBoolean("success")) {
                    lastTsViewed = parsingJsonObj.optInt("TS", -1)
                } else{
                    val msg = parsingJsonObj.optString("msg")
                    Util.toast(context, msg, Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(context, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * The adapter's marker is always updated, but the list scrolls to it only when the view is
     * visible and no drag is under way.
     */
    fun setNowPlaying(position: Int) {
        mAdapter.nowPlaying = position
        if(!isDragging && !viewIsInvisible){
            findViewById<RecyclerView>(R.id.mRecyclerView).scrollToPosition(position)
        }
    }

    /**
     * Closes the now-playing screen and opens the playlist picker, whose handler receives the
     * given songs.
     */
    fun doAddToPlaylist(arrayDict: ArrayList<Dictionary>){
        val mainActivity = Util.getMainActivity(context)!!
        mainActivity.closeNowPlay()
        mainActivity.addAndShowFragment(PlayListFragment.newSelectorInstance(mainActivity, Bundle(), AddToPlaylistHandler(this, arrayDict, mainActivity)))
    }

    /**
     * Sorts the caller's array in place before sending it as Indexes along with the current
     * EventID. Success is tested as the string "true", then the queue is reloaded.
     */
    internal fun doRemoveSelected(indices : Array<Int>) {
        val sendObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Play", "Del")
        indices.sort() // sort in ascending order
        sendObj.put("Indexes", JSONArray(indices))
        sendObj.put("EventID", Global.getEventId(context))
        HttpRequestPostJson.buildLoading(context, sendObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener{
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if(parsingJsonObj.optString("success") == "true") {
                    val msg = String.format("Removed %d Songs", indices.size)
                    Util.toast(context, msg, Toast.LENGTH_LONG)
                    reload()
                }
            else{
                    val msg = parsingJsonObj.optString("msg", "Unknown error")
                    Util.toast(context, msg, Toast.LENGTH_LONG)
                }
            }
            override fun httpRequestError() {
                Util.toast(context, "Unknown error", Toast.LENGTH_LONG)
            }
        }).start()
    }

    // do Query/Song sql
    internal fun doQuerySongRequest(sql: String, listener: BaseFragment.QuerySongResultListener){
        // Runs on the application context. A reply without success goes to onFail with its msg,
        // and a reply whose Result is not an array gives an empty result.
        val sendObj = HttpRequestPostJson.buildJsonObjectCmd1(context.applicationContext, "Query", "Song")
        sendObj.put("As", true)
        sendObj.put("Al", false)
        sendObj.put("Sql", sql)
        WLog.e("doQuerySongRequest : $sendObj")

        val task = HttpRequestPostJson.buildLoading(context.applicationContext, sendObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if(!parsingJsonObj.optBoolean("success")) {
                    val errMsg = parsingJsonObj.optString("msg", "unknown error")
                    listener.onFail(errMsg)
                    return
                }

                if(parsingJsonObj.opt("Result") is JSONArray) {
                    try {
                        val newArr = ArrayList<Dictionary>(parsingJsonObj.getJSONArray("Result").length())
                        newArr.addAll(getArrayDictFromListing(parsingJsonObj.getJSONArray("Result")))
                        listener.onResult(newArr)
                    }catch (e:Exception){
                        WLog.a(e, "error: ..")
                        listener.onFail("error: ${e.message}")
                    }
                } else {
                    listener.onResult(ArrayList(0))
                }
            }

            override fun httpRequestError() {
                listener.onFail("communication error.")
            }
        })
        task.start()
    }

    /**
     * Reads the artist, album, composer and genre ids from the queried row through getStringToInt
     * and builds one count query for each.
     */
    private fun doPlayRelatedGetMenuDetails(dictSong: Dictionary, dictSongInfo: Dictionary){
        val artistId = dictSongInfo.getStringToInt("ArtistID")
        val albumId = dictSongInfo.getStringToInt("AlbumID")
        val composerId = dictSongInfo.getStringToInt("ComposerID")
        val genreId = dictSongInfo.getStringToInt("GenreID")
        val artistCountQuery = ArtistCountQuery(this, artistId)
        val albumCountQuery = AlbumCountQuery(this, albumId)
        val composerCountQuery = ComposerCountQuery(this, composerId)
        val genreCountQuery = GenreCountQuery(this, genreId)
        // Counts the artist's tracks, then the album, composer and genre tracks in turn, and asks
        // which of the four to play and how.
        artistCountQuery.invoke(PlayRelatedArtistCountHandler(this, albumCountQuery, composerCountQuery, genreCountQuery, albumId, composerId, genreId, artistId))
    }

    /**
     * Works only for queues sourced from the music database and for rows whose "Song" value, the
     * library rowid, is positive. That value is an Int, so the SQL text holds only a number.
     */
    private fun doPlayRelated(dict: Dictionary){
        if(!isSourceMusicDB)
            return
        //get Song ID in Library
        val songId = dict.getStringToInt("Song")
        if(songId <= 0)
            return

        //query song info
        val sql = "select ArtistID,AlbumID,ComposerID,GenreID from Song where rowid=$songId"
        doQuerySongRequest(sql, object: BaseFragment.QuerySongResultListener {
            override fun onResult(listDic: ArrayList<Dictionary>) {
                // An empty result, meaning no row for that rowid, ends the action silently.
                if(listDic.size > 0){ // Got song info
                    doPlayRelatedGetMenuDetails(dict, listDic[0])
                }
            }

            override fun onFail(msg: String) {
                Util.toast(context, msg, Toast.LENGTH_LONG)
            }
        })
    }
    
    /**
     * Holds the view weakly so a pending listing request does not keep a removed view alive;
     * responses that arrive after the view is gone are ignored.
     */
    class RequestListingListener(view: PlayQueueView): HttpRequestPostJson.HHttpRequestPostJsonListener{
        val viewRef = WeakReference(view)
        override fun httpRequestComplete(parsingJsonObj: JSONObject) {
            val view = viewRef.get() ?: return //in case of view removed while downloading
            if (parsingJsonObj.optString("success") == "true") {
                view.source = parsingJsonObj.optString("Source", "")
                view.setTitle()
                val alstDict = view.arrayList
                val size = alstDict.size
                val sData = parsingJsonObj.getJSONArray("Data")
                val sTotal = parsingJsonObj.getInt("Total") - 1 // first entry is the title
                val nDataLen = sData.length()
                // see that Data received agree with Index (end of arraylist) & Total values
                if(size + nDataLen - 1 == sTotal) {
                    alstDict.addAll(view.getArrayDictFromListing(sData))
                    // A response without docTotal counts as complete, which stops further page
                    // requests.
                    view.endOfListing = parsingJsonObj.optBoolean("docTotal", true)
                    view.mAdapter.notifyItemRangeInserted(size, nDataLen - 1)// - 1 ignore title row
                }else if(nDataLen == 0){
                    // no more data to load, disallow further RequestListing calls
                    view.endOfListing = true
                }
                // A missing Index reads as 0; negative values become NO_POSITION so no row is
                // marked as playing.
                var nPlayIndex = parsingJsonObj.optInt("Index")
                if(nPlayIndex < 0)
                    nPlayIndex = RecyclerView.NO_POSITION
                view.setNowPlaying(nPlayIndex)
                view.isSourceMusicDB = parsingJsonObj.optBoolean("SrcMusicDB")
                // A missing TS keeps the previous lastTsViewed.
                view.lastTsViewed = parsingJsonObj.optInt("TS", view.lastTsViewed)
            }
        }

        /**
         * The error toast appears only if the view still exists.
         */
        override fun httpRequestError() {
            viewRef.get()?.let { view ->
                Util.toast(view.context, view.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        }
    }

}
