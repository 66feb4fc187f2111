package com.zalvavio.musicxandroid

import android.os.Looper
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Helpers shared by the connection, drawer, transport and play-queue tests. */
object ConnJobs {
    /** StandIn.connect, then the Dev event: from then on the stand-in's events reach this activity. */
    fun connect(): MainActivity = StandIn.connect().also { a ->
        StandIn.waitUntil("the Dev event") { com.zalvavio.musicxandroid.common.Util.loadSharedPreferences(a, "eventid") != null }
    }

    /** Replaces the stand-in's queue with these library songs and plays the first. */
    fun queue(vararg ids: Int) {
        StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"Play","Cmd2":"Song","Where":3,"IDs":${ids.toList()}}""")
    }

    fun tearDown() = StandIn.tearDown()


    fun text(activity: MainActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** Lets DrawerLayout / SlidingUpPanel animations run to their end. */
    fun settle(view: View) = repeat(80) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        view.computeScroll()
    }

    /** Opens the main drawer with its button, as a user does. */
    fun openDrawer(activity: MainActivity): NavigationView {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        val nav = activity.findViewById<NavigationView>(R.id.navigationView)
        if (!drawer.isDrawerVisible(nav)) activity.findViewById<View>(R.id.drawerBtn).performClick()
        settle(drawer)
        return nav
    }

    /** Taps a drawer item the way NavigationView hands it to the app's listener. */
    fun tapDrawer(activity: MainActivity, id: Int) {
        val nav = openDrawer(activity)
        check(nav.menu.findItem(id).isVisible) { "drawer item ${nav.menu.findItem(id).title} is hidden" }
        // The drawer ignores taps while a request runs: a user waits for the loading to end.
        StandIn.waitUntil("no request running") { !HttpRequestPostJson.isAnyInProgress() }
        nav.menu.performIdentifierAction(id, 0)
        settle(activity.findViewById(R.id.drawerLayout))
    }

    /** Taps an item of the latest popup menu (BaseView/BaseFragment popups hold a NavigationView). */
    fun tapPopup(id: Int) {
        val popup: PopupWindow = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val nav = popup.contentView.findViewById<NavigationView>(R.id.popupNavigationView)
        check(nav.menu.findItem(id).isVisible) { "popup item ${nav.menu.findItem(id).title} is hidden" }
        nav.menu.performIdentifierAction(id, 0)
    }

    fun popupItemsShown(): List<Int> {
        val nav = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<NavigationView>(R.id.popupNavigationView)
        return (0 until nav.menu.size()).map { nav.menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }
    }

    fun waitToast(text: String) = StandIn.waitUntil("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }
}
