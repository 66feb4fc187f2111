package com.zalvavio.musicxandroid.fragment

import android.view.Menu
import android.view.View
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.adapter.ListingAdapterInterface

class BrowserFragmentItemListener(val fragment: BrowserFragment) : ListingAdapterInterface {
    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        TODO("not implemented")
    }

    override fun onLongClick(pos: Int) {
        if (fragment.selectorMode)
            return
        // Long-press does nothing in selector mode or when the item has bit 256; only items with
        // bit 16 can be checked.
        if (Util.itemTypeHasAllBits(fragment.arrayList[pos], 256))
            return
        if (Util.itemTypeHasAllBits(fragment.arrayList[pos], 16)) {
            // When anything is already checked, a long-press clears every check instead of
            // toggling this item.
            if (fragment.mAdapter.hasCheckedItems()) {
                fragment.mAdapter.clearCheckedItems()
            } else
                fragment.mAdapter.toggleChecked(pos)
        }
    }

    fun setupPopupMenu(pos: Int, menu: Menu) {
        WLog.d()
        // ls collects the menu ids passed to setMenuVisible with true at the end.
        val ls = arrayListOf<Int>()
        val itemType = (fragment.arrayList[pos] as Dictionary).getItemType()

        if (fragment.selectorMode) {
            if (fragment.dirOnly) {
                ls.add(R.id.menu_itemctx_select)
            } else if (fragment.imageOnly) {
                // hasAnyBits: any one bit of the mask is enough, unlike hasAllBits below.
                if (Util.hasAnyBits(itemType, 4259840))
                    ls.add(R.id.menu_itemctx_select)
            } else if (fragment.Ext != null) {
                if (Util.hasAllBits(
                        itemType,
                        8388608
                    )
                ) {
                    ls.add(R.id.menu_itemctx_select)
                }
            }
            // selectorAction, when set, renames the select entry whether or not it was added to
            // ls.
            fragment.selectorAction?.let {
                menu.findItem(R.id.menu_itemctx_select).setTitle(it.resId)
            }
        } else {
            // "none" is true when bit 64 is clear; it gates the editing and library entries below.
            val none = !Util.hasAllBits(itemType, 64)
            val canDelAdd = Util.hasAllBits(itemType, 32768)
            if (Util.hasAllBits(itemType, 2)) {
                // The sub-folder play toggle is hidden when this fragment's myType has bit 8192.
                if (!Util.hasAllBits(fragment.myType, 8192))
                    ls.add(R.id.playSubFolder)
                ls.addAll(listOf(R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast))
                if (none) {
                    if (BrowserFragment.isSongFile(itemType)) {
                        ls.add(R.id.menu_itemctx_search_coverart)
                    }
                    if (BrowserFragment.isSongOrDir(itemType)) {
                        ls.add(R.id.menu_itemctx_convert)
                        // "!= true" treats a null devSigma as false, so replay gain entries show
                        // when it is unset.
                        if (Global.devSigma != true) {
                            ls.add(R.id.menu_itemctx_replaygain)
                            ls.add(R.id.menu_itemctx_clear_replaygain)
                        }
                        // "== true" treats a null devScanDB as false, which offers import instead
                        // of scan/remove.
                        if (Global.devScanDB == true) {
                            // Scan needs bit 32768 and none of the bits in 417792.
                            if (canDelAdd && !Util.hasAnyBits(
                                    itemType,
                                    417792
                                )
                            ) {
                                ls.add(R.id.menu_itemctx_scan_db)

                                if (Util.hasAllBits(itemType, 16777216)) {
                                    // Removal is hidden only for the "My Music" path in a fragment
                                    // whose myType has bit 16384.
                                    if (!Util.hasAllBits(
                                            fragment.myType,
                                            16384
                                        )
                                        || (fragment.arrayList[pos] as Dictionary).getString("Path") != "My Music"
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
            if (Util.hasAllBits(itemType, 32)) {
                // Info needs either bit 32768 without 16384, or 65536 without 131072; bit 32768
                // then picks folder info over song info.
                if (
                    (canDelAdd && !Util.hasAllBits(itemType, 16384))
                    || (Util.hasAllBits(itemType, 65536) && !Util.hasAllBits(
                        itemType,
                        131072
                    ))
                ) {
                    if (canDelAdd)
                        ls.add(R.id.browser_filemgr_folder_info)
                    else
                        ls.add(R.id.browser_filemgr_song_info)
                }

                if (Util.hasAllBits(itemType, 2097152))
                    ls.add(R.id.browser_filemgr_unmount_iso)

                if (none) {
                    if (Util.hasAllBits(itemType, 1048576))
                        ls.add(R.id.browser_filemgr_mount_iso)

                    ls.add(R.id.browser_filemgr_rename)
                    ls.add(R.id.browser_filemgr_delete)
                    ls.add(R.id.browser_filemgr_move)
                }
                // Overwrite and copy are offered for every bit-32 item, even when bit 64 is set.
                ls.add(R.id.browser_filemgr_overwrite)
                ls.add(R.id.browser_filemgr_copy)
            }
        }
        // Exact match on myType, so share entries are added in selector mode too.
        if (fragment.myType == 4480) {
            ls.add(R.id.menu_itemctx_edit_share)
            ls.add(R.id.menu_itemctx_remove_share)
        }
        // Titles are set from the saved options before the menu is shown, so the toggles open in
        // their current state.
        if (fragment.optionOverwrite) {
            menu.findItem(R.id.browser_filemgr_overwrite).setTitle(R.string.Overwrite_On)
        }
        if (fragment.optionPlaySubFolder) {
            menu.findItem(R.id.playSubFolder).setTitle(R.string.Play_Sub_Folder_On)
        }
        fragment.setMenuVisible(ls, menu, true)
    }

    override fun onClickMore(pos: Int, it: View) {
        WLog.d()
        val pupup: PopupWindow? = fragment.buildItemContextPopupNavView(
            R.menu.browser_itemctx,
            { menu, dec ->
                setupPopupMenu(pos, menu)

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
                        // The op codes do not follow menu order: playNow 0, playLast 1, playNext
                        // 2, clearPlay 3.
                        val op = when (item.itemId) {
                            R.id.playNow -> 0
                            R.id.playNext -> 2
                            R.id.playLast -> 1
                            else -> 3
                        }
                        // Play requests are sent only for items with bit 2; other items ignore
                        // these entries.
                        if (Util.itemTypeHasAllBits(fragment.arrayList[pos], 2))
                            fragment.requestPlaySingle(op, pos)
                    }
                    R.id.menu_itemctx_convert -> {
                        fragment.doConvert(listOf((fragment.arrayList[pos] as Dictionary).getString("Path")))
                    }

                    R.id.menu_itemctx_replaygain -> {
                        fragment.doReplayGain(
                            listOf(
                                (fragment.arrayList[pos] as Dictionary).getString(
                                    "Path"
                                )
                            )
                        )
                    }

                    R.id.menu_itemctx_clear_replaygain -> {
                        fragment.doClearReplayGain((listOf((fragment.arrayList[pos] as Dictionary).getString("Path"))))
                    }

                    R.id.browser_filemgr_folder_info -> {
                        fragment.requestDirInfo(pos)
                    }

                    R.id.browser_filemgr_song_info -> {
                        fragment.requestSongInfo(pos)
                    }

                    R.id.playSubFolder -> {
                        if (fragment.optionPlaySubFolder) {
                            fragment.optionPlaySubFolder = false
                            // Persisted under "browser_playsubfolder" so the choice outlives this
                            // fragment.
                            Util.saveSharedPreferences_boolean(
                                fragment.mainActivity,
                                "browser_playsubfolder",
                                false
                            )
                            // The title is changed on the item itself because the popup's menu is
                            // not rebuilt here.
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
                        // The two option toggles return false; every other entry falls through to
                        // the true at the end.
                        return@buildItemContextPopupNavView false
                    }

                    R.id.menu_itemctx_edit_share -> {
                        fragment.requestShareInfo(pos)
                    }

                    R.id.menu_itemctx_remove_share -> {
                        fragment.showDeleteConfirmDialog(pos)
                    }

                    R.id.menu_itemctx_search_coverart -> {
                        // Cover-art search takes the Dictionary itself, not just its "Path".
                        fragment.doSearchCoverArt(arrayListOf(fragment.arrayList[pos] as Dictionary))
                    }

                    R.id.menu_itemctx_import_to_db -> {
                        fragment.doImport(listOf((fragment.arrayList[pos] as Dictionary).getString("Path")))
                    }

                    R.id.menu_itemctx_scan_db -> {
                        val dic = (fragment.arrayList[pos] as Dictionary)
                        // Scan also passes the item type, read from the same Dictionary.
                        fragment.doScanMusicDB(dic.getString("Path"), dic.getItemType())
                    }

                    R.id.menu_itemctx_remove_from_db -> {
                        fragment.doRemoveFromDB((fragment.arrayList[pos] as Dictionary).getString("Path"))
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
                        fragment.doMountIso((fragment.arrayList[pos] as Dictionary).getString("Path"))
                    }

                    R.id.browser_filemgr_unmount_iso -> {
                        fragment.doUnmountIso((fragment.arrayList[pos] as Dictionary).getString("Path"))
                    }

                    R.id.menu_itemctx_select -> {
                        // Select acts only in selector mode; with no callback set it does nothing.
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
        // No popup means no anchor change; when shown, the anchor is set visible and the dismiss
        // listener hides it again.
        pupup?.let {
            it.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    fragment.mAdapter.setItemCtxMenuAnchorVisible(pos, false)
                }
            })
            // fragment.view!! throws if the fragment has no view when this runs.
            fragment.showItemContextPopupWindow(
                fragment.view!!.findViewById<RecyclerView>(R.id.mRecyclerView),
                pos,
                it
            )
            fragment.mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }

    override fun onClick(pos: Int, it: View) {
        val itemType = (fragment.arrayList[pos] as Dictionary).getItemType()
        if (fragment.selectorMode) {
            // With imageOnly set, a song or image file is returned at once; any other item falls
            // to the bit 8388608 check.
            if (fragment.imageOnly && BrowserFragment.isSongOrImageFile(itemType)) {
                fragment.selectorCallback?.invoke(fragment.myPath, fragment.arrayList[pos])
                return
            } else {
                if (Util.hasAnyBits(
                        itemType,
                        8388608
                    )
                ) {
                    fragment.selectorCallback?.invoke(fragment.myPath, fragment.arrayList[pos])
                    return
                }
            }
        } else {
            if (Util.hasAllBits(itemType, 16)) {
                // Outside selector mode, a tap on a bit-16 item only toggles its check while any
                // item is checked.
                if (fragment.mAdapter.hasCheckedItems()) {
                    fragment.mAdapter.toggleChecked(pos)
                    return
                }
            }
        }
        // Items not taken above either open a child browser (bit 128) or play (bit 8); anything
        // else is ignored.
        if (Util.hasAllBits(itemType, 128)) {
            val bundle = fragment.buildBundleFromDictionary(fragment.arrayList[pos] as Dictionary)
            val browserFragment = BrowserFragment.newInstance(fragment.mainActivity, bundle)
            // The child inherits the callback so a selection can be finished from deeper levels.
            browserFragment.selectorCallback = fragment.selectorCallback
            (fragment.activity as MainActivity).addAndShowFragment(browserFragment)
        } else if (Util.hasAllBits(itemType, 8)) {
            // Op 0 is the same request the playNow menu entry sends.
            fragment.requestPlaySingle(0, pos)
        }
    }
}
