/*
 * Hides the fragment's overlayWindow frame and clears its views, then, if the row changed,
 * requests a fresh single listing for the row's ID.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.View
import android.widget.FrameLayout
import com.zalvavio.musicxandroid.R

class MusicDBCloseHandler constructor(val popup: MusicDBMoreMenuListener) : (Boolean) -> Unit {
    override fun invoke(changed: Boolean) {
        val overlayWindow = popup.owner.fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow)
        overlayWindow.visibility = View.GONE
        popup.owner.fragment.requireView()
            .findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        // Unchanged rows skip the request, so the list keeps its current entry.
        if (changed) {
            popup.owner.fragment
                .requestSingleListing(
                    popup.owner.fragment.arrayList[popup.pos].getStringToInt("ID"),
                    ItemPopupSetAction( this )
                )
        }
    }
}
