/*
 * Turns a list of (key, label) pairs into tappable text rows, each followed by a thin separator,
 * in the base dialog's content area. Tapping a row dismisses the dialog and passes that row's key
 * to the SelectionHandler. The apply button is hidden, so cancel is the only other way to close
 * the dialog.
 */
package com.zalvavio.musicxandroid.dialog

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Util

class SimpleSelectorDialog(context: Context, selectionList : List<Pair<String, String>>, selectionHandler: SelectionHandler)
    : BaseDialog(context, 0, "", false, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
    interface SelectionHandler {
        fun onSelect(key : String)
    }

    init {
        // One drawable instance is shared as the background of every separator.
        val shap = ShapeDrawable(RectShape())
        shap.paint.color = context.resources.getColor(R.color.bgcolor_darkgray)

        var contentLayout = findViewById<LinearLayout>(R.id.dialog_content)

        // Rows keep the list order, and an empty list leaves only the cancel button. Pairs with
        // equal keys reach the handler identically.
        for (i in selectionList) {
            val (key, value) = i
            val label = TextView(context)
            contentLayout.addView(label)
            label.background = null
            // getDimension returns pixels, which is why the unit is COMPLEX_UNIT_PX.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.textsize_content_biggest))
            label.setTextColor(context.resources.getColor(android.R.color.black))
            label.gravity = Gravity.CENTER
            label.text = value

            // These params are read after addView, which supplied default LinearLayout params.
            val labelLp = label.layoutParams as LinearLayout.LayoutParams
            labelLp.topMargin = Util.dpToPx(context,7.0f)
            labelLp.bottomMargin = Util.dpToPx(context, 7.0f)

            val separator = ImageView(context)
            contentLayout.addView(separator)
            // A separator follows every row, including the last one.
            separator.background = shap

            val separatorLp = separator.layoutParams as LinearLayout.LayoutParams
            separatorLp.topMargin = 0
            separatorLp.bottomMargin = 0
            separatorLp.leftMargin = 0
            separatorLp.rightMargin = 0
            separatorLp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
            separatorLp.height = Util.dpToPx(context,1.0f)

            label.setOnClickListener {
                dismiss()
                selectionHandler.onSelect(key)
            }
        }

        applyBtn.visibility = View.GONE
    }

    override fun onApplyBtnClicked() {
        dismiss()
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }

    fun setTitleText(titleText : String) {
        val dlgTitle = findViewById<TextView>(R.id.dialog_title)
        dlgTitle.text = titleText
    }
}
