/*
 * Handles taps, long presses and more-button presses on rows of the music database list, and
 * builds the item context menus for them. Each handler first checks the search field and, if it is
 * open, only closes it and returns. Otherwise it branches on the fragment's selector mode, its
 * checked-item state in mAdapter and its current listing, reading the row's data from
 * fragment.arrayList at the given position. A tap either plays a song, hands the row to the
 * selector callback, or opens a SubFragment one level deeper. The menu setup methods only switch
 * entries on and add accents through the decorator.
 */
package com.zalvavio.musicxandroid.fragment

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.adapter.ListingAdapterInterface
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.NavigationViewItemDecoration
import com.zalvavio.musicxandroid.data.cmd.common.BaseFilter

/**
 * Keeps no state of its own; every handler reads and changes the passed fragment, whose view must
 * exist when a handler runs because requireView is called.
 */
class MusicDBFragmentNewAdapter(val fragment: MusicDBFragment) :
    ListingAdapterInterface {

    override fun onStartDragging(from: Int) {
        super.onStartDragging(from)
    }

    override fun onStopDragging(to: Int) {
        super.onStopDragging(to)
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        TODO("drag mode is not enabled.")
    }
    /**
     * The checks run in this order: an open search is closed, selector mode ignores the press, and
     * an existing selection is cleared as a whole. Only when none of these apply does the pressed
     * row become checked. For example, a long press on row 3 with nothing checked checks row 3,
     * and a second long press anywhere clears it.
     */
    override fun onLongClick(pos: Int) {
        val e = fragment.requireView().findViewById<EditText>(R.id.searchTitle)
        if (e.visibility == View.VISIBLE) {
            fragment.closeSearch()
            return
        }
        if (fragment.selectorMode) {
            return
        }
        if (fragment.mAdapter.hasCheckedItems()) {
            fragment.mAdapter.clearCheckedItems()
            return
        }
        fragment.mAdapter.toggleChecked(pos)
    }

    /**
     * Each listed id is expected to exist in the menu, because the result of findItem is used
     * directly.
     */
    fun setMenuVisible(ids: IntArray, menu: Menu, visible: Boolean = true) {
        for (id in ids) {
            val i = menu.findItem(id)
            i.isVisible = visible
        }
    }

    /**
     * Builds the menu for adding songs to a playlist: the add-song entry plus the category entries
     * that fit the listing, with the album category accented.
     */
    fun setupPlaylistAddSongModeMenu(menu: Menu, itemDecorator: NavigationViewItemDecoration) {
        setMenuVisible(intArrayOf(
            R.id.menu_itemctx_addsong,
        ), menu, true)

        // Artist, Composer and Mood rows can drill into albums, and Genre rows into both albums
        // and artists. Other listings get no category entry.
        when(fragment.listing) {
            MusicXDefs.Listing.Artist, MusicXDefs.Listing.Composer, MusicXDefs.Listing.Mood -> {
                menu.findItem(R.id.menu_itemctx_cat_album).isVisible = true
            }
            MusicXDefs.Listing.Genre -> {
                menu.findItem(R.id.menu_itemctx_cat_album).isVisible = true
                menu.findItem(R.id.menu_itemctx_cat_artist).isVisible = true
            }
            else -> {}
        }

        itemDecorator.setAccentAtMenuId(
            intArrayOf(
                R.id.menu_itemctx_cat_album,
            ),
            menu
        )
    }

    /**
     * Selector mode shows only the select entry.
     */
    fun setupSelectorModeMenu(menu: Menu, itemDecorator: NavigationViewItemDecoration) {
        setMenuVisible(intArrayOf(
            R.id.menu_itemctx_select,
        ), menu, true)
    }

    /**
     * Playback and playlist entries are shown first, then per-listing entries. Delete, export and
     * replay-gain are shown depending on global flags.
     */
    fun setupItemContextMenu(menu: Menu, itemDecorator: NavigationViewItemDecoration) {
        setMenuVisible(intArrayOf(
            R.id.menu_itemctx_play_clear,
            R.id.menu_itemctx_play_now,
            R.id.menu_itemctx_play_next,
            R.id.menu_itemctx_play_last,
            R.id.menu_itemctx_add_to_playlist,
        ), menu, true)

        // Song and Album also show their info entry. Folder shows only cover-art search and no
        // rename.
        when(fragment.listing) {
            MusicXDefs.Listing.Song -> {
                setMenuVisible(intArrayOf(
                    R.id.menu_itemctx_song_info,
                    R.id.menu_itemctx_search_coverart,
                    R.id.menu_itemctx_rename,
                ), menu, true)
            }
            MusicXDefs.Listing.Album -> {
                setMenuVisible(intArrayOf(
                    R.id.menu_itemctx_album_info,
                    R.id.menu_itemctx_search_coverart,
                    R.id.menu_itemctx_rename,
                ), menu, true)
            }

            MusicXDefs.Listing.Genre, MusicXDefs.Listing.Mood, MusicXDefs.Listing.Composer, MusicXDefs.Listing.Artist -> {
                setMenuVisible(intArrayOf(
                    R.id.menu_itemctx_search_coverart,
                    R.id.menu_itemctx_rename,
                ), menu, true)
            }
            MusicXDefs.Listing.Folder -> {
                setMenuVisible(intArrayOf(
                    R.id.menu_itemctx_search_coverart,
                ), menu, true)
            }
            else -> {}
        }

        // A null flag counts the same as false, so delete and export appear unless devScanDB is
        // exactly true.
        if (Global.devScanDB != true) {
            menu.findItem(R.id.menu_itemctx_delete).isVisible = true
            menu.findItem(R.id.menu_itemctx_export).isVisible = true
        }

        // The replay-gain entries follow the same rule with devSigma: they are shown unless it is
        // exactly true.
        if (Global.devSigma != true) {
            menu.findItem(R.id.menu_itemctx_replaygain).isVisible = true
            menu.findItem(R.id.menu_itemctx_clear_replaygain).isVisible = true
        }

        // Uses the same category rules as the playlist add-song menu.
        when(fragment.listing) {
            MusicXDefs.Listing.Artist, MusicXDefs.Listing.Composer, MusicXDefs.Listing.Mood -> {
                menu.findItem(R.id.menu_itemctx_cat_album).isVisible = true
            }
            MusicXDefs.Listing.Genre -> {
                menu.findItem(R.id.menu_itemctx_cat_album).isVisible = true
                menu.findItem(R.id.menu_itemctx_cat_artist).isVisible = true
            }
            else -> {}
        }

        itemDecorator.setAccentAtMenuId(
            intArrayOf(
                R.id.menu_itemctx_add_to_playlist,
                R.id.menu_itemctx_cat_album,
            ),
            menu
        )
    }

    /**
     * Builds the per-row popup from the musicdb_itemctx menu, with both the menu setup and the
     * click listener bound to this adapter and the row position.
     */
    override fun onClickMore(pos: Int, view: View) {
        val e = fragment.requireView().findViewById<EditText>(R.id.searchTitle)
        if (e.visibility == View.VISIBLE) {
            fragment.closeSearch()
            return
        }
        val pop = fragment.buildItemContextPopupNavView(R.menu.musicdb_itemctx, ItemMenuSetup(this), MusicDBMoreMenuListener(this, pos))
        // A null popup means nothing is shown. Otherwise the dismiss listener is attached before
        // showing, the popup is anchored to the list at this row, and the row's context-menu
        // anchor is marked visible.
        if(pop != null) {
            pop.setOnDismissListener(ItemMoreDismissListener(this, pos))
            val v = fragment.requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
            fragment.showItemContextPopupWindow(v, pos, pop)
            fragment.mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }

    /**
     * In selector mode the row is handed back. Outside it, a tap toggles the row while a selection
     * exists, or plays a tapped song. Any remaining case opens the next listing level.
     */
    override fun onClick(pos: Int, view: View) {
        val e = fragment.requireView().findViewById<EditText>(R.id.searchTitle)
        if (e.visibility == View.VISIBLE) {
            fragment.closeSearch()
            return
        }
        if (fragment.selectorMode) {
            // into select callback mode
            if (fragment.selectorTarget == fragment.listing) {
                fragment.arrayList[pos].addString("Type", fragment.listing.name)
                fragment.selectCallback?.invoke(fragment.arrayList[pos])
                return
            }
            // Song rows are returned even when the target listing differs. Other non-target rows
            // fall through and drill down, staying in selector mode.
            if (fragment.listing == MusicXDefs.Listing.Song) {
                // song_list
                fragment.arrayList[pos].addString("Type", fragment.listing.name)
                fragment.selectCallback?.invoke(fragment.arrayList[pos])
                return
            }
        } else {
            if (fragment.mAdapter.hasCheckedItems()) {
                fragment.mAdapter.toggleChecked(pos)
                return
            }
            // Playback starts from this single row.
            if (fragment.listing == MusicXDefs.Listing.Song) {
                fragment.playFromTopContextMenuWithSingleItem(0, fragment.arrayList[pos])
                return
            }
        }
        // Only AlbumArtist leads to an album level; every other handled listing opens songs. For
        // example, tapping an album artist opens Album, and tapping an album there opens Song.
        val nextListing = when(fragment.listing) {
            MusicXDefs.Listing.Artist -> {
                MusicXDefs.Listing.Song
            }
            MusicXDefs.Listing.Album -> {
                MusicXDefs.Listing.Song
            }
            MusicXDefs.Listing.AlbumArtist -> {
                MusicXDefs.Listing.Album
            }
            MusicXDefs.Listing.Genre -> {
                MusicXDefs.Listing.Song
            }
            MusicXDefs.Listing.Composer -> {
                MusicXDefs.Listing.Song
            }
            MusicXDefs.Listing.Mood -> {
                MusicXDefs.Listing.Song
            }
            MusicXDefs.Listing.Folder -> {
                MusicXDefs.Listing.Song
            }
            MusicXDefs.Listing.Year -> {
                MusicXDefs.Listing.Song
            }
            MusicXDefs.Listing.ImportTime -> {
                MusicXDefs.Listing.Song
            }
            else -> {
                TODO("unknown listing ${fragment.listing} here")
            }
        }
        // Each branch builds the arguments from the row and asks the fragment for the filter used
        // by the next level.
        val (bundle: Bundle, filter: ArrayList<BaseFilter>?) = when(fragment.listing) {
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Album,
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> {
                Pair(fragment.buildBundleFromDictionary(fragment.arrayList[pos]), fragment.getFilterForNextFragment(fragment.arrayList[pos], fragment.listing))
            }
            MusicXDefs.Listing.Year -> {
                val bundle = fragment.buildBundleFromDictionary(fragment.arrayList[pos])
                // For Year rows, the bundle's ID is overwritten with the row's Top value.
                bundle.putString("ID", fragment.arrayList[pos].getString("Top"))
                Pair(bundle, fragment.getFilterForNextFragment(fragment.arrayList[pos], fragment.listing))
            }
            MusicXDefs.Listing.ImportTime -> {
                // ImportTime rows pass the key names start and end to the bundle builder.
                Pair(fragment.buildBundleFromDictionary(fragment.arrayList[pos], "start", "end"), fragment.getFilterForNextFragment(fragment.arrayList[pos], fragment.listing))
            }
            else -> {
                TODO("unknown listing ${fragment.listing} here")
            }
        }
        // open the next level of the listing
        val nextSubFragment = if (fragment.selectorMode){
            // Only the selector variant carries the select callback, so a choice made at the
            // deeper level can still be handed back. Both variants pass the current listing as the
            // top-level and previous listing.
            SubFragment.newSelector(
                mainActivity=fragment.mainActivity,
                bundle = bundle,
                filters = filter,
                topLevelListing = fragment.listing,
                previousListing = fragment.listing,
                listing = nextListing,
                previousItemDictionary = fragment.arrayList[pos],
                selectorCallback = fragment.selectCallback
            )
        } else {
            SubFragment.newInstance(
                mainActivity=fragment.mainActivity,
                bundle = bundle,
                filters = filter,
                topLevelListing = fragment.listing,
                previousListing = fragment.listing,
                listing = nextListing,
                previousItemDictionary = fragment.arrayList[pos]
            )
        }
        fragment.mainActivity.addAndShowFragment(nextSubFragment)

    }
}
