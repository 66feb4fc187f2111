/*
 * Shows an audio CD's tracks and drives a remote player through JSON POST commands: it lists,
 * plays, ejects, shows track info, switches the metadata source and rips the disc. init sets up
 * the RecyclerView and adapter around arrayList and then calls reload. reload calls clearContent
 * and then requestTrackList, whose reply is stored in audioCdInfo and srrIndex and refills
 * arrayList. That shared state then drives setTitle, the top menu and the source selector. Every
 * form, info panel and search panel is shown by adding a view to the overlayWindow FrameLayout and
 * closed by hiding and emptying it. Ripping runs RipInfo, then the showRipInfo form, then a Rip
 * command.
 */
package com.zalvavio.musicxandroid.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.adapter.AudioCdListingAdapter
import com.zalvavio.musicxandroid.adapter.ListingAdapter
import com.zalvavio.musicxandroid.adapter.ListingAdapterInterface
import com.zalvavio.musicxandroid.adapter.ListingItemDecoration
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.NavigationViewItemDecoration
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.data.cmd.common.Category
import com.zalvavio.musicxandroid.dialog.FormDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialogResultListener
import com.zalvavio.musicxandroid.fragment.view.FormView
import com.zalvavio.musicxandroid.fragment.view.OverlayFormView
import com.zalvavio.musicxandroid.fragment.view.OverlayInfoView
import com.zalvavio.musicxandroid.fragment.view.OverlaySearchCoverArt
import org.json.JSONArray
import org.json.JSONObject

class AudioCdFragment : BaseFragment() {

    /**
     * Rows shown in the list, in the same order as the server's Result array. This instance is
     * handed to the adapter constructor and is only cleared and refilled in place, never
     * reassigned. Positions from adapter callbacks index straight into it.
     */
    private var arrayList: ArrayList<Dictionary> = ArrayList<Dictionary>()
    /**
     * Assigned in installAdapterToRecyclerView. recalculateSpanCount, clearContent and the menu
     * handlers read it, so setupRecyclerViewAdapter must run before any of them.
     */
    lateinit var mAdapter: ListingAdapter
    private lateinit var gridLayoutManager: GridLayoutManager

    /**
     * The whole last List reply, or null before the first reply arrives. Its "Source" value may be
     * a String, a JSONArray of choices or something else. That type decides the title format and
     * whether the change-metainfo menu item is offered.
     */
    private var audioCdInfo: JSONObject? = null
    /**
     * -1 means no source has been chosen yet. requestTrackList then sends Source -1, and after
     * each reply the field holds the reply's SrrIndex.
     */
    private var srrIndex: Int = -1    // selected metadata source index

