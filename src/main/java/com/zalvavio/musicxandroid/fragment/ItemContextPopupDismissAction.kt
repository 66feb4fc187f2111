/*
 * Closes the info overlay shown for a list item by hiding the fragment's overlay container and
 * detaching the given view. When a refresh is requested, an AlbumCD listing reloads in full. Any
 * other listing re-fetches only the item at popup.pos by its ID and swaps it into the list.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.View
import android.widget.FrameLayout
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.fragment.view.OverlayInfoView

internal class OverlayCloseHandler(private val popup: ItemContextPopup, private val infoView : OverlayInfoView) : (Boolean) -> Unit
{
    override fun invoke (forceRefresh: Boolean)
    {
        popup.fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility =  View.GONE
        popup.fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeView(infoView)

        if (forceRefresh)
        {
            // refresh
            if (popup.fragment.listing == MusicXDefs.Listing.AlbumCD)
            {
                popup.fragment.reload()
            }
            else
            {
                popup.fragment.requestSingleListing (
                    popup.fragment.arrayList[popup.pos].getStringToInt("ID")
                ) {
                    // The reply is written back at popup.pos, so the list must keep that position
                    // until the request finishes.
                    popup.fragment.arrayList[popup.pos]= it
                    popup.fragment.mAdapter.notifyItemChanged(popup.pos)
                }

            }
        }
    }
}
