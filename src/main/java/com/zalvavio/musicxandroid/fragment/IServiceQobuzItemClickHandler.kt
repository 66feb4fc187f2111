/*
 * Handles taps on rows of the Qobuz listing adapter. While any row is checked, taps and long
 * presses only toggle or clear the selection. Otherwise a tap sends the fragment's pending track
 * IDs to the tapped item in an add-track request. When there are no pending IDs, the tap instead
 * plays a track, opens search at the top menu level, or goes down into a submenu, chosen by the
 * item's type bits.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.View
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.adapter.IServiceAdapter
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import org.json.JSONArray

class ItemClickHandler(val fragment: IServiceQobuzFragment) :
    IServiceAdapter.ItemActionInterface {

    /**
     * Only items whose type has bit 4 or bit 32 set (mask 36) can be checked; other taps are
     * ignored.
     */
    fun toggleCheck(pos: Int) {
        val item = fragment.mAdapter.getItem(pos)!!
        if (Util.hasAnyBits(item.type, 4 or 32)) {
            fragment.mAdapter.toggleChecked(pos)
            fragment.mAdapter.notifyItemChanged(pos)
        }
    }

    override fun onClick(pos: Int, view:View) {
        if (fragment.mAdapter.hasCheckedItems()) {
            toggleCheck(pos)
        } else {
            val item = fragment.mAdapter.getItem(pos)

            if (item != null) {
                val arrTrackID = fragment.arrTrackID

                if (arrTrackID.isNotEmpty()) {
                    // Ignores the tap while another request is running, so repeated taps do not
                    // send duplicate adds.
                    if (HttpRequestPostJson.isAnyInProgress()) return

                    val mainActivity = fragment.mainActivity
                    val cmd =
                        HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Qobuz", "Add", "Track")
                    cmd.put("ID", item.id)
                    cmd.put("IDs", JSONArray(arrTrackID))

                    HttpRequestPostJson.buildLoadingNow(
                        mainActivity,
                        cmd,
                        fragment.newHttpResultHandler {
                            fragment.mainActivity.removeLastFragment()
                        }
                    ).start()
                } else {
                    // The checks run in order, so an item matching the track mask plays even if it
                    // also carries search or submenu bits.
                    if (Util.hasAnyBits(item.type, IServiceQobuzFragment.iQobuzType_Mask_Track)) {
                        fragment.doOptionSongs(pos, R.id.playNow)
                    } else if (Util.hasAnyBits(item.type, IServiceQobuzFragment.iQobuzType_Mask_Search) && fragment.menuDepth == 0) {
                        fragment.openSearch()
                    } else if (Util.hasAnyBits(item.type, 0x00f0)) {
                        fragment.openSubMenu(fragment.menuDepth + 1, item.type, item.id, item.top)
                    }
                }

            }
        }
    }

    override fun onClickMore(pos: Int, view:View) {
        fragment.showPlayPopupMenu(pos)
    }

    /**
     * When a selection exists, a long press clears all checks and redraws the list; otherwise it
     * starts a selection at this row.
     */
    override fun onLongClick(pos: Int, view:View) {
        if (fragment.mAdapter.hasCheckedItems()) {
            fragment.mAdapter.clearCheckedItems()
            fragment.mAdapter.notifyDataSetChanged()
        } else {
            toggleCheck(pos)
        }
    }
}