    companion object {

        /**
         * mainActivity and the right navigation view are set on fields here and are not put in the
         * bundle, so a working instance comes from this factory.
         */
        fun newInstance(mainActivity: MainActivity, bundle: Bundle): AudioCdFragment {
            val fragment = AudioCdFragment()
            fragment.arguments = bundle
            fragment.mainActivity = mainActivity
            // rightNavigationView destructures into the menu view and its divider decoration,
            // which BaseFragment's menu helpers use later.
            val (topContextMenu, divider) = mainActivity.rightNavigationView
            fragment.topContextNavView = topContextMenu
            fragment.menuRightDividerItemDecoration = divider
            return fragment
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    /**
     * init runs here rather than in onCreateView because it calls requireView, which only succeeds
     * once the inflated layout has been returned.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        init()
    }

    /**
     * Reads the stored view name and maps it with valueOf. A missing preference, or a name that
     * matches no CoverView constant (valueOf throws), both give List.
     */
    private fun loadAudioCdCoverView(context: Context): MusicXDefs.CoverView
    {
        Util.loadSharedPreferences(context, "cover_audiocd")?.let {
            return try { MusicXDefs.CoverView.valueOf(it) } catch (e: Exception) { MusicXDefs.CoverView.List }
        }
        return MusicXDefs.CoverView.List
    }

    private fun saveAudioCdCoverView(context: Context, view: MusicXDefs.CoverView)
    {
        Util.saveSharedPreferences_string(context, "cover_audiocd", view.name)
    }

    /**
     * The order matters. Listing and cover view must be set before the adapter is built, because
     * installAdapterToRecyclerView passes listing as the image tag. The adapter must exist before
     * recalculateSpanCount and reload touch it.
     */
    private fun init()
    {
        listing = MusicXDefs.Listing.Song
        setSorting(MusicXDefs.Sorting.Default)

        // last time view
        coverView = loadAudioCdCoverView(mainActivity.applicationContext)

        requireView().findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener(btnClick)

        setupRecyclerViewAdapter()
        setTitle()
        recalculateSpanCount()
        reload()
    }

    /**
     * Picks the title from the last reply. A String Source gives "Source : Album". A JSONArray
     * Source shows the entry at the reply's SrrIndex, or entry 0 if that index is out of range:
     * ["A","B"] with SrrIndex 5 shows "A", and with SrrIndex 1 shows "B". Any other Source shows
     * the album name, or the Audio CD string when that is blank. With no reply yet, the title is
     * the Audio CD string.
     */
    override fun setTitle()
    {
        if (audioCdInfo != null) {
            val sourceObj = audioCdInfo!!.opt("Source")
            if (sourceObj is String) {
                val albumName = audioCdInfo!!.optString("Album")
                requireView().findViewById<TextView>(R.id.textviewTitle).text = "${audioCdInfo!!.getString("Source")} : $albumName"
            }
            else if (sourceObj is JSONArray) {
                // possible source list
                val currentSrr = audioCdInfo!!.optInt("SrrIndex", 0)
                // The index is taken from the reply's own SrrIndex, not from the srrIndex field,
                // and defaults to 0 when the key is missing.
                var sourceString: String
                if (currentSrr >= 0) {
                    sourceString = if (currentSrr < sourceObj.length()) sourceObj.getString(currentSrr)
                                    else sourceObj.getString(0)
                }
                else sourceString = sourceObj.getString(0)

                requireView().findViewById<TextView>(R.id.textviewTitle).text = sourceString
            }
            else {
                val albumName = audioCdInfo!!.optString("Album")
                if (!albumName.isBlank())
                    requireView().findViewById<TextView>(R.id.textviewTitle).text = albumName
                else requireView().findViewById<TextView>(R.id.textviewTitle).text = mainActivity.getString(R.string.Audio_Cd)
            }
        }
        else requireView().findViewById<TextView>(R.id.textviewTitle).text = mainActivity.getString(R.string.Audio_Cd)
    }

    /**
     * Starts with one column; recalculateSpanCount sets the real span count from the cover view
     * right after setup.
     */
    private fun getGridLayoutManager(): GridLayoutManager
    {
        return GridLayoutManager(
            mainActivity, 1, GridLayoutManager.VERTICAL, false
        )
    }

    private fun installAdapterToRecyclerView()
    {
        mAdapter = getNewAdapter()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        mAdapter.setImageTag(listing)
        mAdapter.setRecyclerView(requireView().findViewById<RecyclerView>(R.id.mRecyclerView))
    }

    private fun setupRecyclerViewAdapter()
    {
        gridLayoutManager = getGridLayoutManager()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = gridLayoutManager
        // Each call adds one more decoration, so this setup is meant to run once per view.
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(
            ListingItemDecoration(mainActivity, gridLayoutManager, R.drawable.divider_1dp_lightgray))
        installAdapterToRecyclerView()
    }

    /**
     * The layout manager and the adapter both get the same span count so that the item layout
     * matches the column count. For example, switching from List to Large changes both before the
     * rebind in handleTopContextMenu.
     */
    override fun recalculateSpanCount()
    {
        val spanCount = MusicXDefs.calculateSpanCount(mainActivity.applicationContext, coverView)
        gridLayoutManager.spanCount = spanCount
        mAdapter.spanCount = spanCount
    }

    /**
     * Does nothing, and keeps the old rows, while no server "url" preference is stored. Otherwise
     * it empties the list and resets srrIndex, so the server picks the source again.
     */
    override fun reload(onComplete: (() -> Unit)?)
    {
        if (Util.loadSharedPreferences(requireContext(), "url").isNullOrBlank()) return
        clearContent()
        requestTrackList()
    }

    /**
     * Each time the fragment is shown again, the track list is fetched fresh from the server.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) reload()
    }

    /**
     * Hides the menu item for the current view and shows the other two. The else branch covers
     * List, so List hides coverList and shows Small and Large.
     */
    private fun setCoverViewMenu(coverView: MusicXDefs.CoverView) {
        val topContextMenu = topContextNavView.menu
        when (coverView)
        {
            MusicXDefs.CoverView.Large -> {
                topContextMenu.findItem(R.id.coverList).isVisible = true
                topContextMenu.findItem(R.id.coverSmall).isVisible = true
                topContextMenu.findItem(R.id.coverLarge).isVisible = false
            }
            MusicXDefs.CoverView.Small -> {
                topContextMenu.findItem(R.id.coverList).isVisible = true
                topContextMenu.findItem(R.id.coverSmall).isVisible = false
                topContextMenu.findItem(R.id.coverLarge).isVisible = true
            }
            else -> {
                topContextMenu.findItem(R.id.coverList).isVisible = false
                topContextMenu.findItem(R.id.coverSmall).isVisible = true
                topContextMenu.findItem(R.id.coverLarge).isVisible = true
            }
        }
    }

    override fun clearCheckedItems()
    {
        mAdapter.clearCheckedItems()
    }

    /**
     * The shared navigation view's menu is cleared before inflating, so items from a previously
     * loaded menu do not stay beside the audio CD items.
     */
    override fun loadTopContextMenu() {
        val navView = topContextNavView
        val topContextMenu = navView.menu
        topContextMenu.clear()
        navView.inflateMenu(R.menu.audiocd_topmenu)
    }

    /**
     * The change-metainfo item is shown only when the last reply offered a JSONArray of sources,
     * which is the same check showMetaInfoSelector makes before it opens.
     */
    override fun prepareTopContextMenuForShowing() {
        val visibleMenus = ArrayList<Int>()
        val invisibleMenus = ArrayList<Int>()

        setCoverViewMenu(coverView)

        if (audioCdInfo?.opt("Source") is JSONArray) visibleMenus.add(R.id.changeMetainfo)
        else invisibleMenus.add(R.id.changeMetainfo)

        setMenuVisible(visibleMenus, topContextNavView.menu, true)
        setMenuVisible(invisibleMenus, topContextNavView.menu, false)
        setRightMenuAccentAt(intArrayOf(R.id.changeMetainfo))
    }

    /**
     * Returns true for every item it handles and false otherwise. A cover view change is saved to
     * preferences first, then applied, then the span count is recomputed, and finally all rows are
     * rebound so they use the new layout.
     */
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        when (menuItem.itemId)
        {
            R.id.eject -> {
                requestEject()
                return true
            }
            R.id.changeMetainfo -> {
                showMetaInfoSelector()
                return true
            }
            R.id.cdRip -> {
                requestRipInfo()
                return true
            }
            R.id.coverLarge, R.id.coverSmall, R.id.coverList -> {
                val view = when (menuItem.itemId) {
                    R.id.coverLarge -> MusicXDefs.CoverView.Large
                    R.id.coverSmall -> MusicXDefs.CoverView.Small
                    else -> MusicXDefs.CoverView.List
                }
                saveAudioCdCoverView(mainActivity, view)
                setCoverView(view)
                recalculateSpanCount()
                mAdapter.notifyDataSetChanged()
                return true
            }
        }
        return false
    }

    /**
     * The callbacks work in two modes. While any row is checked, a tap toggles that row and a long
     * press clears every check. With nothing checked, a tap plays the track and a long press
     * starts selection by checking that row.
     */
    private fun getNewAdapter(): ListingAdapter
    {
                return AudioCdListingAdapter(
                    mainActivity.applicationContext, R.layout.row_layout, arrayList,
                    object : ListingAdapterInterface {
                        override fun onClick(pos: Int, view: View) {
                            if (mAdapter.hasCheckedItems()) mAdapter.toggleChecked(pos)
                            else requestPlay(pos)
                        }
                        override fun onClickMore(pos: Int, view: View) {
                            // The popup's first callback ignores the menu and decoration it
                            // receives. The second maps info and play to the same requests as a
                            // tap, and returns true to mark the click as handled.
                            val popup = buildItemContextPopupNavView(R.menu.audiocd_itemctx, { _: Menu, _: NavigationViewItemDecoration -> }, { menuItem: MenuItem ->
                                WLog.e("setOnMenuItemClickListener")
                                when (menuItem.itemId) {
                                    R.id.info -> requestInfo(pos)
                                    R.id.play -> requestPlay(pos)
                                }
                                true
                            })
                            // The row's menu anchor is shown while the popup is open and hidden
                            // again from the dismiss listener, so the two stay paired.
                            if (popup != null) {
                                popup.setOnDismissListener {
                                    mAdapter.setItemCtxMenuAnchorVisible(pos, false)
                                }
                                showItemContextPopupWindow(requireView().findViewById<RecyclerView>(R.id.mRecyclerView), pos, popup)
                                mAdapter.setItemCtxMenuAnchorVisible(pos, true)
                            }
                        }
                        override fun onLongClick(pos: Int) {
                            if (mAdapter.hasCheckedItems()) clearCheckedItems()
                            else mAdapter.toggleChecked(pos)
                        }
                        override fun onItemMoved(
                            fromPosition: Int,
                            toPosition: Int
                        ) {
                            TODO("drag and drop not enabled.")
                        }
                    }
                )
    }

    /**
     * Sends AudioCd List with the current source choice. The reply handler stores the reply,
     * replaces the rows when Result is a JSONArray, records the server's chosen source and updates
     * the title.
     */
    private fun requestTrackList()
    {
        val cmdStr = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "AudioCd", "List")
        // Any negative srrIndex is sent as -1, and a valid index is sent unchanged.
        cmdStr.put("Source", if (srrIndex < 0) -1 else srrIndex)

        HttpRequestPostJson.buildDefault(mainActivity, cmdStr, newHttpResultHandler {
            val result = it.opt("Result")
            // The reply is stored even when Result is not an array. In that case the rows are left
            // as they were: they are already empty after reload, but they still show the previous
            // source's rows when this call came from the source selector.
            audioCdInfo = it                // save source data
            if (result is JSONArray) {
                val rows = getArrayDictFromListing(result)
                arrayList.clear()
                arrayList.addAll(rows)
                mAdapter.notifyDataSetChanged()
            }
            // A reply without SrrIndex resets the field to -1, so the next List request again lets
            // the server choose.
            srrIndex = it.optInt("SrrIndex", -1) // save selected source
            setTitle()
        })
    }

