/*
 * Handles a click on an item's context menu for the row at pos in the fragment's arrayList,
 * turning the menu id into one action on that row. Most actions wrap the single row in a
 * one-element list and pass it to the fragment's bulk operations, so single-item and multi-select
 * paths share code. Rename and delete open dialogs instead, and the two info entries build an
 * overlay view. The instance itself is the click callback, and pos must still index a row of
 * fragment.arrayList when it runs.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.DeleteDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialogResultListener
import com.zalvavio.musicxandroid.dialog.RenameDialog
import com.zalvavio.musicxandroid.fragment.view.OverlayInfoView

/**
 * Each click reads the row afresh at pos, so if the list changed after the menu was built, the
 * action applies to whatever row now sits there, or throws if pos is out of range.
 */
class ItemContextPopup(
    val fragment: SubFragment,
    val pos: Int
) : (MenuItem) -> Boolean {

    override fun invoke(item: MenuItem): Boolean {
        WLog.e("setOnMenuItemClickListener")
        when (item.itemId) {
            R.id.menu_itemctx_rename -> {
                val dic = Dictionary()
                // The dialog gets the row's ID and its current name, which is taken from the row's
                // Top field.
                dic.addString("ID", fragment.arrayList[pos].getString("ID"))
                dic.addString("Name", fragment.arrayList[pos].getString("Top"))
                RenameDialog(fragment.requireContext(), fragment.listing, dic, ReloadOnCompleteListener1(this)).show()
            }
            R.id.menu_itemctx_search_coverart -> {
                val selectedItems = arrayListOf(fragment.arrayList[pos])
                fragment.doSearchCoverArt(selectedItems)
            }
            R.id.menu_itemctx_add_to_playlist -> {
                val selectedItems = arrayListOf(fragment.arrayList[pos])
                fragment.doAddToPlayList(selectedItems)
            }
            R.id.menu_itemctx_addsong -> {
                fragment.playlistAddSongTopContextMenuWithSingleItem(fragment.arrayList[pos])
            }
            R.id.menu_itemctx_replaygain -> {
                val selectedItems = arrayListOf(fragment.arrayList[pos])
                fragment.doReplayGain(true, selectedItems)
            }
            R.id.menu_itemctx_clear_replaygain -> {
                val selectedItems = arrayListOf(fragment.arrayList[pos])
                fragment.doReplayGain(false, selectedItems)
            }
            R.id.menu_itemctx_export -> {
                val selectedItems = arrayListOf(fragment.arrayList[pos])
                fragment.doExport(selectedItems)
            }
            R.id.menu_itemctx_delete -> {
                val selectedItems = ArrayList<Dictionary>()
                selectedItems.add(fragment.arrayList[pos])
                DeleteDialog(
                    fragment.requireContext(),
                    fragment.listing,
                    selectedItems,
                    Dictionary(),
                    fragment.filters,
                    ReloadOnCompleteListener2(this)
                ).show()
            }
            R.id.menu_itemctx_play_now,
            R.id.menu_itemctx_play_next,
            R.id.menu_itemctx_play_clear,
            R.id.menu_itemctx_play_last -> {
                // Menu ids map to a mode number: play now gives 0, play last 1, play next 2, and
                // play clear falls through else to 3.
                fragment.playFromTopContextMenuWithSingleItem(
                    when (item.itemId) {
                        R.id.menu_itemctx_play_now -> 0
                        R.id.menu_itemctx_play_next -> 2
                        R.id.menu_itemctx_play_last -> 1
                        else -> 3
                    },
                    fragment.arrayList[pos]
                )
            }
            R.id.menu_itemctx_select -> {
                // Outside selector mode this entry does nothing. Inside it, the row is tagged with
                // the listing name under Type before going to selectCallback, so the change stays
                // on the fragment's own list entry.
                if (fragment.selectorMode) {
                    fragment.arrayList[pos].addString("Type", fragment.listing.name)
                    fragment.selectCallback?.invoke(fragment.arrayList[pos])
                }
            }
            R.id.menu_itemctx_song_info,
            R.id.menu_itemctx_album_info -> {
                // Inflating against overlayWindow with attachToRoot false gives the view that
                // parent's layout params without adding it, and addView below attaches it.
                // fragment.view!! throws if the fragment has no view.
                val infoView = LayoutInflater.from(fragment.mainActivity)
                    .inflate(R.layout.overlay_info, fragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow), false) as OverlayInfoView

                fragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(infoView)
                fragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE

                infoView.setCloseHandler(OverlayCloseHandler(this, infoView))
                infoView.setCovarArtSearchRequestHandler(CoverArtSearchHandler(this))

                // Songs need only the ID, while albums also pass CdNumber; both are read as ints
                // from the row's string fields.
                if (item.itemId == R.id.menu_itemctx_song_info) {
                    infoView.startSong(fragment.arrayList[pos].getStringToInt("ID"))
                } else {
                    infoView.startAlbum(
                        fragment.arrayList[pos].getStringToInt("ID"),
                        fragment.arrayList[pos].getStringToInt("CdNumber")
                    )
                }
            }
            else -> Util.toast(fragment.mainActivity.applicationContext, "Coming soon...", Toast.LENGTH_LONG)
        }

        // Every branch falls through to here, so each click is reported as handled.
        return true
    }


}
