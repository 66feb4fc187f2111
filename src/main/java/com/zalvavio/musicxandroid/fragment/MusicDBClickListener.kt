/*
 * Handles taps on the MusicDB fragment's title bar by comparing the clicked view with views found
 * in the fragment's root view. A tap on the top context menu closes an open search field and shows
 * the title text again; it toggles the menu only when search is hidden. A tap on the title opens a
 * category popup anchored at the title bar frame.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Global

internal class MusicDBClickListener(val fragment: MusicDBFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (v == fragment.requireView().findViewById<LinearLayout>(R.id.topContextMenu)) {
            if (fragment.requireView().findViewById<EditText>(R.id.searchTitle).visibility ==
                View.VISIBLE
            ) {
                fragment.requireView().findViewById<EditText>(R.id.searchTitle).visibility =
                    View.GONE
                fragment.requireView().findViewById<TextView>(R.id.textviewTitle).visibility =
                    View.VISIBLE
            } else {
                fragment.mainActivity.toggleTopContextMenu(fragment)
            }
        } else if (v == fragment.requireView().findViewById<TextView>(R.id.textviewTitle)) {
            // The scan-DB menu is used only when devScanDB equals true; any other value picks the
            // normal category menu.
            val menuId =
                if (Global.devScanDB == true) R.menu.musicdb_category_scandb else R.menu.musicdb_category
            fragment.buildItemContextPopupNavView(
                menuId,
                menuSetup = { menu, itemDecoration ->
                    itemDecoration.setAccentAtMenuId(intArrayOf(R.id.titles), menu)
                }) {
                fragment.onTopListingMenuClicked(it.itemId)
                // Returning true marks the menu click as handled after the fragment acts on the
                // chosen listing.
                true
            }?.also {
                val popupSource =
                    fragment.requireView().findViewById<LinearLayout>(R.id.titleBarFrame)
                fragment.showTopListingPopupWindow(popupSource, it)
            }
        }
    }
}
