/*
 * Draws flat rectangular dividers along the bottom edge of RecyclerView rows. It skips the first
 * adapter position and skips the last unless drawLastDivider is set. Rows listed in
 * accentItemIndices, or the last row when forceAccentLastItem is set, get a thicker divider in an
 * accent colour. setAccentAtMenuId or setAccentItemIndices fill that shared list, and onDraw reads
 * it on every pass. Divider thickness and margins are fixed dp constants, converted to pixels once
 * at construction.
 */
package com.zalvavio.musicxandroid.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.view.Menu
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

class NavigationViewItemDecoration(
    private val context: Context,
    orientation: Int,
    defaultColor: Int,
    private val drawLastDivider: Boolean,
    accentColor: Int? = null,                                               // Default is null
    private val accentItemIndices: ArrayList<Int> = ArrayList<Int>(),       // Default is an empty array list
    private val forceAccentLastItem: Boolean = false                        // Default is false
): DividerItemDecoration(context, orientation) {

    private val mDrawable = generateRectangleDrawable(defaultColor)
    /**
     * With no accent colour this stays null and onDraw always draws the default divider, whatever
     * the indices say.
     */
    private val mAccentDrawable = if (accentColor != null) generateRectangleDrawable(accentColor) else null

    /**
     * Converted once here from the companion's dp constants through Util.dpToPx.
     */
    private val deviderHeightPx: Int = Util.dpToPx(context, dividerHeight)
    private val accentDividerHeightPx: Int = Util.dpToPx(context, accentDividerHeight)
    private val deviderLeftMarginPx: Int = Util.dpToPx(context, deviderLeftMargin)
    private val deviderRightMarginPx: Int = Util.dpToPx(context, deviderRightMargin)

    /**
     * Records, for each matched menu ID, the visible index of the visible item just before it.
     * E.g. with visible items A and B where B's ID matches: A sets lastVisibleIndex 0, then B
     * raises currentIndex to 1, marks pending and adds 0. A match at visible index 0 is ignored.
     * Hidden matched items also record the preceding visible index. Duplicates are dropped.
     */
    fun setAccentAtMenuId(menuIds: IntArray, menu: Menu) {
        var accents = ArrayList<Int>()
        var accentPending = false
        var lastVisibleIndex = -1
        var currentIndex = -1
        for (i in 0 until menu.size()) {
            menu.getItem(i).let { menuItem ->
                if (menuItem.isVisible) {
                    currentIndex += 1
                }
                if (menuIds.contains(menuItem.itemId) && currentIndex > 0) {
                    accentPending = true
                }
                if (accentPending && lastVisibleIndex >= 0) {
                    if (!accents.contains(lastVisibleIndex)) {
                        accents.add(lastVisibleIndex)
                    }
                    accentPending = false
                }
                // This runs after the check, so during the check lastVisibleIndex still names the
                // previous visible item.
                if (menuItem.isVisible) {
                    lastVisibleIndex = currentIndex
                }
            }
        }
        // Replaces any earlier accents rather than adding to them.
        setAccentItemIndices(accents)
    }

    fun setAccentItemIndices(indices: ArrayList<Int>) {
        accentItemIndices.clear()
        accentItemIndices.addAll(indices)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Only attached child views are visited, so only rows currently laid out get dividers.
        for (index in 0 until parent.childCount) {
            parent.getChildAt(index)?.let {
                val childPosition = parent.getChildAdapterPosition(it)
                // The !! throws if no adapter is attached.
                val isLastElement = childPosition == parent.adapter!!.itemCount - 1

                // Position 0 never gets a divider, and the last position gets one only when
                // drawLastDivider is true.
                if (it != null && childPosition != 0 && (!isLastElement || (isLastElement && drawLastDivider))) {
                    // Accent indices are matched against childPosition - 1, so index 0 accents the
                    // divider drawn at adapter position 1.
                    val drawIndex = childPosition - 1
                    val params = it.layoutParams as RecyclerView.LayoutParams
                    val leftBound = parent.left + deviderLeftMarginPx
                    val rightBound = parent.width - deviderRightMarginPx
                    var isDrawn = false

                    if (mAccentDrawable != null) {
                        if ((forceAccentLastItem && isLastElement) || accentItemIndices.contains(drawIndex)) {
                            // The rectangle sits inside the bottom of the row, ending at bottom
                            // plus bottomMargin. E.g. bottom 200, margin 0 and a 6 px accent give
                            // 194 to 200, so the thicker accent reaches higher than the default.
                            val topBound = it.bottom + params.bottomMargin - accentDividerHeightPx
                            mAccentDrawable.setBounds(leftBound, topBound, rightBound, topBound + accentDividerHeightPx)
                            mAccentDrawable.draw(c)
                            isDrawn = true
                        }
                    }

                    // Drawing the default only when no accent was drawn keeps a row from getting
                    // two overlapping dividers.
                    if (!isDrawn) {
                        val topBound = it.bottom + params.bottomMargin - deviderHeightPx
                        mDrawable.setBounds(leftBound, topBound, rightBound, topBound + deviderHeightPx)
                        mDrawable.draw(c)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Values in dp, turned into pixels per instance in the constructor.
         */
        const val dividerHeight: Float = 1.5F
        const val accentDividerHeight: Float = 2.0F
        const val deviderLeftMargin: Float = 10.0F
        const val deviderRightMargin: Float = 10.0F

        /**
         * The ShapeDrawable fills its bounds with this paint's colour when drawn.
         */
        fun generateRectangleDrawable(color: Int): ShapeDrawable {
            val drawable = ShapeDrawable(RectShape())
            val paint: Paint = drawable.paint
            paint.color = color
            return drawable
        }
    }
}
