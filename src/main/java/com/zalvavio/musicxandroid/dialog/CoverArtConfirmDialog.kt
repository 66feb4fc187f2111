/*
 * Asks the user to confirm a cover image before it is applied, showing a square preview sized to
 * 80% of the shorter screen side. The preview shows a placeholder at first and starts a Glide load
 * 200 ms later, using the thumbnail when there is no full-size URL or when the full image fails.
 * For the Album listing only, a switch restores its last state from shared preferences. Its value
 * is saved again and passed to okHandler when the user presses apply; for every other listing
 * okHandler receives false.
 */
package com.zalvavio.musicxandroid.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zalvavio.musicxandroid.GlideApp
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util

class CoverArtConfirmDialog(context: Context, imageUrl: String, thumbUrl: String, listing: MusicXDefs.Listing, private val okHandler: OkHandler)
    : BaseDialog(context, R.layout.dialog_confirm_coverart, context.resources.getString(R.string.Confirm_CoverArt), false, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
    /**
     * The switch is only shown and read when the listing is Album.
     */
    private val isAlbumArtOnlySwitchActive= listing == MusicXDefs.Listing.Album
    interface OkHandler {
        fun onOk(isAlbumArtOnly:Boolean)
    }
    override fun onApplyBtnClicked() {
        // The dialog is dismissed before okHandler runs.
        dismiss()
        if(isAlbumArtOnlySwitchActive) {
            val isAlbumArtOnly = findViewById<Switch>(R.id.switch_album_cover_only).isChecked
            Util.saveSharedPreferences_boolean(context, "setcover_albumonly", isAlbumArtOnly)
            okHandler.onOk(isAlbumArtOnly)
        } else
            okHandler.onOk(false)
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }

    init {
        findViewById<ImageView>(R.id.image_coverart).background = null
        (findViewById<ImageView>(R.id.image_coverart).layoutParams as LinearLayout.LayoutParams).also {
            // The smaller of display height and width is scaled by integer math. For example, on a
            // 1080×2340 display, 1080 * 80 / 100 gives a 864-pixel square.
            val coverSize = Util.getMainActivity(context)!!.let { Util.getDisplayHeight(it).coerceAtMost(Util.getDisplayWidth(it)) } * 80 / 100
            it.height = coverSize
            it.width = coverSize
        }
        findViewById<ImageView>(R.id.image_coverart).scaleType = ImageView.ScaleType.FIT_CENTER
        findViewById<LinearLayout>(R.id.album_cover_only_layout).visibility= if(isAlbumArtOnlySwitchActive) View.VISIBLE else View.GONE
        // The noart image stays visible until the delayed Glide request replaces it.
        findViewById<ImageView>(R.id.image_coverart).setImageResource(R.drawable.noart)
        findViewById<ImageView>(R.id.image_coverart).postDelayed( {
            // With a non-blank imageUrl, the full image loads and the thumbnail request serves as
            // the error fallback. With a blank imageUrl, the thumbnail loads directly.
            if (imageUrl.isNotBlank())
                GlideApp.with(context)
                    .load(imageUrl)
                    .signature(Global.glideSignature)
                    .error(GlideApp.with(context).load(thumbUrl).signature(Global.glideSignature))
                    .fallback(R.drawable.noart)
                    .apply(RequestOptions().fitCenter())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(findViewById<ImageView>(R.id.image_coverart))
            else
                GlideApp.with(context)
                    .load(thumbUrl)
                    .signature(Global.glideSignature)
                    .fallback(R.drawable.noart)
                    .apply(RequestOptions().fitCenter())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(findViewById<ImageView>(R.id.image_coverart))
        }, 200)
        // The saved state is restored even when the switch is hidden, but it is read back only for
        // Album listings.
        findViewById<Switch>(R.id.switch_album_cover_only).isChecked = Util.loadSharedPreferencesBoolean(context, "setcover_albumonly")
    }
}
