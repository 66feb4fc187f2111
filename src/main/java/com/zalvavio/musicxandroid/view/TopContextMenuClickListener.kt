/*
 * Opens the play-queue top context menu as a drop-down popup when its anchor is clicked. onClick
 * builds two callbacks: one lets the queue view fill the menu, and the other maps the selected
 * item to a queue-view or adapter action. It then asks the queue view to build the popup and shows
 * it under the topContextMenu layout.
 */
package com.zalvavio.musicxandroid.view

import android.content.Context
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.NavigationViewItemDecoration
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.LoadPartiallyDialog

internal class TopContextMenuClickListener(
    private val queueView: PlayQueueView,
    private val context: Context,
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        val onCreateCallback : (Menu, NavigationViewItemDecoration) -> Unit = { menu, itemDecoration ->
            queueView.setupTopContextMenu(
                menu,
                itemDecoration
            )
        }

        // Returns true for every item, including ids without their own case, which show a
        // coming-soon toast.
        val onNavigationItemSelectedCallback : (MenuItem) -> Boolean = {
            when (it.itemId) {
               R.id.coverSmall,
               R.id.coverList,
               R.id.coverLarge -> {
                    // coverSmall and coverLarge map to their own CoverView values; coverList falls
                    // to the else branch and saves List.
                    queueView.saveCoverView(
                        when(it.itemId) {
                            R.id.coverSmall -> MusicXDefs.CoverView.Small
                            R.id.coverLarge -> MusicXDefs.CoverView.Large
                            else -> MusicXDefs.CoverView.List
                        })
                }
                R.id.jumpToPlaying -> {
                    queueView.findViewById<RecyclerView>(R.id.mRecyclerView)
                            .scrollToPosition(queueView.mAdapter.nowPlaying)
                }
                R.id.selectAll -> { queueView.mAdapter.setAllChecked() }
                R.id.clearAll -> { queueView.mAdapter.clearCheckedItems() }
                R.id.removeSelected -> {
                    if (queueView.mAdapter.hasCheckedItems()) {
                        // Nothing happens when no rows are checked.
                        queueView.doRemoveSelected(queueView.mAdapter.getCheckedItems_2())
                    }
                }
                R.id.addToPlaylist -> {
                    // This acts only for a Music DB source; with no rows checked, the whole loaded
                    // list is added.
                    if (queueView.isSourceMusicDB) {
                        if (queueView.mAdapter.hasCheckedItems()) {
                            queueView.doAddToPlaylist(queueView.mAdapter.getCheckedDictArray())
                        } else {
                            queueView.doAddToPlaylist(queueView.arrayList)
                        }
                    }
                }
                R.id.loadPartially -> {
                    // The dialog starts at the current loadPartially value; on confirm, the count
                    // is saved under loadcount_playqueue, applied, and the queue is reloaded.
                    LoadPartiallyDialog(context, queueView.loadPartially) { num_rows ->
                        Util.saveSharedPreferences_int(context, "loadcount_playqueue", num_rows)
                        queueView.loadPartially = num_rows
                        queueView.reload()
                    }.show()
                }
                else -> Util.toast(context.applicationContext, "Coming soon...", Toast.LENGTH_LONG)
            }
            true
        }

        val popup = queueView.buildItemContextPopupNavView(
            R.menu.playqueue_topctx,
            onCreateCallback,
            onNavigationItemSelectedCallback
        )
        // If the queue view returns no popup, the click does nothing.
        if (popup != null) {
            popup.showAsDropDown((queueView.findViewById(R.id.topContextMenu) as LinearLayout), 0, 0, Gravity.BOTTOM)
        }
    }

}
