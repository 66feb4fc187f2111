/*
 * Lists the server's playlists in a RecyclerView and sends playlist commands for them. Rows come
 * from an SQL query on the Pls table and are put into arrayList, the list handed to the
 * ListingAdapter, so each reload clears and refills that list before notifying the adapter. The
 * fragment runs in one of two modes, chosen by which factory creates it. In normal mode the top
 * context menu and the per-row popup offer playback, export, rename, delete and multi-select. In
 * selector mode a tapped playlist is passed to the onSelected callback. Commands are JSON posts: a
 * successful rename, delete or selector-mode creation triggers a reload, and a failure shows a
 * toast.
 */
package com.zalvavio.musicxandroid.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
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
import com.zalvavio.musicxandroid.common.NavigationViewItemDecoration
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.data.cmd.musicdb.MusicDBCmd
import com.zalvavio.musicxandroid.data.cmd.play.PlaylistCmd
import com.zalvavio.musicxandroid.dialog.DeleteDialog
import com.zalvavio.musicxandroid.dialog.SimpleInputDialog

import org.json.JSONObject

/**
 * mainActivity and the right-side navigation view are assigned only in the two factories below, so
 * an instance needs one of them before init runs. listing, sorting, coverView, selectorMode and
 * the menu helpers come from BaseFragment.
 */
class PlayListFragment : BaseFragment() {
    companion object {
        /**
         * Normal-mode factory. It takes the activity's right navigation view and its divider
         * decoration so the top context menu methods can fill that view.
         */
        fun newInstance(mainActivity: MainActivity, bundle: Bundle): PlayListFragment {
            val fragment = PlayListFragment()
            fragment.arguments = bundle
            fragment.mainActivity = mainActivity
            val (navView, dividerItemDecoration) = mainActivity.rightNavigationView
            fragment.topContextNavView = navView
            fragment.menuRightDividerItemDecoration = dividerItemDecoration
            return fragment
        }

        /**
         * Selector-mode factory. It writes selectorMode=true and selectorTarget=Playlist into the
         * caller's bundle, so the caller's Bundle object is changed. onSelected later receives
         * either the picked row or an empty Dictionary when the selector is closed.
         */
        fun newSelectorInstance(
            mainActivity: MainActivity,
            bundle: Bundle,
            onSelected: ((selected: Dictionary) -> Unit)?
        ): PlayListFragment {
            val fragment = PlayListFragment()
            bundle.putBoolean("selectorMode", true)
            bundle.putString(
                "selectorTarget",
                MusicXDefs.Listing.Playlist.name
            )
            fragment.arguments = bundle
            fragment.mainActivity = mainActivity
            fragment.onSelected = onSelected
            val (navView, dividerItemDecoration) = mainActivity.rightNavigationView
            fragment.topContextNavView = navView
            fragment.menuRightDividerItemDecoration = dividerItemDecoration
            return fragment
        }
    }

    /**
     * Set only by newSelectorInstance; in normal mode it stays null and the safe-call invocations
     * do nothing.
     */
    private var onSelected: ((selected: Dictionary) -> Unit)? = null

    /**
     * Only changed in place with clear and addAll. This same object goes to the adapter in
     * getNewAdapter, and every row position the adapter reports is used as an index into it.
     */
    var arrayList = ArrayList<Dictionary>()
    lateinit var mAdapter: ListingAdapter

    /**
     * lateinit, so recalculateSpanCount works only after setupRecyclerViewAdapter has assigned it.
     */
    private lateinit var gridLayoutManager: GridLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    /**
     * By this point onCreateView has inflated the layout, so init can safely call requireView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
    }

    /**
     * Order matters: listing must be set before the per-listing preferences load, and the adapter
     * must exist before recalculateSpanCount and reload, because both use mAdapter.
     */
    private fun init() {
        listing = MusicXDefs.Listing.Playlist
        sorting = MusicXDefs.loadSortingPreference(mainActivity.applicationContext, listing)
        coverView = MusicXDefs.loadCoverViewPreference(mainActivity.applicationContext, listing)
        // A tap on the title bar area toggles the shared top context menu through btnClick.
        requireView().findViewById<LinearLayout>(R.id.topContextMenu)
            .setOnClickListener(btnClick)
        setupRecyclerViewAdapter()
        setTitle()
        recalculateSpanCount()
        reload()
    }

