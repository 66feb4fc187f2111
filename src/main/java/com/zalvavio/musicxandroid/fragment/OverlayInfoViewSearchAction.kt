/*
 * Handles a cover-art search started from an info overlay. It detaches the overlay view from the
 * fragment's overlay container, then has the fragment run the search with that overlay, keyword
 * and artist.
 */
package com.zalvavio.musicxandroid.fragment

import android.widget.FrameLayout
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.fragment.view.OverlayInfoView

internal class CoverArtSearchHandler(private val popup: ItemContextPopup) : (OverlayInfoView, String, String) -> Unit
{
    override fun invoke (overlayWindow: OverlayInfoView, keyword: String, artist: String)
    {
        popup.fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeView(overlayWindow)

        popup.fragment.doSearchCoverArtFromInfoView(overlayWindow, keyword, artist)
    }
}
