/*
 * Shows one picture in a square view inside the base dialog's content area, sized from the smaller
 * screen side. Glide loads the full image URL and falls back to the thumbnail URL. The apply
 * button closes the dialog and then calls the OkHandler, while cancel only closes it. setTitleText
 * writes into the base dialog's title view and can be called after construction.
 */
package com.zalvavio.musicxandroid.dialog

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zalvavio.musicxandroid.GlideApp
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.Util

class SimpleImageDialog(context: Context, imageUrl : String, thumbUrl : String, okHandler: OkHandler)
    : BaseDialog(context, 0, "", false, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
    interface OkHandler {
        fun onOk()
    }

    /**
     * The constructor parameter is copied into a property because onApplyBtnClicked needs it after
     * construction.
     */
    private val okHandler = okHandler

    init {
        val contentLayout = findViewById<LinearLayout>(R.id.dialog_content)

        val image = ImageView(context)
        // The view must be added before its layoutParams are read, because addView gives it
        // default LinearLayout params and the cast below depends on them.
        contentLayout.addView(image)
        image.background = null

        val layoutParams = image.layoutParams as LinearLayout.LayoutParams
        // The size comes from integer math on the smaller of display height and width. For
        // example, 2340 and 1080 give 1080 * 80 / 100 = 864 px, used for both sides.
        val maxSize = Math.min(Util.getDisplayHeight(Util.getMainActivity(context)!!), Util.getDisplayWidth(Util.getMainActivity(context)!!)) * 80 / 100
        layoutParams.apply {
            topMargin = Util.dpToPx(context, 20.0f)
            bottomMargin = Util.dpToPx(context, 20.0f)
            leftMargin = Util.dpToPx(context, 20.0f)
            rightMargin = Util.dpToPx(context, 20.0f)
            gravity = Gravity.CENTER
            width = maxSize
            height = maxSize
        }
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        // noart is what the view holds before any Glide request starts.
        image.setImageResource(R.drawable.noart)

        // With a non-blank imageUrl, a failed load starts the thumbUrl request passed to error().
        // glideSignature is part of each request's cache key, so both loads are cached under it.
        if (!imageUrl.isBlank()) {
            GlideApp
                .with(context)
                .load(imageUrl)
                .signature(Global.glideSignature)
                .error(
                    GlideApp
                        .with(context)
                        .load(thumbUrl)
                        .signature(Global.glideSignature)
                )
                .fallback(R.drawable.noart)
                .apply(RequestOptions().fitCenter())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(image)
        }
        else {
            GlideApp
                .with(context)
                .load(thumbUrl)
                .signature(Global.glideSignature)
                .fallback(R.drawable.noart)
                .apply(RequestOptions().fitCenter())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(image)
        }
    }

    /**
     * The dialog is dismissed before the handler runs.
     */
    override fun onApplyBtnClicked() {
        dismiss()
        okHandler.onOk()
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }

    fun setTitleText(titleText : String) {
        val dlgTitle = findViewById<TextView>(R.id.dialog_title)
        dlgTitle.text = titleText
    }
}
