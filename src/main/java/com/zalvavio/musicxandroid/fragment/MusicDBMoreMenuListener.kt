/*
 * Handles a click in a row's context menu in the music database list by routing each menu id to an
 * action on the owning fragment for the row at pos. The row is read from the fragment's arrayList
 * by that index, and actions that take lists get a one-element list. The song and album info items
 * add an overlay view to the fragment's overlayWindow frame and attach a MusicDBCloseHandler,
 * which later hides the overlay and may refresh the row. The category items open a SubFragment,
 * the delete and rename items show dialogs whose completion updates the list, and ids with no
 * branch show a toast.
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
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.DeleteDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialogResultListener
import com.zalvavio.musicxandroid.dialog.RenameDialog
import com.zalvavio.musicxandroid.fragment.view.OverlayInfoView
import org.json.JSONObject

/**
 * pos is an index into owner.fragment.arrayList fixed at construction, and every branch reads the
 * row through it at click time rather than holding the entry itself.
 */
class MusicDBMoreMenuListener constructor(
    val owner: MusicDBFragmentNewAdapter,
    val pos: Int
) : (MenuItem) -> Boolean {
    override fun invoke(menuItem: MenuItem): Boolean {
        WLog.e("setOnMenuItemClickListener")
        // Wraps the clicked row so that playlist, export, replay gain and cover art actions, which
        // take lists, act on this row alone.
        val singleItemList = ArrayList<Dictionary>()
        singleItemList.add( owner.fragment.arrayList[pos] )

        when (menuItem.itemId) {
            R.id.menu_itemctx_add_to_playlist -> {
                owner.fragment.doAddToPlayList( singleItemList )
            }
            R.id.menu_itemctx_addsong -> owner.fragment.playlistAddSongWithSingleItem( owner.fragment.arrayList[pos] )
            R.id.menu_itemctx_song_info,
            R.id.menu_itemctx_album_info ->
            {
                // Inflating with the overlay frame as parent but attachToRoot false gives the view
                // that frame's layout params without adding it, so the explicit addView below does
                // the attaching.
                val overlayInfoView = LayoutInflater.from(owner.fragment.mainActivity)
                    .inflate(
                        R.layout.overlay_info,
                        owner.fragment.requireView()
                            .findViewById<FrameLayout>(R.id.overlayWindow),
                        false
                    ) as OverlayInfoView
                owner.fragment.requireView()
                    .findViewById<FrameLayout>(R.id.overlayWindow)
                    .addView(overlayInfoView)
                val overlayWindow = owner.fragment.requireView()
                    .findViewById<FrameLayout>(R.id.overlayWindow)
                overlayWindow.visibility = View.VISIBLE
                // The close handler gets this listener so it can reach owner and pos when the
                // overlay closes.
                overlayInfoView.setCloseHandler( MusicDBCloseHandler( this ) )
                // The info view is removed from the overlay frame before the cover art search
                // starts, so it does not stay on screen behind the search.
                overlayInfoView.setCovarArtSearchRequestHandler { infoView, keyword, artist ->
                    owner.fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow)
                        .removeView(infoView)
                    owner.fragment.doSearchCoverArtFromInfoView(infoView, keyword, artist)
                }
                // Both info items share this branch, and only the item id decides whether the
                // overlay loads a song or an album for the row's ID.
                if (menuItem.itemId == R.id.menu_itemctx_song_info) {
                    overlayInfoView.startSong(owner.fragment.arrayList[pos].getStringToInt("ID"))
                } else {
                    overlayInfoView.startAlbum(owner.fragment.arrayList[pos].getStringToInt("ID"), -1)
                }
            }
            // The album and artist branches match except for the target listing passed to
            // SubFragment.newInstance, and the current listing is passed twice in both.
            R.id.menu_itemctx_cat_album -> {
                val args =
                    owner.fragment.buildBundleFromDictionary(owner.fragment.arrayList[pos])
                val filter = owner.fragment.getFilterForNextFragment(
                    owner.fragment.arrayList[pos],
                    owner.fragment.listing
                )
                val fragment = SubFragment.newInstance(
                    owner.fragment.mainActivity, args, filter,
                    owner.fragment.listing,
                    owner.fragment.listing,
                    MusicXDefs.Listing.Album, owner.fragment.arrayList[pos]
                )
                // The new fragment is built from the row's bundle and from the filter derived from
                // the row and the current listing.
                owner.fragment.mainActivity.addAndShowFragment( fragment )
            }
            R.id.menu_itemctx_cat_artist -> {
                val args =
                    owner.fragment.buildBundleFromDictionary(owner.fragment.arrayList[pos])
                val filter = owner.fragment.getFilterForNextFragment(
                    owner.fragment.arrayList[pos],
                    owner.fragment.listing
                )
                val fragment = SubFragment.newInstance(
                    owner.fragment.mainActivity, args, filter,
                    owner.fragment.listing,
                    owner.fragment.listing,
                    MusicXDefs.Listing.Artist, owner.fragment.arrayList[pos]
                )
                owner.fragment.mainActivity.addAndShowFragment( fragment )
            }
            R.id.menu_itemctx_clear_replaygain -> owner.fragment.doReplayGain( false, singleItemList)
            R.id.menu_itemctx_delete -> {
                val filter = owner.fragment.getFilterForNextFragment(
                    owner.fragment.arrayList[pos],
                    owner.fragment.listing
                )
                val what = Dictionary()
                DeleteDialog(
                    owner.fragment.requireContext(),
                    owner.fragment.listing,
                    singleItemList,
                    what,
                    filter,
                    object : ProgressDialogResultListener {
                        // The row is removed from arrayList before notifyItemRemoved is called
                        // with the same pos, so the adapter's count already matches when it
                        // animates the removal.
                        override fun onComplete(result: JSONObject?) {
                            owner.fragment.arrayList.removeAt(pos)
                            owner.fragment.mAdapter.notifyItemRemoved( pos )
                        }
                    }).show()
            }
            R.id.menu_itemctx_export -> owner.fragment.doExport(singleItemList)
            R.id.menu_itemctx_play_now,
            R.id.menu_itemctx_play_last,
            R.id.menu_itemctx_play_next,
            R.id.menu_itemctx_play_clear -> {
                // where is the play mode (0 now, 1 last, 2 next, 3 clear); the entry is read
                // through the row index this.pos below.
                var where = 0
                where = when (menuItem.itemId) {
                    R.id.menu_itemctx_play_now -> 0
                    R.id.menu_itemctx_play_last -> 1
                    R.id.menu_itemctx_play_next -> 2
                    R.id.menu_itemctx_play_clear -> 3
                    else -> 0
                }
                owner.fragment.playFromTopContextMenuWithSingleItem(where, owner.fragment.arrayList[this.pos] )
            }
            R.id.menu_itemctx_rename -> {
                // Copies the row's Top value into its Name key before the row is handed to
                // RenameDialog.
                owner.fragment.arrayList[pos].addString( "Name", owner.fragment.arrayList[pos].getString("Top") )
                RenameDialog(
                    owner.fragment.requireContext(), owner.fragment.listing,
                    owner.fragment.arrayList[pos],
                    object : ProgressDialogResultListener {
                        override fun onComplete(result: JSONObject?) {
                            // After a rename the whole listing is reloaded rather than only this
                            // row being updated.
                            owner.fragment.reload()
                        }
                    }).show()
            }
            R.id.menu_itemctx_replaygain -> owner.fragment.doReplayGain( true, singleItemList)
            R.id.menu_itemctx_search_coverart -> owner.fragment.doSearchCoverArt(singleItemList)
            // In selector mode the row is tagged with the current listing's name under Type and
            // passed to selectCallback. Otherwise its checked state in the adapter is toggled.
            R.id.menu_itemctx_select -> if (owner.fragment.selectorMode) {
                owner.fragment.arrayList[pos].addString(
                    "Type",
                    owner.fragment.listing.name
                )
                // When no callback is set, the row is still tagged but nothing else happens.
                if (owner.fragment.selectCallback != null) {
                    owner.fragment.selectCallback?.invoke(owner.fragment.arrayList[pos])
                }
                return true
            } else {
                owner.fragment.mAdapter.toggleChecked(pos)
            }
            else -> Util.toast(
                owner.fragment.mainActivity.applicationContext,
                "Coming soon...",
                Toast.LENGTH_LONG
            )
        }
        // Every path reports the click as consumed, including ids that only show the toast.
        return true
    }
}
