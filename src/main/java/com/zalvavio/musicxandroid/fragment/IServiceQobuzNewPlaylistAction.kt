/*
 * Submits the new-playlist form. When both Name and Desc are non-blank it sends an Add Playlist
 * request, and the result handler's callback hides and empties the overlay window and then reloads
 * the fragment.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.View
import android.widget.FrameLayout
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.fragment.view.OverlayFormView

class NewPlaylistApplyAction(
    private val fragment: IServiceQobuzFragment,
    private val view: OverlayFormView
) : () -> Unit {
    override fun invoke() {
        // Both values are asserted non-null, so a form missing either field throws here and never
        // reaches the blank check.
        val name = view.getStringValue("Name")!!
        val desc = view.getStringValue("Desc")!!

        // A blank name or description leaves the overlay open and sends nothing.
        if (name.isNotBlank() && desc.isNotBlank()) {
            val mainActivity = fragment.mainActivity
            val cmd = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Qobuz", "Add", "Playlist")
            cmd.put("Name",name)
            cmd.put("Desc",desc)
            HttpRequestPostJson.buildLoadingNow(mainActivity, cmd,
                fragment.newHttpResultHandler {
                    val overlayWindow = fragment.view!!
                        .findViewById<FrameLayout>(R.id.overlayWindow)
                    overlayWindow.visibility = View.GONE
                    fragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow)
                        .removeAllViews()
                    fragment.reload()
                }
            ).start()
        }
    }
}
