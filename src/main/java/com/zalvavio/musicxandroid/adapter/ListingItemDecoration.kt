/*
 * Draws a divider under each row of a single-column list. Each divider starts where the row's text
 * container begins and ends 5 dp short of the list's right edge. When the grid has more than one
 * span, nothing is drawn. The divider drawable is resolved once, from the resource id given to the
 * constructor.
 */
package com.zalvavio.musicxandroid.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.widget.LinearLayout

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Util

class ListingItemDecoration(private val context: Context, private val gridLayoutManager: GridLayoutManager, dividerId: Int) : DividerItemDecoration(context, gridLayoutManager.orientation) {
    private val mDrawable: Drawable

    init {
        // The !! throws at construction if the resource id gives no drawable.
        mDrawable = context.getDrawable(dividerId)!!
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // One is subtracted, so the last attached child gets no divider; for example, 6 children
        // give dividers under the first 5.
        val childCount = parent.childCount - 1
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            if (child!=null && gridLayoutManager.spanCount <= 1) {
                // location[0] = left
                // location[1] = top

                val childLoc = IntArray(2)
                child.getLocationInWindow(childLoc)

                // Every row layout must contain row_textviews; otherwise this finds nothing and
                // the next call throws.
                val linearContainer = child.findViewById<LinearLayout>(R.id.row_textviews)
                val contLocation = IntArray(2)
                linearContainer.getLocationInWindow(contLocation)
                // Both positions are in window coordinates, so the difference is the text's inset;
                // a row at x 0 with text at x 72 starts the divider at 72 px.
                val left = contLocation[0] - childLoc[0]
                val params = child.layoutParams as RecyclerView.LayoutParams
                val top = child.bottom + params.bottomMargin
                val bottom = top + mDrawable.intrinsicHeight
                // Util.dpToPx turns the 5 dp end gap into pixels for the current screen density.
                val right = parent.width - params.rightMargin - Util.dpToPx(context, 5f)
                mDrawable.setBounds(left, top, right, bottom)
                mDrawable.draw(c)
            }
        }
    }
}
