/*
 * When a share is picked, rebuilds the path from the form's current Server and that share, using
 * an empty Server if the field is missing.
 */
package com.zalvavio.musicxandroid.fragment

import com.zalvavio.musicxandroid.fragment.view.OverlayFormView

// Handle share selection
class ShareSelectedHandler(private val view: OverlayFormView, private val onPathUpdated: SharePathUpdater) : (String) -> Unit {
    override fun invoke(selected: String) {
        val server = view.getStringValue("Server") ?: ""
        onPathUpdated(server, selected)
    }
}
