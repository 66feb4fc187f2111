/*
 * Routes clicks on a SubFragment's title bar by comparing the clicked view with views found in the
 * fragment's root. A tap on the top menu first closes an open search field and restores the title.
 * It toggles the menu through the main activity only when no search is showing. A tap on the title
 * opens a category popup.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Global

internal class SubFragmentBtnClickListener(private val fragment: SubFragment) : View.OnClickListener
{
    override fun onClick(view: View?)
    {
        // Any other view falls through with no action, and a null view matches neither branch.
        when
        {
            // toggle top context menu
            view == fragment.requireView().findViewById<LinearLayout>(R.id.topContextMenu) ->
            {
                if (fragment.requireView().findViewById<EditText>(R.id.searchTitle).visibility == View.VISIBLE)
                {
                    // hide search bar and unhide title
                    fragment.requireView().findViewById<EditText>(R.id.searchTitle).visibility = View.GONE
                    fragment.requireView().findViewById<TextView>(R.id.textviewTitle).visibility = View.VISIBLE
                }
                else
                {
                    // toggle top context menu
                    fragment.mainActivity.toggleTopContextMenu(fragment)
                }
            }
            // show listing popup
            view == fragment.requireView().findViewById<TextView>(R.id.textviewTitle) ->
            {
                // devScanDB is compared with true, so a null value picks the normal menu. Every
                // item click is passed on and returned as handled.
                val itemContextPopup = fragment.buildItemContextPopupNavView (
                    if (Global.devScanDB == true) R.menu.musicdb_category_scandb else R.menu.musicdb_category,
                    { menu, itemDecoration -> itemDecoration.setAccentAtMenuId(intArrayOf(R.id.titles), menu) },
                    {
                        fragment.onTopListingMenuClicked(it.itemId)
                        true
                    }
                )
                // Nothing is shown when the builder returns null.
                if (itemContextPopup != null) fragment.showTopListingPopupWindow(fragment.requireView().findViewById<LinearLayout>(R.id.titleBarFrame), itemContextPopup)
            }
        }
    }
}
