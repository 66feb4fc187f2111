/*
 * Fills a row's popup menu by choosing one of three setup methods on the adapter from the
 * fragment's mode flags. Selector mode is tested first, so it wins when playlist-add-song mode is
 * also on.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.Menu
import com.zalvavio.musicxandroid.common.NavigationViewItemDecoration

internal class ItemMenuSetup(val rowListener: MusicDBFragmentNewAdapter) : (Menu, NavigationViewItemDecoration) -> Unit {
    override fun invoke(menu: Menu, itemDecoration: NavigationViewItemDecoration) {
        if (rowListener.fragment.selectorMode) {
            rowListener.setupSelectorModeMenu(menu, itemDecoration)
        } else {
            if (rowListener.fragment.playlistAddSongMode) {
                rowListener.setupPlaylistAddSongModeMenu(menu, itemDecoration)
            } else {
                rowListener.setupItemContextMenu(menu, itemDecoration)
            }
        }
    }
}