    /**
     * pos must be a valid index into arrayList. The row's "Track" string is converted to an int
     * and passed to the info overlay, which loads that track's details itself. The close handler
     * hides and empties the whole overlay window.
     */
    fun requestInfo(pos: Int)
    {
        val dict = arrayList[pos]
        val track = dict.getStringToInt("Track")

        val infoView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_info, requireView().findViewById<FrameLayout>(R.id.overlayWindow), false) as OverlayInfoView
        infoView.setCloseHandler {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        }
        infoView.setCovarArtSearchRequestHandler { _, _, _ ->
        }
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(infoView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE

        infoView.startAudioCdTrack(track)
    }

    /**
     * Sends AudioCd Play with the row's track number. A null handler is passed, so nothing runs on
     * the reply.
     */
    fun requestPlay(pos: Int)
    {
        val dict = arrayList[pos]
        val cmdStr = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "AudioCd", "Play")
        cmdStr.put("Track", dict.getStringToInt("Track"))

        HttpRequestPostJson.buildDefault(mainActivity, cmdStr, newHttpResultHandler(null))
    }

    /**
     * Returns early unless the last reply had a JSONArray Source. The spinner starts at srrIndex,
     * clamped to 0 when out of range: -1, or 4 with three sources, both start at entry 0.
     */
    private fun showMetaInfoSelector()
    {
        if (audioCdInfo == null) return
        val srcObj = audioCdInfo!!.opt("Source")
        if (srcObj !is JSONArray) return

        val metaView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_form, requireView().findViewById<FrameLayout>(R.id.overlayWindow), false) as OverlayFormView
        val sourceArray = srcObj

        // prepare the string array
        val sourceStrings = ArrayList<String>()
        val srrCnt = sourceArray.length()
        for (i in 0..srrCnt - 1) sourceStrings.add(sourceArray.getString(i))
        if (srrIndex <0 || srrIndex >= sourceStrings.size) srrIndex = 0

        metaView.addSpinner("", "Source", sourceStrings, srrIndex)
        metaView.setTitle(mainActivity.getString(R.string.Change_Metainfo))
        metaView.setApplyButton(mainActivity.getString(R.string.Select)) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
            // The spinner's chosen index becomes srrIndex before the re-request, so
            // requestTrackList sends it as Source. The rows are replaced when the reply arrives
            // and are not cleared first.
            srrIndex = metaView.getIntValue("Source")!!
            requestTrackList()
        }
        metaView.setCancelButton(mainActivity.getString(R.string.Cancel)) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        }
        metaView.alignLabels()
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(metaView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    private fun requestEject()
    {
        val cmdStr = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "AudioCd", "Eject")
        HttpRequestPostJson.buildDefault(mainActivity, cmdStr, newHttpResultHandler(null))
    }

    /**
     * Resets the source choice and empties both the rows and the adapter's checked state, then
     * redraws the now-empty list.
     */
    fun clearContent()
    {
        srrIndex = -1
        arrayList.clear()
        mAdapter.clearCheckedItems(false)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * The checked values are sorted ascending and sent as Tracks; with nothing checked, no Tracks
     * key is sent at all. newSrrIndex is only given when the user picks another source inside the
     * rip form, and it is sent as Source. The reply opens showRipInfo.
     */
    private fun requestRipInfo(newSrrIndex: Int? = null)
    {
        val checkedItems = ArrayList<Int>()
        checkedItems.addAll(mAdapter.getCheckedItems_2())
        checkedItems.sort()
        val cmdStr = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "AudioCd", "RipInfo")
        if (newSrrIndex != null) cmdStr.put("Source", newSrrIndex)
        if (checkedItems.size > 0) cmdStr.put("Tracks", JSONArray(checkedItems))

        HttpRequestPostJson.buildLoadingNow(mainActivity, cmdStr, newHttpResultHandler { showRipInfo(it) }).start()
    }


    /**
     * Returns an empty list when the key is missing or is not a JSONArray, so callers can pass the
     * result straight to a spinner.
     */
    private fun getStringArrayFromJSON(jsonObj: JSONObject, key: String): ArrayList<String>
    {
        if (jsonObj.opt(key) is JSONArray)
        {
            val jsonSrc = jsonObj.getJSONArray(key)
            val sourceStrings = ArrayList<String>(jsonSrc.length())
            for (i in 0..jsonSrc.length() - 1) sourceStrings.add(jsonSrc.getString(i))
            return sourceStrings
        }
        return ArrayList<String>(0)
    }

    /**
     * Builds the rip form from the RipInfo reply. Every input gets a key, and the apply handler
     * later reads the values back by the same keys. Per-track keys carry the track number as a
     * prefix, for example "3_Title", so each input stays tied to its track.
     */
    private fun showRipInfo(jsonObj: JSONObject)
    {
        val infoView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_form, requireView().findViewById<FrameLayout>(R.id.overlayWindow), false) as OverlayFormView

        infoView.setTitle(mainActivity.getString(R.string.CD_Rip))

        // source string choice
        if (jsonObj.opt("Source") is JSONArray)
        {
            val strings = getStringArrayFromJSON(jsonObj, "Source")
            val stringIndex = jsonObj.optInt("SrrIndex", 0)
            infoView.addSpinner(mainActivity.getString(R.string.Metadata), "Source", strings, stringIndex,
                fun(newIndexInSource: Int, sourceText: String)
                {
                    // Picking the source that is already selected does nothing. Picking another
                    // one closes the form and asks for RipInfo again with the new index. That
                    // request re-reads the adapter's checked items, so the same track selection is
                    // kept.
                    if (stringIndex == newIndexInSource) return
                    requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                    requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
                    requestRipInfo(newIndexInSource)
                }
            )
        }
        else infoView.addLabeledText(mainActivity.getString(R.string.Metadata), "Source", jsonObj.optString("Source"))

        // rip format string choice
        if (jsonObj.opt("Formats") is JSONArray)
        {
            val strings = getStringArrayFromJSON(jsonObj, "Formats")
            // The preselected format is the reply's "Format" when present, else the index of WAV,
            // else 0. For example, Formats ["FLAC","WAV"] with no Format key preselects 1.
            val defaultIndex = strings.indexOf("WAV")
            val stringIndex = jsonObj.optInt( "Format", if (defaultIndex < 0) 0 else defaultIndex)
            infoView.addSpinner(mainActivity.getString(R.string.Format), "Format", strings, stringIndex)
        }

        infoView.addCategorySelector(mainActivity.getString(R.string.Album), "Album", jsonObj.optString("Album"), Category.Album)
        infoView.addCategorySelector(mainActivity.getString(R.string.Album_Artist), "AlbumArtist", jsonObj.optString("AlbumArtist"), Category.AlbumArtist)
        // optInt returns 0 for a missing key, so a missing CD year, number or total shows up as
        // "0" in the form.
        infoView.addTextInputDigits(mainActivity.getString(R.string.CD_Year), "CdYear", jsonObj.optInt("CdYear").toString())
        infoView.addTextInputDigits(mainActivity.getString(R.string.CD_Number), "CdNumber", jsonObj.optInt("CdNumber").toString())
        infoView.addTextInputDigits(mainActivity.getString(R.string.CD_Total), "CdTotal", jsonObj.optInt("CdTotal").toString())
        val coverArtHolder = infoView.addImage(mainActivity.getString(R.string.Coverart), "CoverArt", jsonObj.optString("CoverArt"))
        // The form is removed but not discarded, so the search overlay can add the same instance
        // back with the user's edits still in it. The search is seeded from the reply's Album and
        // AlbumArtist values, not from any edited fields.
        infoView.setImageClickHandler(coverArtHolder) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeView(infoView)
            val keyword = jsonObj.optString("Album")
            val artist = jsonObj.optString("AlbumArtist")
            doSearchCoverArtFromInfoView(infoView, keyword, artist, coverArtHolder)
        }
        // Tracks
        val orderedTracks = ArrayList<Int>() // for track number
        if (jsonObj.opt("Tracks") is JSONArray)
        {
            val jsonTracks = jsonObj.getJSONArray("Tracks")  // for other session information: Title, Artist, etc..
            for (i in 0..jsonTracks.length() - 1) {
                val jsonTrack = jsonTracks.getJSONObject(i)

                val trackNo = jsonTrack.optInt("Track")
                orderedTracks.add(trackNo)

                infoView.addText("${trackNo}_Track", mainActivity.getString(R.string.Track) + " $trackNo")
                infoView.addTextInputNormal(mainActivity.getString(R.string.Title), "${trackNo}_Title", jsonTrack.optString("Title"))
                infoView.addCategorySelector(mainActivity.getString(R.string.Artist), "${trackNo}_Artist", jsonTrack.optString("Artist"), Category.Artist)
                infoView.addCategorySelector(mainActivity.getString(R.string.Genre), "${trackNo}_Genre", jsonTrack.optString("Genre"), Category.Genre)
                infoView.addCategorySelector(mainActivity.getString(R.string.Composer), "${trackNo}_Composer", jsonTrack.optString("Composer"), Category.Composer)
                infoView.addCategorySelector(mainActivity.getString(R.string.Mood), "${trackNo}_Mood", jsonTrack.optString("Mood"), Category.Mood)
                infoView.addTextInputNormal(mainActivity.getString(R.string.Tempo), "${trackNo}_Tempo", jsonTrack.optString("Tempo"))
                infoView.addTextInputDigits(mainActivity.getString(R.string.Year), "${trackNo}_Year", jsonTrack.optString("Year"))
            }
        }

        // Builds the Rip command from the form's current values. Note that the year, number and
        // total keys sent here contain spaces ("CD Year") while the form keys do not ("CdYear").
        infoView.setApplyButton(mainActivity.getString(R.string.CD_Rip)) {

            // request rip
            val rootObj = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "AudioCd", "Rip")
            infoView.getIntValue("Format")?.let { rootObj.put("Format", it) }
            rootObj.put("Album", infoView.getStringValue("Album")!!)
            // AlbumID is added only when the album selector also yields an integer value.
            if (infoView.getIntValue("Album") != null) rootObj.put("AlbumID", infoView.getIntValue("Album")!!)
            rootObj.put("AlbumArtist", infoView.getStringValue("AlbumArtist")!!)
            rootObj.put("CD Year", infoView.getStringValue("CdYear")!!)
            rootObj.put("CD Number", infoView.getStringValue("CdNumber")!!)
            rootObj.put("CD Total", infoView.getStringValue("CdTotal")!!)

            // CoverArt
            val thumbStringContainer = infoView.getStringValue("CoverArt")!!
            // The cover art value is split on a newline. The first part is sent as ThumUrl and the
            // second, if present, as ImageUrl: "t\ni" gives ThumUrl t and ImageUrl i, while a
            // single line gives only ThumUrl.
            val thumbStrings = thumbStringContainer.split('\n')
            val artObj = JSONObject()
            if (thumbStrings.size >= 2) {
                artObj.put("ImageUrl", thumbStrings[1])      // image
            }
            artObj.put("ThumUrl", thumbStrings[0])      // thum
            rootObj.put("Coverart", artObj)

            // for Tracks
            val jsonTracks = JSONArray()
            for (trackNo in orderedTracks) {
                val jsonTrack = JSONObject()
                jsonTrack.put("Track", trackNo)
                jsonTrack.put("Title", infoView.getStringValue("${trackNo}_Title")!!)
                jsonTrack.put("Artist", infoView.getStringValue("${trackNo}_Artist")!!)
                jsonTrack.put("Genre", infoView.getStringValue("${trackNo}_Genre")!!)
                jsonTrack.put("Composer", infoView.getStringValue("${trackNo}_Composer")!!)
                jsonTrack.put("Mood", infoView.getStringValue("${trackNo}_Mood")!!)
                jsonTrack.put("Tempo", infoView.getStringValue("${trackNo}_Tempo")!!)

                // A track year that is empty or not numeric is left out of the track object
                // instead of being sent as text.
                val yearValue = infoView.getStringValue("${trackNo}_Year")!!.toIntOrNull()
                if (yearValue != null) jsonTrack.put("Year", yearValue)
                jsonTracks.put(jsonTrack)
            }
            rootObj.put("Tracks", jsonTracks)

            // When the command finishes, the form is closed. If the server's reply has a non-blank
            // "msg", it is shown in a dialog with only an Ok button.
            sendCmdWithProgressDialog(rootObj.toString(), object : ProgressDialogResultListener {
                override fun onComplete(jsonObject: JSONObject?) {
                    requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                    requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
                    // message from the server
                    jsonObject?.let {
                        val msgString = it.optString("msg")
                        if (msgString != null && !msgString.isBlank()) {
                            val dlg = FormDialog(requireContext(), getString(R.string.CD_Rip_Result), getString(R.string.Ok))
                            dlg.formView.addText("msg", msgString)
                            dlg.cancelBtn.visibility = View.GONE
                            dlg.show()
                        }
                    }
                }
            })
        }
        infoView.setCancelButton(mainActivity.getString(R.string.Cancel)) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        }

        infoView.alignLabels()
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(infoView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /**
     * Shows the cover art search in place of the rip form. On confirmation the search view is
     * swapped back for the same form. The pair (thumbUrl, imageUrl) goes to the cover art entry's
     * setter only if at least one URL is non-blank and the setter is not null.
     */
    private fun doSearchCoverArtFromInfoView(infoView: OverlayFormView, keyword: String, artist: String, coverArtHolder: FormView.FormEntryHolder)
    {
        val searchView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_searchcoverart, requireView().findViewById<FrameLayout>(R.id.overlayWindow), false) as OverlaySearchCoverArt
        searchView.setSearchKeyword(keyword)
        searchView.setSearchArtist(artist)
        searchView.setFromListing(listing)
        searchView.setCloseHandler(object: OverlaySearchCoverArt.CloseHandler {
            override fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean)
            {
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeView(searchView)
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(infoView)

                // hand the chosen thumbnail and image urls to the cover art entry
                if (!imageUrl.isBlank() || !thumbUrl.isBlank()) {
                    coverArtHolder.setModifiedValueFn?.let {
                        it(Pair<String, String>(thumbUrl, imageUrl))
                    }
                }
            }
        })

        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(searchView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }



    /**
     * The tapped view is compared with the top context menu header found in the current layout,
     * and a match opens or closes the right-side menu for this fragment.
     */
    private val btnClick = View.OnClickListener {
        when (it) {
            requireView().findViewById<LinearLayout>(R.id.topContextMenu) -> mainActivity.toggleTopContextMenu(this@AudioCdFragment)
        }
    }


}