    override fun setTitle() {
        requireView().findViewById<TextView>(R.id.textviewTitle).apply {
            text = resources.getText(R.string.Playlist)
        }
    }

    /**
     * Starts with one column; recalculateSpanCount then sets the real count from the cover view
     * preference.
     */
    private fun getGridLayoutManager() =
        GridLayoutManager(mainActivity, 1, GridLayoutManager.VERTICAL, false)

    /**
     * The adapter is told the listing type and given the RecyclerView after it is attached, so its
     * image tagging and row lookups refer to this list.
     */
    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        mAdapter.setImageTag(listing)
        mAdapter.setRecyclerView(requireView().findViewById<RecyclerView>(R.id.mRecyclerView))
    }

    /**
     * Called only from init. Each addItemDecoration call adds one more divider decoration, so
     * calling this again would stack dividers.
     */
    private fun setupRecyclerViewAdapter() {
        gridLayoutManager = getGridLayoutManager()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).apply {
            layoutManager = gridLayoutManager
            addItemDecoration(
                ListingItemDecoration(
                    mainActivity, gridLayoutManager, R.drawable.divider_1dp_lightgray
                )
            )
        }
        installAdapterToRecyclerView()
    }

    /**
     * The layout manager and the adapter get the same span count so the row layout and the column
     * count stay in step.
     */
    override fun recalculateSpanCount() {
        val newSpanCount =
            MusicXDefs.calculateSpanCount(mainActivity.applicationContext, coverView)
        gridLayoutManager.spanCount = newSpanCount
        mAdapter.spanCount = newSpanCount
    }

    /**
     * With no stored server url it returns before clearing, so the old rows stay on screen.
     * Otherwise it drops the rows and the checked state, then queries again.
     */
    override fun reload(onComplete: (() -> Unit)?) {
        val hURL = Util.loadSharedPreferences(requireContext(), "url")
        if (hURL.isNullOrBlank()) return
        arrayList.clear()
        mAdapter.clearCheckedItems(false)

        requestPlsList()
    }

    /**
     * Matches by view identity, so only the topContextMenu layout reacts.
     */
    private val btnClick = View.OnClickListener {
        if (it == requireView().findViewById<LinearLayout>(R.id.topContextMenu)) {
            mainActivity.toggleTopContextMenu(this)
        }
    }

    /**
     * Reloads each time the fragment becomes visible again, so renames, deletions or new playlists
     * made in fragments shown on top of it appear in the list.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            reload()
        }
    }

    /**
     * Shows the two view options other than the current one. For example, Large shows List and
     * Small and hides Large; List falls into the else branch and hides List.
     */
    private fun setCoverViewMenu(coverView: MusicXDefs.CoverView) {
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

    override fun clearCheckedItems() {
        mAdapter.clearCheckedItems()
    }

    /**
     * The menu is cleared and rebuilt from menu resources on each call, so groups from another
     * fragment or mode do not remain. Selector mode gets only the selector group next to the cover
     * view group.
     */
    override fun loadTopContextMenu() {
        topContextNavView.menu.clear()
        topContextNavView.inflateMenu(R.menu.grp_coverview)
        if (selectorMode) {
            topContextNavView.inflateMenu(R.menu.grp_playlist_selector)
        } else {
            topContextNavView.inflateMenu(R.menu.grp_playback)
            topContextNavView.inflateMenu(R.menu.grp_playlist_mgr)
        }
    }

    /**
     * Sorts item ids into show and hide lists. For example, with two rows checked and devScanDB
     * not true, clearPlay, playNow, playNext, playLast, clearAll, delete and export are shown and
     * selectAll is hidden. With nothing checked, that set is hidden and selectAll is shown.
     */
    override fun prepareTopContextMenuForShowing() {
        WLog.d()
        val menuHideList = arrayListOf<Int>()
        val menuShowList = arrayListOf<Int>()

        setCoverViewMenu(coverView)

        // In selector mode only the create and close items are forced visible; the hide list stays
        // empty.
        if (selectorMode) {
            menuShowList.addAll(
                listOf(
                    R.id.musicdb_pls_new, R.id.playListClose
                )
            )
            setMenuVisible(menuShowList, topContextNavView.menu, true)
            setMenuVisible(menuHideList, topContextNavView.menu, false)
            setRightMenuAccentAt(intArrayOf(R.id.musicdb_pls_new))
        } else {
            (if (mAdapter.hasCheckedItems()) menuShowList else menuHideList).addAll(
                listOf(
                    R.id.clearPlay,
                    R.id.playNow,
                    R.id.playNext,
                    R.id.playLast,
                    R.id.clearAll,
                    R.id.musicdb_pls_delete
                )
            )
            // When devScanDB is true, export stays hidden whatever the selection; otherwise it
            // follows the checked state like the playback items.
            if (Global.devScanDB == true) {
                menuHideList.addAll(listOf(R.id.menu_itemctx_export))
            } else {
                if (mAdapter.hasCheckedItems()) {
                    menuShowList.addAll(listOf(R.id.menu_itemctx_export))
                } else {
                    menuHideList.addAll(listOf(R.id.menu_itemctx_export))
                }
            }
            // selectAll is the opposite of the bulk actions: it is offered only while nothing is
            // checked.
            if (mAdapter.hasCheckedItems()) {
                menuHideList.addAll(listOf(R.id.selectAll))
            } else {
                menuShowList.addAll(listOf(R.id.selectAll))
            }
            setMenuVisible(menuShowList, topContextNavView.menu, true)
            setMenuVisible(menuHideList, topContextNavView.menu, false)
            // Only one of the two accented items is visible at a time, because of the
            // checked-state rules above.
            setRightMenuAccentAt(intArrayOf(R.id.clearPlay, R.id.selectAll))
        }
    }

    /**
     * Routes by mode, so selector mode cannot reach playback, export or delete from the top menu.
     */
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        if (selectorMode) return handleTopContextMenuSelectorMode(menuItem)
        else return handleTopContextMenuNormal(menuItem)
    }

    /**
     * Returns false for ids it does not handle, so the caller knows the item was not consumed.
     */
    private fun handleTopContextMenuSelectorMode(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            // Creation reuses the normal path; requestNewPlaylist then reloads this list instead
            // of opening the add-songs screen, because selectorMode is true.
            R.id.musicdb_pls_new -> {
                handleTopContextMenuNormal(menuItem)
            }
            R.id.coverSmall, R.id.coverLarge, R.id.coverList -> {
                setCoverView(
                    when (menuItem.itemId) {
                        R.id.coverSmall -> MusicXDefs.CoverView.Small
                        R.id.coverLarge -> MusicXDefs.CoverView.Large
                        else -> MusicXDefs.CoverView.List
                    }
                )
                true
            }
            // The callback gets an empty Dictionary rather than a playlist row after the selector
            // is removed.
            R.id.playListClose -> {
                if (selectorMode) {
                    (activity as MainActivity).removeSelector()
                    onSelected?.invoke(Dictionary())
                } else {
                    (activity as MainActivity).onBackPressed()
                }
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Each handled id returns true even when no request is sent, for example when no row is
     * checked.
     */
    private fun handleTopContextMenuNormal(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.playNow, R.id.playNext, R.id.playLast, R.id.clearPlay -> {
                // 0: play now, 1: play last, 2: play next, 3: clear and play
                val playChoice = when (menuItem.itemId) {
                    R.id.playLast -> {
                        1
                    }
                    R.id.playNext -> {
                        2
                    }
                    R.id.playNow -> {
                        0
                    }
                    else -> { //R.id.clearPlay
                        3
                    }
                }
                // Bulk actions use only the checked rows; if none are checked, nothing is sent.
                getCheckedItemList().let {
                    if (it.size > 0) {
                        requestPlsPlayback(playChoice, it)
                    }
                }
                true
            }
            R.id.menu_itemctx_export -> {
                getCheckedItemList().let {
                    if (it.size > 0) {
                        doPlsExport(it)
                    }
                }
                true
            }
            // Checks every row. prepareTopContextMenuForShowing then swaps selectAll for the bulk
            // actions the next time the menu is shown.
            R.id.selectAll -> {
                mAdapter.setAllChecked()
                true
            }
            R.id.clearAll -> {
                mAdapter.clearCheckedItems()
                true
            }
            // Title and hint both use the New_Playlist string. Names that are blank or only
            // whitespace are ignored and no request is sent.
            R.id.musicdb_pls_new -> {
                SimpleInputDialog(
                    mainActivity,
                    mainActivity.resources.getString(R.string.New_Playlist),
                    mainActivity.resources.getString(R.string.New_Playlist),
                    null,
                    mainActivity.resources.getString(R.string.Add_New),
                    null
                ).apply {
                    setOnApplyBtnClickListener { it2 ->
                        val name = (it2 as EditText).text.toString()
                        if (name.isNotBlank()) {
                            requestNewPlaylist(name)
                        }
                    }
                }.show()
                true
            }
            // The playlist with ID 1 is unchecked first, so it is never passed to deletion. If it
            // was the only checked row, the list is empty and no dialog appears.
            R.id.musicdb_pls_delete -> {
                unselectAutoPlay()
                getCheckedItemList().let {
                    if (it.size > 0) {
                        showDeleteDialog(it)
                    }
                }
                true
            }
            R.id.coverSmall, R.id.coverLarge, R.id.coverList -> {
                setCoverView(
                    when (menuItem.itemId) {
                        R.id.coverSmall -> MusicXDefs.CoverView.Small
                        R.id.coverLarge -> MusicXDefs.CoverView.Large
                        else -> MusicXDefs.CoverView.List
                    }
                )
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * The callbacks close over arrayList and selectorMode, so they always read the fragment's
     * current rows and mode.
     */
    private fun getNewAdapter(): ListingAdapter =
        ListingAdapter(
            mainActivity.applicationContext,
            R.layout.row_layout,
            arrayList,
            object : ListingAdapterInterface {
                // In selector mode the row is read before onBackPressed, and the callback runs
                // after it. In normal mode a tap toggles the row while multi-select is active;
                // otherwise it opens the playlist's songs. For example, ID "12" becomes PlsID 12,
                // and the name goes in as Top.
                override fun onClick(pos: Int, it: View) {
                    if (selectorMode) {
                        val selected = arrayList[pos]
                        (activity as MainActivity).onBackPressed()
                        onSelected?.invoke(selected)
                    } else {
                        if (mAdapter.hasCheckedItems()) {
                            mAdapter.toggleChecked(pos)
                        } else {
                            val bundle = Bundle()
                            bundle.putString("Top", arrayList[pos].getString("Top"))
                            bundle.putInt("PlsID", arrayList[pos].getString("ID").toInt())
                            PlaylistSubFragment.newInstance(
                                mainActivity,
                                bundle,
                                arrayList[pos]
                            ).apply {
                                mainActivity.addAndShowFragment(this)
                            }
                        }
                    }
                }

                // Builds the set of visible popup items; setMenuVisible applies it to the inflated
                // popup menu. The row with ID 1 never offers rename or delete, in either mode.
                fun setupPopupMenu(pos: Int, menu: Menu) {
                    val menuVisibleList = arrayListOf<Int>()
                    if (selectorMode) {
                        menuVisibleList.add(R.id.menu_itemctx_select)
                        if (arrayList[pos].getStringToInt("ID") != 1) {
                            menuVisibleList.add(R.id.musicdb_pls_rename)
                            menuVisibleList.add(R.id.musicdb_pls_delete)
                        }
                    } else {
                        menuVisibleList.add(R.id.menu_itemctx_play_clear)
                        menuVisibleList.add(R.id.menu_itemctx_play_now)
                        menuVisibleList.add(R.id.menu_itemctx_play_next)
                        menuVisibleList.add(R.id.menu_itemctx_play_last)
                        // Export follows the same devScanDB rule as the top menu.
                        if (Global.devScanDB != true) {
                            menuVisibleList.add(R.id.menu_itemctx_export)
                        }
                        if (arrayList[pos].getStringToInt("ID") != 1) {
                            menuVisibleList.add(R.id.musicdb_pls_rename)
                            menuVisibleList.add(R.id.musicdb_pls_delete)
                        }
                    }
                    setMenuVisible(menuVisibleList, menu)
                }

                // f1 sets up the popup's items and accent, and f2 handles a chosen item. The row's
                // anchor marker is shown while the popup is open and hidden again when it is
                // dismissed.
                override fun onClickMore(pos: Int, it: View) {
                    val f1: (menu: Menu, dividerItemDecoration: NavigationViewItemDecoration) -> Unit =
                        fun(menu: Menu, dividerItemDecoration: NavigationViewItemDecoration) {
                            setupPopupMenu(pos, menu)
                            //Set Colorful Items
                            dividerItemDecoration.setAccentAtMenuId(
                                intArrayOf(R.id.menu_itemctx_export),
                                menu
                            )
                        }
                    val f2: (item: MenuItem) -> Boolean = fun(item: MenuItem): Boolean {
                        WLog.e("setOnMenuItemClickListener")
                        // The single row is wrapped in a list so the same list-based request
                        // methods as the bulk actions can be reused.
                        val selected = arrayListOf(arrayList[pos])
                        when (item.itemId) {
                            R.id.menu_itemctx_play_now, R.id.menu_itemctx_play_next,
                            R.id.menu_itemctx_play_last, R.id.menu_itemctx_play_clear,
                                -> {
                                // Uses the same number for each play option as the top menu
                                // handler: now 0, last 1, next 2, clear and play 3.
                                val playChoice = when (item.itemId) {
                                    R.id.menu_itemctx_play_now -> {
                                        0
                                    }
                                    R.id.menu_itemctx_play_next -> {
                                        2
                                    }
                                    R.id.menu_itemctx_play_last -> {
                                        1
                                    }
                                    else -> {
                                        3
                                    }
                                }
                                requestPlsPlayback(playChoice, selected)
                            }
                            R.id.musicdb_pls_rename -> {
                                showRenameDialog(arrayList[pos])
                            }
                            R.id.menu_itemctx_select -> {
                                val selectedd = arrayList[pos]
                                (activity as MainActivity).onBackPressed()
                                onSelected?.invoke(selectedd)
                            }
                            R.id.menu_itemctx_export -> {
                                doPlsExport(selected)
                            }
                            R.id.musicdb_pls_delete -> {
                                showDeleteDialog(selected)
                            }
                            else -> {
                                Util.toast(
                                    mainActivity.applicationContext,
                                    "Coming soon...",
                                    Toast.LENGTH_LONG
                                )
                            }
                        }
                        // Every item, including unhandled ones, reports the click as consumed.
                        return true
                    }
                    // If the popup builder returns null, nothing is shown and the anchor marker is
                    // left unchanged.
                    buildItemContextPopupNavView(
                        R.menu.playlist_itemctx, f1, f2
                    )?.let { navView ->
                        navView.setOnDismissListener {
                            mAdapter.setItemCtxMenuAnchorVisible(pos, false)
                        }
                        showItemContextPopupWindow(
                            requireView().findViewById<RecyclerView>(R.id.mRecyclerView),
                            pos,
                            navView
                        )
                        mAdapter.setItemCtxMenuAnchorVisible(pos, true)
                    }
                }

                // A long-press with nothing checked starts multi-select by checking that row. A
                // long-press while any row is checked clears all checks. Long-presses are ignored
                // in selector mode.
                override fun onLongClick(pos: Int) {
                    if (selectorMode) return
                    if (mAdapter.hasCheckedItems()) {
                        clearCheckedItems()
                    } else {
                        mAdapter.toggleChecked(pos)
                    }
                }

                override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                    throw NotImplementedError("An operation is not implemented: drag and drop not enabled.")
                }

            }
        )

    /**
     * The dialog is prefilled with the current name from Top. A blank result sends nothing.
     */
    fun showRenameDialog(dic: Dictionary) {
        SimpleInputDialog(
            mainActivity,
            mainActivity.resources.getString(R.string.Rename),
            dic.getString("Top"),
            null,
            mainActivity.resources.getString(R.string.Rename),
            null
        ).apply {
            setOnApplyBtnClickListener { it2 ->
                val name = (it2 as EditText).text.toString()
                if (name.isNotBlank()) {
                    setHttpRequestPlsRename(dic, name)
                }
            }
        }.show()
    }

    /**
     * Unchecks every checked row whose ID is 1, so the delete paths never include that playlist.
     */
    private fun unselectAutoPlay() {
        mAdapter.getCheckedItems().forEach {
            val dic = arrayList[it]
            val id = dic.getStringToInt("ID")
            if (id == 1) {
                mAdapter.unsetChecked(it)
            }
        }
    }

    /**
     * The delete request goes out only when the dialog's apply button is pressed; cancelling sends
     * nothing.
     */
    fun showDeleteDialog(arrDic: ArrayList<Dictionary>) {
        DeleteDialog(
            mainActivity,
            listing,
            arrDic,
            Dictionary(),
            null,
            null
        ).let { deleteDialog ->
            deleteDialog.setApplyBtnClickListener {
                setHttpRequestDelPls(arrDic)
            }
            deleteDialog.show()
        }
    }

    /**
     * Maps the adapter's checked positions to row entries in the order the adapter returns them.
     */
    fun getCheckedItemList(): ArrayList<Dictionary> =
        arrayListOf<Dictionary>().apply {
            mAdapter.getCheckedItems().forEach {
                add(arrayList[it])
            }
        }

    /**
     * where is the play option number 0–3, and the IDs come from each entry's "ID" value. A
     * response with success=false shows the server's msg. Success does not reload, since the
     * playlists themselves are unchanged.
     */
    fun requestPlsPlayback(where: Int, arrDic: ArrayList<Dictionary>) {
        val arrID = dictGetIntList(arrDic, "ID")
        val cmdSend = PlaylistCmd("Playlist", "Play", where, arrID, null)
        val jsonParam = jacksonObjectMapper.writeValueAsString(cmdSend)
        WLog.e("setHttpRequestPlayListTopAll jsonParam : " + jsonParam)
        HttpRequestPostJson.buildDefault(
            mainActivity.applicationContext,
            jsonParam,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (!parsingJsonObj.optBoolean("success")) {
                        Util.toast(
                            mainActivity.applicationContext,
                            parsingJsonObj.optString("msg"),
                            Toast.LENGTH_LONG
                        )
                    }
                }

                override fun httpRequestError() {
                    Util.toast(
                        mainActivity.applicationContext,
                        resources.getString(R.string.Request_Error_Msg),
                        Toast.LENGTH_LONG
                    )
                }
            }
        )
    }

    /**
     * Opens a folder picker and removes it once a choice is made. The target is rootDir joined
     * with the chosen entry's Path; for example, "/music" and "Pop" give "/music/Pop". With no
     * entry, rootDir itself is used.
     */
    fun doPlsExport(arrDic: ArrayList<Dictionary>) {
        BrowserFragment.newDirSelector(
            mainActivity,
            BrowserFragment.SelectorAction.ExportInto
        ) { rootDir, dic ->
            mainActivity.removeSelector()
            dic?.let {
                requestPlsExport(arrDic, rootDir + "/" + it.getString("Path"))
            } ?: run {
                requestPlsExport(arrDic, rootDir)
            }
        }.apply {
            mainActivity.addAndShowFragment(this)
        }
    }

    /**
     * The command carries the playlist IDs, the target path and an event id from Global, and is
     * sent with a progress dialog and no extra callback.
     */
    private fun requestPlsExport(arrDic: ArrayList<Dictionary>, path: String) {
        val arrID = dictGetIntList(arrDic, "ID")
        val cmd = MusicDBCmd(
            "MusicDB", "Export", "Pls", Global.getEventId(mainActivity)
        ).apply {
            iDs = arrID
            this.path = path
        }

        sendMusicDBCmdWithProgressDialog(cmd, null)
    }

    /**
     * The adapter is notified right after clearing, so old rows disappear while the query runs.
     * Each result row has ID (the table's rowid) and Top (the playlist name), sorted by name. On
     * failure the list stays empty and a toast shows the message.
     */
    fun requestPlsList() {
        /* Get Playlist Table's contents. */
        arrayList.clear()
        mAdapter.notifyDataSetChanged()
        doQuerySongRequest(
            false,
            "select rowid as ID,Name as Top from Pls order by Name",
            object : QuerySongResultListener {
                override fun onResult(listDic: ArrayList<Dictionary>) {
                    arrayList.addAll(listDic)
                    mAdapter.notifyDataSetChanged()
                }

                override fun onFail(msg: String) {
                    Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * Builds the JSON by hand rather than through a command class. On success in normal mode, it
     * opens the music database screen in add-songs mode for the new playlist, with the ID taken
     * from the response's "ID" string. In selector mode it only reloads.
     */
    fun requestNewPlaylist(name: String) {
        JSONObject().apply {
            put("Cmd0", "Playlist")
            put("Cmd1", "New")
            put("Name", name)
        }.let { jsonParam ->
            WLog.e("requestNewPlaylist : " + jsonParam.toString())
            HttpRequestPostJson.buildDefault(
                mainActivity.applicationContext,
                jsonParam,
                object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                        if (parsingJsonObj.optBoolean("success")) {
                            if (selectorMode) {
                                reload()
                            } else {
                                val bundle = Bundle()
                                bundle.putInt("PlsID", parsingJsonObj.optString("ID").toInt())
                                bundle.putBoolean(
                                    "playlistAddSongMode",
                                    true
                                )
                                MusicDBFragment.newInstance(mainActivity, bundle).apply {
                                    mainActivity.addAndShowFragment(this)
                                }
                            }
                        } else {
                            Util.toast(
                                mainActivity.applicationContext,
                                parsingJsonObj.optString("msg"),
                                Toast.LENGTH_LONG
                            )
                        }
                    }

                    override fun httpRequestError() {
                        Util.toast(
                            mainActivity.applicationContext,
                            resources.getString(R.string.Request_Error_Msg),
                            Toast.LENGTH_LONG
                        )
                    }
                }
            )
        }
    }

    /**
     * Sends the new name with the row's integer ID. Success reloads the list so the new name and
     * the sort by name appear.
     */
    private fun setHttpRequestPlsRename(dic: Dictionary, name: String) {
        val cmdSend = PlaylistCmd(
            "Playlist",
            "Rename",
            "Pls",
            name,
            dic.getStringToInt("ID")
        )
        val jsonParam = jacksonObjectMapper.writeValueAsString(cmdSend)
        WLog.e("setHttpRequestPlsRename : $jsonParam")

        HttpRequestPostJson.buildDefault(
            mainActivity.applicationContext,
            jsonParam,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (parsingJsonObj.optBoolean("success")) {
                        reload()
                    } else {
                        Util.toast(
                            mainActivity.applicationContext,
                            parsingJsonObj.optString("msg"),
                            Toast.LENGTH_LONG
                        )
                    }
                }

                override fun httpRequestError() {
                    Util.toast(
                        mainActivity.applicationContext,
                        resources.getString(R.string.Request_Error_Msg),
                        Toast.LENGTH_LONG
                    )
                }
            }
        )
    }

    /**
     * Deletes all given playlists in one request. Success reloads the list; on failure the list is
     * kept and the server's message is shown.
     */
    fun setHttpRequestDelPls(arrDic: ArrayList<Dictionary>) {
        val arrID = dictGetIntList(arrDic, "ID")
        val cmdSend = PlaylistCmd("Playlist", "Del", "Pls", arrID, null)
        val jsonParam = jacksonObjectMapper.writeValueAsString(cmdSend)
        WLog.e("setHttpRequestDelPls : $jsonParam")
        HttpRequestPostJson.buildDefault(
            mainActivity.applicationContext,
            jsonParam,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (parsingJsonObj.optBoolean("success")) {
                        reload()
                    } else {
                        Util.toast(
                            mainActivity.applicationContext,
                            parsingJsonObj.optString("msg"),
                            Toast.LENGTH_LONG
                        )
                    }
                }

                override fun httpRequestError() {
                    Util.toast(
                        mainActivity.applicationContext,
                        resources.getString(R.string.Request_Error_Msg),
                        Toast.LENGTH_LONG
                    )
                }
            }
        )
    }
}
