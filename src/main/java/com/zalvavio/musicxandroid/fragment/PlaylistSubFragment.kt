/*
 * Shows the songs of one playlist, identified by the "ID" field of the playlist row that opened
 * it, and lets the user play, delete, reorder and export them. Listing goes from reload to
 * requestListing to a song query whose result replaces the shared arrayList and refreshes
 * mAdapter. Row taps, long presses, drags and both context menus read the same arrayList and the
 * adapter's checked set, then post JSON commands to the server. Delete and swap requests rebuild
 * the list once the server reports success. newInstance must supply mainActivity,
 * previousItemDictionary and the right navigation view before any of this runs.
 */
package com.zalvavio.musicxandroid.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.core.JsonProcessingException
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.adapter.ListingAdapter
import com.zalvavio.musicxandroid.adapter.ListingAdapterInterface
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.data.cmd.musicdb.MusicDBCmd
import com.zalvavio.musicxandroid.data.cmd.play.PlaylistCmd
import com.zalvavio.musicxandroid.dialog.DeleteDialog
import com.zalvavio.musicxandroid.fragment.sql.SqlQueryBuilder
import com.zalvavio.musicxandroid.helper.OnStartDragListener
import com.zalvavio.musicxandroid.helper.SimpleItemTouchHelperCallback
import org.json.JSONObject

class PlaylistSubFragment : SubFragment() {

    private lateinit var mItemTouchHelper: ItemTouchHelper

    override fun setupOnClickListener() {
        super.setupOnClickListener()
        // The super call runs first so its listeners are in place, and then the title's listener
        // is removed. Reversing the order would leave the title clickable on this screen.
        requireView().findViewById<TextView>(R.id.textviewTitle).setOnClickListener(null)
        requireView().findViewById<TextView>(R.id.textviewTitle).isClickable = false
    }

    override fun setTitle() {
        requireView().findViewById<TextView>(R.id.textviewTitle).text = Top
    }

    /**
     * onComplete is not used here. When no server url is saved, the method returns before touching
     * the list, so the old rows stay on screen.
     */
    override fun reload(onComplete: (()->Unit)?) {
        val url = Util.loadSharedPreferences(requireContext(), "url")

        if (url.isNullOrBlank()) {
            return
        }

        // The list, the checked rows and the scroll position are reset before the request is sent.
        // Until the reply arrives the screen shows an empty list.
        endOfListing = false
        arrayList.clear()
        mAdapter.clearCheckedItems(false)
        mAdapter.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).scrollToPosition(0)

