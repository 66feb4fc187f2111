/*
 * Turns taps, long-presses and the per-item "more" button of a browser list into actions on the
 * owning BrowserFragment, reading each item's type bits from fragment.arrayList[pos]. onClickMore
 * builds a popup from R.menu.browser_itemctx, lets setupPopupMenu choose which entries that item
 * shows, then sends the chosen entry to fragment methods such as requestPlaySingle, doCopy or
 * selectorCallback. Behaviour splits on fragment.selectorMode: in selector mode items are only
 * picked and handed to selectorCallback, otherwise play, library and file-manager entries are
 * offered. The optionOverwrite and optionPlaySubFolder flags live on the fragment and are written
 * to shared preferences whenever the popup toggles them.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.Menu
import android.view.View
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.adapter.ListingAdapterInterface

/**
 * Holds no state of its own; every position passed in indexes fragment.arrayList and
 * fragment.mAdapter, so pos must be valid for both.
 */
class BrowserFragmentItemListener(val fragment: BrowserFragment) : ListingAdapterInterface {
    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        TODO("not implemented")
    }

    override fun onLongClick(pos: Int) {
        if (fragment.selectorMode)
            return
        // Long-press does nothing in selector mode or when the item has the Dev bit; only items
        // with the Check bit can be checked.
        if (Util.itemTypeHasAllBits(fragment.arrayList[pos], BrowserFragment.fTypeMask_Dev))
            return
        if (Util.itemTypeHasAllBits(fragment.arrayList[pos], BrowserFragment.fTypeMask_Check)) {
            // When any item is already checked, a long-press on a Check item clears all checks
            // instead of toggling; with nothing checked it checks this item, which starts the
            // checking mode that onClick relies on.
            if (fragment.mAdapter.hasCheckedItems()) {
                fragment.mAdapter.clearCheckedItems()
            } else
                fragment.mAdapter.toggleChecked(pos)
        }
    }

    /**
     * Collects the menu ids that should show for the item at pos into ls and hands them to
     * setMenuVisible at the end; ids never added are not passed on.
     */
    fun setupPopupMenu(pos: Int, menu: Menu) {
        WLog.d()
        val ls = arrayListOf<Int>()
        // The item type is read once and every bit test below uses it.
        val itemType = fragment.arrayList[pos].getItemType()

        if (fragment.selectorMode) {
            // Only one selector filter applies, in this order: dirOnly, then imageOnly, then a
            // non-null Ext; with none of them set no select entry is added.
            if (fragment.dirOnly) {
                ls.add(R.id.menu_itemctx_select)
            } else if (fragment.imageOnly) {
                // hasAnyBits means either the Song or the Image bit is enough here.
                if (Util.hasAnyBits(itemType, BrowserFragment.fTypeMask_Song or BrowserFragment.fTypeMask_Image))
                    ls.add(R.id.menu_itemctx_select)
            } else if (fragment.Ext != null) {
                if (Util.hasAllBits(
                        itemType,
                        BrowserFragment.fTypeMask_File
                    )
                ) {
                    ls.add(R.id.menu_itemctx_select)
                }
            }
            // When a selectorAction is set, the select entry is retitled with its resId.
            fragment.selectorAction?.let {
                menu.findItem(R.id.menu_itemctx_select).setTitle(it.resId)
            }
        } else {
            // "removable" is true when the ReadOnly bit is clear; it gates the editing and library
            // entries below.
            val removable = !Util.hasAllBits(itemType, BrowserFragment.fTypeMask_ReadOnly)
            val isDir = Util.hasAllBits(itemType, BrowserFragment.fTypeMask_Dir)
            // Every play and library entry hangs off the Play_Option bit; an item without it gets
            // none of them.
            if (Util.hasAllBits(itemType, BrowserFragment.fTypeMask_Play_Option)) {
                // The sub-folder play toggle is hidden when this fragment's myType has the Upnp
                // bit.
                if (!Util.hasAllBits(fragment.myType, BrowserFragment.fTypeMask_Upnp))
                    ls.add(R.id.playSubFolder)
                ls.addAll(listOf(R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast))
                if (removable) {
                    if (BrowserFragment.isSongFile(itemType)) {
                        ls.add(R.id.menu_itemctx_search_coverart)
                    }
                    if (BrowserFragment.isSongOrDir(itemType)) {
                        ls.add(R.id.menu_itemctx_convert)
                        // The check is against true, so a null devSigma still shows the
                        // replay-gain entries; only an exact true hides them.
                        if (Global.devSigma != true) {
                            ls.add(R.id.menu_itemctx_replaygain)
                            ls.add(R.id.menu_itemctx_clear_replaygain)
                        }
                        // Null or false devScanDB falls through to the else branch, so the item
                        // gets the import entry instead of scan and remove.
                        if (Global.devScanDB == true) {
                            // Scan needs the Dir bit and none of the Upnp, Root, Pls or Cue bits.
                            if (isDir && !Util.hasAnyBits(
                                    itemType,
                                    BrowserFragment.fTypeMask_Upnp or BrowserFragment.fTypeMask_Root or
                                        BrowserFragment.fTypeMask_Pls or BrowserFragment.fTypeMask_Cue
                                )
                            ) {
                                ls.add(R.id.menu_itemctx_scan_db)

                                // Remove-from-DB needs the Scan bit on top of the scan conditions
                                // above.
                                if (Util.hasAllBits(itemType, BrowserFragment.fTypeMask_Scan)) {
                                    // Removal is hidden only for the "My Music" path in a fragment
                                    // whose myType has the Root bit.
                                    if (!Util.hasAllBits(
                                            fragment.myType,
                                            BrowserFragment.fTypeMask_Root
                                        )
                                        || fragment.arrayList[pos].getString("Path") != "My Music"
                                    ) {
                                        ls.add(R.id.menu_itemctx_remove_from_db)
                                    }
                                }
                            }
                        } else {
                            ls.add(R.id.menu_itemctx_import_to_db)
                        }
                    }
                }
            }
            if (Util.hasAllBits(itemType, BrowserFragment.fTypeMask_FileMgr)) {
                // Info needs either the Dir bit without Root, or Song without Pls; the Dir bit
                // then picks folder info over song info.
                if (
                    (isDir && !Util.hasAllBits(itemType, BrowserFragment.fTypeMask_Root))
                    || (Util.hasAllBits(itemType, BrowserFragment.fTypeMask_Song) && !Util.hasAllBits(
                        itemType,
                        BrowserFragment.fTypeMask_Pls
                    ))
                ) {
                    if (isDir)
                        ls.add(R.id.browser_filemgr_folder_info)
                    else
                        ls.add(R.id.browser_filemgr_song_info)
                }

                // Unmount is offered whatever the ReadOnly bit, while mount below needs the item
                // to be removable.
                if (Util.hasAllBits(itemType, BrowserFragment.fTypeMask_IsoRoot))
                    ls.add(R.id.browser_filemgr_unmount_iso)

                if (removable) {
                    if (Util.hasAllBits(itemType, BrowserFragment.fTypeMask_IsoFile))
                        ls.add(R.id.browser_filemgr_mount_iso)

                    ls.add(R.id.browser_filemgr_rename)
                    ls.add(R.id.browser_filemgr_delete)
                    ls.add(R.id.browser_filemgr_move)
                }
                // Overwrite and copy are offered for every FileMgr item, even when the ReadOnly
                // bit is set.
                ls.add(R.id.browser_filemgr_overwrite)
                ls.add(R.id.browser_filemgr_copy)
            }
        }
        // This is an exact equality, not a bit test: myType must be Net, Dev and Sub with no other
        // bits. It sits outside the selector branch, so it applies in selector mode too.
        if (fragment.myType ==
            (BrowserFragment.fTypeMask_Net or BrowserFragment.fTypeMask_Dev or BrowserFragment.fTypeMask_Sub)
        ) {
            ls.add(R.id.menu_itemctx_edit_share)
            ls.add(R.id.menu_itemctx_remove_share)
        }
        // Titles are only switched to the On strings here; the Off titles are set by the click
        // handler when a toggle is turned off.
        if (fragment.optionOverwrite) {
            menu.findItem(R.id.browser_filemgr_overwrite).setTitle(R.string.Overwrite_On)
        }
        if (fragment.optionPlaySubFolder) {
            menu.findItem(R.id.playSubFolder).setTitle(R.string.Play_Sub_Folder_On)
        }
        // Called last so that every id gathered above, including the share entries, is passed in
        // one call.
        fragment.setMenuVisible(ls, menu, true)
    }

    /**
     * Builds and shows the item's context popup; the first lambda fills the menu, the second
     * handles a chosen entry.
     */
    override fun onClickMore(pos: Int, it: View) {
        WLog.d()
        val pupup: PopupWindow? = fragment.buildItemContextPopupNavView(
            R.menu.browser_itemctx,
            { menu, dec ->
                setupPopupMenu(pos, menu)

                // Four entries get the accent treatment from the decorator; any of them hidden by
                // setupPopupMenu are still listed here.
                dec.setAccentAtMenuId(
                    intArrayOf(
                        R.id.playSubFolder,
                        R.id.menu_itemctx_search_coverart,
                        R.id.browser_filemgr_folder_info,
                        R.id.menu_itemctx_edit_share
                    ), menu
                )
            },

            { item ->
                WLog.e("setOnMenuItemClickListener")
                when (item.itemId) {
                    R.id.playNow, R.id.playNext, R.id.playLast, R.id.clearPlay -> {
                        // The where codes do not follow menu order: playNow 0, playLast 1, playNext
                        // 2, clearPlay 3.
                        val where = when (item.itemId) {
                            R.id.playNow -> Global.PLAYNOW
                            R.id.playNext -> Global.PLAYNEXT
                            R.id.playLast -> Global.PLAYLAST
                            else -> Global.CLEARPLAY
                        }
                        // Play requests are sent only for items with the Play_Option bit; other
                        // items ignore these entries.
                        if (Util.itemTypeHasAllBits(fragment.arrayList[pos], BrowserFragment.fTypeMask_Play_Option))
                            fragment.requestPlaySingle(where, pos)
                    }
                    // The single path is wrapped in a list because doConvert, doReplayGain,
                    // doClearReplayGain and doImport take a list of paths.
                    R.id.menu_itemctx_convert -> {
                        fragment.doConvert(listOf(fragment.arrayList[pos].getString("Path")))
                    }

                    R.id.menu_itemctx_replaygain -> {
                        fragment.doReplayGain(
                            listOf(
                                fragment.arrayList[pos].getString(
                                    "Path"
                                )
                            )
                        )
                    }

                    R.id.menu_itemctx_clear_replaygain -> {
                        fragment.doClearReplayGain((listOf(fragment.arrayList[pos].getString("Path"))))
                    }

                    R.id.browser_filemgr_folder_info -> {
                        fragment.requestDirInfo(pos)
                    }

                    R.id.browser_filemgr_song_info -> {
                        fragment.requestSongInfo(pos)
                    }

                    R.id.playSubFolder -> {
                        // Flips the shared flag, persists it under "browser_playsubfolder" and
                        // retitles the open menu item so it shows the new state at once.
                        if (fragment.optionPlaySubFolder) {
                            fragment.optionPlaySubFolder = false
                            Util.saveSharedPreferences_boolean(
                                fragment.mainActivity,
                                "browser_playsubfolder",
                                false
                            )
                            item.setTitle(R.string.Play_Sub_Folder_Off)
                        } else {
                            fragment.optionPlaySubFolder = true
                            Util.saveSharedPreferences_boolean(
                                fragment.mainActivity,
                                "browser_playsubfolder",
                                true
                            )
                            item.setTitle(R.string.Play_Sub_Folder_On)
                        }
                        // The two toggle entries return false, unlike every other entry, which
                        // reaches the true at the end.
                        return@buildItemContextPopupNavView false
                    }

                    R.id.menu_itemctx_edit_share -> {
                        fragment.requestShareInfo(pos)
                    }

                    R.id.menu_itemctx_remove_share -> {
                        fragment.showDeleteConfirmDialog(pos)
                    }

                    R.id.menu_itemctx_search_coverart -> {
                        // Cover-art search receives the whole item dictionary rather than just its
                        // path.
                        fragment.doSearchCoverArt(arrayListOf(fragment.arrayList[pos]))
                    }

                    R.id.menu_itemctx_import_to_db -> {
                        fragment.doImport(listOf(fragment.arrayList[pos].getString("Path")))
                    }

                    R.id.menu_itemctx_scan_db -> {
                        // Scanning passes the item type as well as the path.
                        val dic = fragment.arrayList[pos]
                        fragment.doScanMusicDB(dic.getString("Path"), dic.getItemType())
                    }

                    R.id.menu_itemctx_remove_from_db -> {
                        fragment.doRemoveFromDB(fragment.arrayList[pos].getString("Path"))
                    }

                    R.id.browser_filemgr_copy -> {
                        fragment.doCopy(pos)
                    }

                    R.id.browser_filemgr_move -> {
                        fragment.doMove(pos)
                    }

                    R.id.browser_filemgr_rename -> {
                        fragment.doRename(pos)
                    }

                    R.id.browser_filemgr_delete -> {
                        fragment.doDelete(pos)
                    }

                    R.id.browser_filemgr_overwrite -> {
                        // Same toggle pattern as playSubFolder, persisted under
                        // "browser_overwrite"; setupPopupMenu reads optionOverwrite the next time
                        // the menu opens.
                        if (fragment.optionOverwrite) {
                            fragment.optionOverwrite = false
                            Util.saveSharedPreferences_boolean(
                                fragment.mainActivity,
                                "browser_overwrite",
                                false
                            )
                            item.setTitle(R.string.Overwrite_Off)
                        } else {
                            fragment.optionOverwrite = true
                            Util.saveSharedPreferences_boolean(
                                fragment.mainActivity,
                                "browser_overwrite",
                                true
                            )
                            item.setTitle(R.string.Overwrite_On)
                        }
                        return@buildItemContextPopupNavView false
                    }

                    R.id.browser_filemgr_mount_iso -> {
                        fragment.doMountIso(fragment.arrayList[pos].getString("Path"))
                    }

                    R.id.browser_filemgr_unmount_iso -> {
                        fragment.doUnmountIso(fragment.arrayList[pos].getString("Path"))
                    }

                    R.id.menu_itemctx_select -> {
                        // The select entry acts only in selector mode, and a null selectorCallback
                        // makes it do nothing.
                        if (fragment.selectorMode) {
                            fragment.selectorCallback?.invoke(
                                fragment.myPath,
                                fragment.arrayList[pos]
                            )
                        }
                    }

                    else -> Util.toast(
                        fragment.mainActivity.applicationContext,
                        "Coming soon...",
                        1
                    )
                }
                return@buildItemContextPopupNavView true
            })
        // A null popup means nothing is shown and no anchor state changes.
        pupup?.let {
            // The anchor set visible below is cleared again when the popup closes, however it
            // closes.
            it.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    fragment.mAdapter.setItemCtxMenuAnchorVisible(pos, false)
                }
            })
            // fragment.view is force-unwrapped, so this runs only while the fragment still has its
            // view.
            fragment.showItemContextPopupWindow(
                fragment.view!!.findViewById<RecyclerView>(R.id.mRecyclerView),
                pos,
                it
            )
            // Marks the row's menu anchor visible only after the popup has been shown.
            fragment.mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }

    /**
     * Handles a plain tap: selector picks and check toggles return early, and anything left over
     * opens or plays the item.
     */
    override fun onClick(pos: Int, it: View) {
        val itemType = fragment.arrayList[pos].getItemType()
        if (fragment.selectorMode) {
            // With imageOnly set, a song or image file is returned at once; any other item falls
            // to the File bit check.
            if (fragment.imageOnly && BrowserFragment.isSongOrImageFile(itemType)) {
                fragment.selectorCallback?.invoke(fragment.myPath, fragment.arrayList[pos])
                return
            } else {
                if (Util.hasAnyBits(
                        itemType,
                        BrowserFragment.fTypeMask_File
                    )
                ) {
                    fragment.selectorCallback?.invoke(fragment.myPath, fragment.arrayList[pos])
                    return
                }
            }
        } else {
            // With nothing checked, a tap on a Check item is not consumed here and goes on to the
            // Sub or Play_Select handling below.
            if (Util.hasAllBits(itemType, BrowserFragment.fTypeMask_Check)) {
                // Outside selector mode, a tap on a Check item only toggles its check while any
                // item is checked.
                if (fragment.mAdapter.hasCheckedItems()) {
                    fragment.mAdapter.toggleChecked(pos)
                    return
                }
            }
        }
        // Items not taken above either open a child browser (Sub bit) or play (Play_Select bit);
        // anything else is ignored.
        if (Util.hasAllBits(itemType, BrowserFragment.fTypeMask_Sub)) {
            val bundle = fragment.buildBundleFromDictionary(fragment.arrayList[pos])
            // The child browser is configured from the tapped item's own dictionary.
            val browserFragment = BrowserFragment.newInstance(fragment.mainActivity, bundle)
            // Passing the callback on means a pick made deeper in the folder tree still reaches
            // the original requester.
            browserFragment.selectorCallback = fragment.selectorCallback
            (fragment.activity as MainActivity).addAndShowFragment(browserFragment)
        } else if (Util.hasAllBits(itemType, BrowserFragment.fTypeMask_Play_Select)) {
            // Where PLAYNOW is the same request the playNow menu entry sends.
            fragment.requestPlaySingle(Global.PLAYNOW, pos)
        }
    }
}
