/*
 * When a server is picked, rebuilds the path from that server and the form's current Share, using
 * an empty Share if the field is missing.
 */
package com.zalvavio.musicxandroid.fragment

import com.zalvavio.musicxandroid.fragment.view.OverlayFormView

// Handle server selection
class ServerSelectedHandler(private val view: OverlayFormView, private val onPathUpdated: SharePathUpdater) : (String) -> Unit {
    override fun invoke(selected: String) {
        val share = view.getStringValue("Share") ?: ""
        onPathUpdated(selected, share)
    }
}
