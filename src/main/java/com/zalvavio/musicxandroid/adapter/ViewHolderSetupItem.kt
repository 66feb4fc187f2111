/*
 * Holds one setup row and greys it out or enables it from a bit-flag type and the current play
 * state.
 */
package com.zalvavio.musicxandroid.adapter

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.fragment.SetupFragment

class ViewHolderSetupItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val contentLayout : LinearLayout = itemView.findViewById<LinearLayout>(R.id.setupItemContentLayout)
    val textTitle : TextView = itemView.findViewById<TextView>(R.id.textTitle)
    val textContent : TextView = itemView.findViewById<TextView>(R.id.textContent)
    /**
     * Bit flags tested against the SetupFragment masks. The default 0 sets no mask, so the row is
     * clickable in every play state.
     */
    var type = 0

    /**
     * iAppSetupType_Mask_Disable always disables the row. Otherwise iAppSetupType_Mask_PlayDisable
     * disables it unless playState is exactly "Stop". Example: type 0x80 is clickable for "Stop" but
     * not for "Play".
     */
    fun isClickable(playState: String) : Boolean {
        var state = true;
        if ( (type and SetupFragment.iAppSetupType_Mask_Disable) != 0) {
            state = false
        }
        else if ( (type and SetupFragment.iAppSetupType_Mask_PlayDisable) != 0) {
            if (playState != "Stop") {
                state = false
            }
        }
        return state
    }

    /**
     * Call this again whenever the play state changes, because the enabled flags and colours
     * reflect only the state passed in this call.
     */
    fun updateEnableState(playState: String) {
        val state = isClickable(playState)
        contentLayout.isEnabled = state
        textTitle.isEnabled = state
        textContent.isEnabled = state

        // Enabled rows get black text and disabled rows get grey text. For example, a type
        // carrying the disable mask stays grey even when the state is "Stop".
        if (state) {
            textTitle.setTextColor(Color.parseColor("#000000"))
            textContent.setTextColor(Color.parseColor("#000000"))
        }
        else {
            textTitle.setTextColor(Color.parseColor("#B9B9B9"))
            textContent.setTextColor(Color.parseColor("#B9B9B9"))
        }
    }
}
