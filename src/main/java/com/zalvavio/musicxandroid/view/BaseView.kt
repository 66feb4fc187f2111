/*
 * Helpers for a FrameLayout base class that show menu-driven context popups.
 * buildItemContextPopupNavView inflates a NavigationView from a menu resource inside a
 * PopupWindow, adds a divider decoration and lets the caller adjust the menu. It returns null when
 * no item is left visible. The returned popup is then passed to showItemContextPopupWindow, which
 * anchors it beside a RecyclerView row and fixes its size and position once it has been measured.
 * setMenuVisible and countVisibleMenuItem toggle and count items by visibility.
 */
package com.zalvavio.musicxandroid.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.NavigationViewItemDecoration
import com.zalvavio.musicxandroid.common.Util

open class BaseView : FrameLayout {
    constructor(context: Context) : this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attrs,
        defStyleAttr,
        0
    ) {
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
    }

    /**
     * Counts items with isVisible set; an empty menu gives an empty range and returns 0.
     */
    fun countVisibleMenuItem(menu: Menu) : Int {
        var c = 0
        for (i in 0..menu.size() - 1) {
            val item = menu.getItem(i)
            if (item.isVisible) {
                c += 1
            }
        }
        return c
    }

    fun buildItemContextPopupNavView(menuResourceId: Int,
                                     menuSetup: (menu: Menu, decoration: NavigationViewItemDecoration) -> Unit,
                                     itemSelectedListener: (item: MenuItem) -> Boolean) : PopupWindow?
    {
        val inflater = LayoutInflater.from(context)

        val contentView = inflater.inflate(R.layout.popup_navigation, null)

        val popup = PopupWindow(contentView)
        popup.setBackgroundDrawable(null)
        popup.isOutsideTouchable = true
        popup.isFocusable = true

        val navigationView = contentView.findViewById<NavigationView>(R.id.popupNavigationView)

        // A new LinearLayoutManager reports its default vertical orientation, which the decoration
        // receives.
        val orientation = LinearLayoutManager(context).orientation
        val color = context.resources.getColor(R.color.bgcolor_gray, null)
        val red = context.resources.getColor(R.color.more_red, null)
        val decoration = NavigationViewItemDecoration(context, orientation,color, false, red);

        // Clearing first keeps items from an earlier inflation from being mixed with the new
        // resource.
        navigationView.menu.clear()
        navigationView.setItemTextColor(context.getColorStateList(R.color.nav_view_item_textcolor))
        navigationView.itemIconTintList = null
        // The NavigationView's first child is cast to the RecyclerView that lists the menu, so
        // dividers draw between menu rows.
        val recyclerView = navigationView.getChildAt(0) as RecyclerView
        recyclerView.addItemDecoration(decoration)
        navigationView.inflateMenu(menuResourceId)
        // Runs after inflation, so the caller can hide items or configure the same decoration that
        // was just attached.
        menuSetup(navigationView.menu, decoration)


        // The caller's return value decides whether the popup closes; returning true marks the
        // selection as handled either way.
        navigationView.setNavigationItemSelectedListener { item ->
            if (itemSelectedListener(item))
            {
                popup.dismiss()
            }
            true
        }

        popup.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // Checked after menuSetup, so a setup that hides every item makes this return null instead
        // of an empty popup.
        if (countVisibleMenuItem(navigationView.menu) == 0) {
            return null
        }
        return popup
    }

    fun showItemContextPopupWindow(
        listView: RecyclerView,
        pos: Int,
        popup: PopupWindow,
    ) {
        val mainAct = Util.getMainActivity(context)!!
        // This is null when the row at pos is not laid out, for example when it is scrolled away,
        // and then nothing is shown.
        val vh = listView.findViewHolderForAdapterPosition(pos)
        if (vh != null) {
            val v = vh.itemView
            val arr= IntArray(2)
            v.getLocationOnScreen(arr)

            // The row's top edge in screen pixels; arr[0] holds x.
            val top = arr[1]
            val display_w = Util.getDisplayWidth(mainAct)
            val display_h = Util.getDisplayHeight(mainAct)

            // The margin is in dp and is converted each time it is used; the other limits are
            // already in pixels.
            val margin = 20f
            val max_h = display_h - Util.dpToPx(mainAct, 80f)
            val upper_left_y_max = display_h - Util.dpToPx(mainAct, 40f)
            val width = Util.dpToPx(mainAct, 240f)

            val obs = popup.contentView.viewTreeObserver
            // The content height is only known after the popup is laid out, so the final size and
            // position are set just before the first draw.
            obs.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Removing itself makes this run once; returning false skips this frame so the
                    // updated layout is drawn instead.
                    popup.contentView.viewTreeObserver.removeOnPreDrawListener(this)
                    val height = Math.min(max_h, popup.contentView.height)

                    val upper_left_y = top - Util.dpToPx(mainAct, margin)
                    // Shift the popup up so its bottom does not pass the lower limit
                    var bot_y = upper_left_y + height
                    // Example: with a limit of 1800, a top of 1500 and a height of 500, the bottom
                    // at 2000 is clamped to 1800, so the popup starts at 1300.
                    if (bot_y > upper_left_y_max) {
                        bot_y -= (bot_y - upper_left_y_max)
                    }
                    // The right edge sits 48dp from the screen's right side, and the left edge is
                    // that minus the fixed width.
                    val upper_left_x =
                        display_w - Util.dpToPx(mainAct, 48f)
                    popup.update(
                        upper_left_x - width,
                        bot_y - height,
                        width,
                        height,
                        true
                    )
                    return false
                }
            })

            // This initial placement uses a 64dp offset; the pre-draw update then moves the popup
            // to its final bounds.
            popup.showAtLocation(v, Gravity.NO_GRAVITY, display_w - width - Util.dpToPx(mainAct, 64f), top - Util.dpToPx(mainAct, margin))
        }
    }

    /**
     * Sets every listed id to the same visibility; by default they are shown.
     */
    fun setMenuVisible(menus: ArrayList<Int>, menu: Menu, visible: Boolean = true) {
        for (item_id in menus) {
            val item = menu.findItem(item_id)
            item.isVisible = visible
        }
    }
}