        requestListing()
    }

    override fun getNewAdapter(): ListingAdapter {
        // Taps toggle selection while any row is checked and otherwise go to onItemClick. A long
        // press either clears the whole selection or starts one at that row. Drops are sent on to
        // the server as swaps.
        return ListingAdapter(mainActivity!!.applicationContext, R.layout.row_layout, arrayList, object : ListingAdapterInterface {

            override fun onClick(pos: Int, itemView: View) {
                if (mAdapter.hasCheckedItems()) {
                    mAdapter.toggleChecked(pos)
                } else {
                    onItemClick(pos, itemView)
                }
            }

            override fun onClickMore(pos: Int, itemView: View) {
                onItemContextMenuClick(pos, itemView)
            }

            override fun onLongClick(pos: Int) {
                if (mAdapter.hasCheckedItems()) {
                    clearCheckedItems()
                } else {
                    mAdapter.setChecked(pos)
                }
            }

            override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                setHttpRequestPlaylistSwap(fromPosition, toPosition)
            }

        },object: OnStartDragListener {
            override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
                // mItemTouchHelper is read only when a drag starts, so it must already be set by
                // installAdapterToRecyclerView.
                mItemTouchHelper.startDrag(viewHolder)
            }
        })
    }

    override fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()

        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter

        mAdapter.setImageTag(MusicXDefs.Listing.Song)
        mAdapter.setRecyclerView(requireView().findViewById<RecyclerView>(R.id.mRecyclerView))

        // The touch helper is built after mAdapter is replaced, so its callback and the
        // RecyclerView both refer to the same adapter.
        val callback: ItemTouchHelper.Callback = SimpleItemTouchHelperCallback(mAdapter)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.mRecyclerView))
    }

    override fun requestListing() {
        setHttpRequestPlayListSong()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Each time the fragment becomes visible again, the playlist is fetched again, so changes
        // made on other screens are picked up.
        if (hidden == false) {
            reload()
        }
    }

    private fun setHttpRequestPlayListSong() {
        // "ID" here is the playlist id taken from the row that opened this screen. Songs are
        // filtered by the SQL built for that id.
        val plsID = previousItemDictionary.getStringToInt("ID")
        doQuerySongRequest(false, SqlQueryBuilder.buildPlsSongListQuery(plsID), object : QuerySongResultListener {
            override fun onResult(listDic: ArrayList<Dictionary>) {
                // The query returns the whole playlist in one result, so the list is replaced
                // rather than appended to. endOfListing is set to true so no further page is
                // requested.
                arrayList.clear()
                arrayList.addAll(listDic)

                endOfListing = true

                mAdapter.notifyDataSetChanged()
            }

            override fun onFail(msg: String) {
                // On failure endOfListing is still set to true, which stops further listing
                // attempts until the next reload.
                endOfListing = true

                Util.toast(mainActivity!!.applicationContext, msg, Toast.LENGTH_LONG)
            }
        })
    }

    private fun setupItemContextMenu(menu: Menu) {
        val visibleItems = ArrayList<Int>()

        visibleItems.addAll(
            arrayOf(
                R.id.menu_itemctx_play_clear,
                R.id.menu_itemctx_play_now,
                R.id.menu_itemctx_play_next,
                R.id.menu_itemctx_play_last,
                R.id.menu_itemctx_delete_song
            )
        )

        // Only these five entries are switched on. Any other entry from playlist_itemctx keeps
        // whatever visibility it was inflated with.
        setMenuVisible(visibleItems, menu, true)
    }

    override fun onItemClick(pos: Int, itemView: View) {
        WLog.e("getNewAdapter onClick : "+pos)

        // This check is also needed here because onItemClick can be reached through the selector
        // mode, not only through the adapter's onClick.
        if (selectorMode || mAdapter.hasCheckedItems()) {
            mAdapter.toggleChecked(pos)
            return
        }

        val playDictArray = ArrayList<Dictionary>()
        // A plain tap sends only the tapped song, using command 0.
        playDictArray.add(arrayList[pos])

        requestPlaySongs(playDictArray, 0)
    }

    override fun onItemContextMenuClick(pos: Int, itemView: View) {
        val popupNavView = buildItemContextPopupNavView(R.menu.playlist_itemctx, { m, menuRightDividerItemDecoration ->
            setupItemContextMenu(m)

            // The first lambda sets up the popup menu before it is shown. The second handles
            // clicks and returns true so the click counts as consumed.
            menuRightDividerItemDecoration.setAccentAtMenuId(intArrayOf(R.id.menu_itemctx_export), m)
        }) { item ->
            WLog.e("setOnMenuItemClickListener")

            when (item.itemId) {
                R.id.menu_itemctx_select -> mAdapter.toggleChecked(pos)

                R.id.menu_itemctx_delete_song -> {
                    val arrDic = ArrayList<Dictionary>()
                    // Deleting from the row menu works on that single row, whatever other rows are
                    // checked.
                    arrDic.add(arrayList[pos])

                    showDeleteDialog(arrDic)
                }

                R.id.menu_itemctx_play_clear,
                R.id.menu_itemctx_play_now,
                R.id.menu_itemctx_play_next,
                R.id.menu_itemctx_play_last -> {
                    // 0 = play now, 1 = play last, 2 = play next, 3 = clear and play
                    val playbackCmd = when (item.itemId) {
                        R.id.menu_itemctx_play_clear -> 3
                        R.id.menu_itemctx_play_now -> 0
                        R.id.menu_itemctx_play_next -> 2
                        R.id.menu_itemctx_play_last -> 1
                        else -> 3
                    }

                    val playDictArray = ArrayList<Dictionary>()
                    playDictArray.add(arrayList[pos])

                    requestPlaySongs(playDictArray, playbackCmd)
                }

                else -> Util.toast(mainActivity!!.applicationContext, "Coming soon...", Toast.LENGTH_LONG)
            }


            true
        }

        // A null popup means nothing is shown, and the row's anchor is not marked.
        if (popupNavView != null) {
            popupNavView.setOnDismissListener {
                // The anchor marker is shown when the popup opens and hidden again by this dismiss
                // listener, so it stays visible only while the popup is open.
                mAdapter.setItemCtxMenuAnchorVisible(pos, false)
            }

            showItemContextPopupWindow(requireView().findViewById<RecyclerView>(R.id.mRecyclerView), pos, popupNavView)
            mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }

    override fun loadTopContextMenu() {
        val menu = topContextNavView.menu
        // The menu is cleared first so that loading it more than once does not stack duplicate
        // groups.
        menu.clear()
        topContextNavView.inflateMenu(R.menu.grp_coverview)

        topContextNavView.inflateMenu(R.menu.grp_playback)
        topContextNavView.inflateMenu(R.menu.grp_playlistadd)
    }

    override fun prepareTopContextMenuForShowing() {
        val hiddenIds = ArrayList<Int>()
        val visibleIds = ArrayList<Int>()

        // The cover-view entries are refreshed from the current coverView before the other entries
        // are shown or hidden.
        setCoverViewMenu(coverView)

        if (mAdapter.hasCheckedItems()) {
            visibleIds.addAll(arrayOf(R.id.clearAll))
        } else {
            hiddenIds.addAll(arrayOf(R.id.clearAll))
        }

        if (mAdapter.hasCheckedItems()) {
            visibleIds.addAll(arrayOf(R.id.menu_itemctx_delete_song))
        } else {
            hiddenIds.addAll(arrayOf(R.id.menu_itemctx_delete_song))
        }

        if (Global.devScanDB == true) {
            hiddenIds.addAll(arrayOf(R.id.menu_itemctx_export))
        } else {
            if (mAdapter.hasCheckedItems()) {
                visibleIds.addAll(arrayOf(R.id.menu_itemctx_export))
            } else {
                hiddenIds.addAll(arrayOf(R.id.menu_itemctx_export))
            }
        }

        if (mAdapter.hasCheckedItems()) {
            hiddenIds.addAll(arrayOf(R.id.selectAll))
        } else {
            visibleIds.addAll(arrayOf(R.id.selectAll))
        }

        hiddenIds.add(R.id.playListClose)

        // Ids in visibleIds are shown and ids in hiddenIds are hidden. So
        // clearAll and delete appear only while rows are checked, and selectAll appears only while
        // none are. playListClose is always hidden, and export is always hidden when
        // Global.devScanDB is true.
        setMenuVisible(visibleIds, topContextNavView.menu, true)
        setMenuVisible(hiddenIds, topContextNavView.menu, false)

        // clearPlay and selectAll get the accent. selectAll is accented even on the passes where
        // it is hidden.
        setRightMenuAccentAt(intArrayOf(R.id.clearPlay, R.id.selectAll))
    }

    @Throws(JsonProcessingException::class)
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        // Ids not listed fall through to false, so the caller can handle them.
        var handled = true

        when (menuItem.itemId) {
            R.id.clearAll -> mAdapter.clearCheckedItems()

            R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast -> {
                // These use the same numbering as the row menu. When rows are checked, only those
                // rows are played; otherwise the whole playlist is sent by its id.
                val playbackCmd = when (menuItem.itemId) {
                    R.id.clearPlay -> 3
                    R.id.playNow -> 0
                    R.id.playNext -> 2
                    R.id.playLast -> 1
                    else -> 3
                }

                if (mAdapter.hasCheckedItems()) {
                    playFromTopContextMenuWithCheckedItems(playbackCmd)
                } else {
                    playFromTopContextMenuWithNoCheckedItems(playbackCmd)
                }
            }

            R.id.coverLarge, R.id.coverList, R.id.coverSmall -> setCoverView(when (menuItem.itemId) {
                R.id.coverLarge -> MusicXDefs.CoverView.Large
                R.id.coverList -> MusicXDefs.CoverView.List
                R.id.coverSmall -> MusicXDefs.CoverView.Small
                else -> MusicXDefs.CoverView.List
            })

            // When nothing is checked the item is hidden, but if it is reached anyway,
            // getCheckedArray's result is passed to the dialog unchanged.
            R.id.menu_itemctx_delete_song -> showDeleteDialog(getCheckedArray())

            R.id.menu_itemctx_export -> {
                val checkedItems = getCheckedArray()

                // An empty selection does nothing, and no directory selector is opened.
                if (checkedItems.count() > 0) {
                    doPlsExport(checkedItems)
                }
            }

            R.id.playListAddSong -> {
                val plsID = previousItemDictionary.getStringToInt("ID")

                val bundle = Bundle()
                // MusicDBFragment gets the playlist id and the add-song flag through its arguments
                // bundle.
                bundle.putInt("PlsID", plsID)
                bundle.putBoolean("playlistAddSongMode", true)

                mainActivity.addAndShowFragment(MusicDBFragment.newInstance(mainActivity, bundle))
            }

            R.id.selectAll -> mAdapter.setAllChecked()

            else -> handled = false
        }

        return handled
    }

    private fun showDeleteDialog(arrDic: ArrayList<Dictionary>) {
        val dialog = DeleteDialog(mainActivity, listing, arrDic, Dictionary(), null, null)

        // Nothing is sent to the server unless the dialog's apply button is pressed.
        dialog.setApplyBtnClickListener { setHttpRequestDelSongsFromPls(arrDic) }
        dialog.show()
    }

    private fun setHttpRequestDelSongsFromPls(arrDic: ArrayList<Dictionary>) {
        // The song ids come from the rows' "ID" field. The playlist id is set on the command
        // separately, after it is built.
        val songIDs = dictGetIntList(arrDic, "ID")

        val cmd0 = PlaylistCmd("Playlist", "Del", "Song", songIDs, null)
        cmd0.PlsID = previousItemDictionary.getStringToInt("ID")

        val jsonParam = jacksonObjectMapper.writeValueAsString(cmd0)

        HttpRequestPostJson.buildDefault(mainActivity!!.applicationContext, jsonParam, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                if (parsingJsonObj.optBoolean("success")) {
                    // After a successful delete the whole listing is fetched again, so the screen
                    // matches the server's order and contents.
                    reload()
                } else {
                    Util.toast(mainActivity!!.applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity!!.applicationContext, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    private fun setHttpRequestPlaylistSwap(fromPosition: Int, toPosition: Int) {
        val plsID = previousItemDictionary.getStringToInt("ID")

        val jsonObj = JSONObject()
        jsonObj.put("Cmd0", "Playlist")
        jsonObj.put("Cmd1", "Swap")
        jsonObj.put("PlsID", plsID)

        // Src is the Seq of the row at toPosition. Dst is the Seq of its neighbour on the side it
        // came from. A move down from 1 to 3 sends the Seq values at 3 and 2. A move up from 3 to
        // 1 sends those at 1 and 2.
        if (fromPosition < toPosition) {
            jsonObj.put("Src", arrayList[toPosition].getStringToInt("Seq"))
            jsonObj.put("Dst", arrayList[toPosition-1].getStringToInt("Seq"))
        } else {
            jsonObj.put("Src", arrayList[toPosition].getStringToInt("Seq"))
            jsonObj.put("Dst", arrayList[toPosition+1].getStringToInt("Seq"))
        }

        WLog.e("setHttpRequestPlaylistSwap : "+jsonObj)

        HttpRequestPostJson.buildDefault(mainActivity!!.applicationContext, jsonObj, object: HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                // success is compared as a string here, so a JSON boolean true, which optString
                // turns into "true", passes this check.
                if (parsingJsonObj.optString("success") == "true") {
                    // On success only the listing is requested again. reload is not used, so the
                    // checked rows and the scroll position stay as they were.
                    requestListing()
                    return
                } else {
                    Util.toast(mainActivity!!.applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity!!.applicationContext, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    @Throws(JsonProcessingException::class)
    private fun playFromTopContextMenuWithNoCheckedItems(playbackCmd: Int) {
        val plsID = previousItemDictionary.getStringToInt("ID")

        // The playlist is sent as a one-element id list, so the server plays the entire playlist
        // rather than individual songs.
        val plsIDList = ArrayList<Int>(1)
        plsIDList.add(plsID)

        val cmd0 = PlaylistCmd("Playlist", "Play", playbackCmd, plsIDList, null)
        val jsonParam = jacksonObjectMapper.writeValueAsString(cmd0)

        WLog.e("setHttpRequestPlayListTopAll jsonParam : $jsonParam")

        HttpRequestPostJson.buildDefault(mainActivity!!.applicationContext, jsonParam, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                // A successful reply is silent. Only failures show a toast with the server's msg.
                if (!parsingJsonObj.optBoolean("success")) {
                    Util.toast(mainActivity!!.applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity!!.applicationContext, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    private fun playFromTopContextMenuWithCheckedItems(playbackCmd: Int) {
        // getCheckedPlayArray decides which checked rows are sent and in what order.
        val playArray = getCheckedPlayArray()

        requestPlaySongs(playArray, playbackCmd)
    }

    private fun doPlsExport(arrDic: ArrayList<Dictionary>) {
        val newSelector = BrowserFragment.newDirSelector(mainActivity, BrowserFragment.SelectorAction.ExportInto) { path, selectedDir ->
            mainActivity!!.removeSelector()

            if (selectedDir == null) {
                requestPlsExport(arrDic, path)
            } else {
                // When a subdirectory is picked, its Path is appended to the current path. For
                // example, "/music" and "Rock" give "/music/Rock".
                val pathNew = path + "/" + selectedDir.getString("Path")
                requestPlsExport(arrDic, pathNew)
            }
        }

        mainActivity!!.addAndShowFragment(newSelector)
    }

    private fun requestPlsExport(arrDic: ArrayList<Dictionary>, path: String) {
        val songIDs = dictGetIntList(arrDic, "ID")

        // The event id from Global goes with the export command. The command is sent through
        // sendMusicDBCmdWithProgressDialog with a null second argument.
        val musicDBCmd = MusicDBCmd("MusicDB", "Export", "Song", Global.getEventId(mainActivity!!))
        musicDBCmd.iDs = songIDs
        musicDBCmd.path = path

        sendMusicDBCmdWithProgressDialog(musicDBCmd, null)
    }

    companion object {
        fun newInstance(mainActivity: MainActivity, bundle: Bundle, previousItemDictionary: Dictionary): PlaylistSubFragment {
            val fragment = PlaylistSubFragment()

            // All of these fields are set before the fragment is attached. previousItemDictionary
            // must hold the playlist's "ID", because every request here reads it.
            fragment.arguments = bundle
            fragment.mainActivity = mainActivity
            fragment.listing = MusicXDefs.Listing.Song
            fragment.previousListing = MusicXDefs.Listing.Playlist
            fragment.topLevelListing = MusicXDefs.Listing.Playlist
            fragment.previousItemDictionary = previousItemDictionary

            // rightNavigationView holds both the navigation view and its divider decoration. The
            // destructuring hands the same pair to the fragment, so the menu and its decoration
            // match.
            val (navView, itemDecoration) = mainActivity.rightNavigationView
            fragment.topContextNavView = navView
            fragment.menuRightDividerItemDecoration = itemDecoration

            return fragment
        }
    }
}
