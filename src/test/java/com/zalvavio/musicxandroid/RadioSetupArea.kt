package com.zalvavio.musicxandroid

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Shared steps of the radio, recording, input, group play, setup and About tests: a
 * drawer item, a screen's right-drawer item or a row's menu item reaches the app's own listener
 * the way a tap does.
 */
internal object Area {
    fun settle() {
        StandIn.waitUntil("the requests to end") { !HttpRequestPostJson.isAnyInProgress() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Ends a test with no request in flight: the app's in-progress count is shared by every test
     * of the JVM, and a reply dropped with the test's looper would block later drawer taps.
     */
    fun finish() {
        try { settle() } finally { StandIn.tearDown() }
    }

    private fun pick(nav: NavigationView, id: Int) {
        val item = nav.menu.findItem(id)
        assertTrue("${item.title} is shown", item.isVisible)
        nav.menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the main drawer with its button and picks an item (a submenu item after [then]). */
    fun drawer(activity: MainActivity, id: Int, then: Int? = null) {
        settle()
        val nav = activity.findViewById<NavigationView>(R.id.navigationView)
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(nav, false)
        activity.findViewById<View>(R.id.drawerBtn).performClick()
        pick(nav, id)
        then?.let { pick(nav, it) }
    }

    /** Opens a screen's right drawer with its top button and picks an item. */
    fun rightMenu(activity: MainActivity, screen: Fragment, id: Int) {
        settle()
        val nav = activity.findViewById<NavigationView>(R.id.navigationViewRight)
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(nav, false)
        val button = screen.requireView().findViewById<View>(R.id.topContextMenu)
        assertTrue("the menu button is shown", button.visibility == View.VISIBLE)
        button.performClick()
        pick(nav, id)
    }

    /** Opens a row's own menu with its "more" button and picks an item. */
    fun rowMenu(list: RecyclerView, pos: Int, id: Int) {
        settle()
        row(list, pos).findViewById<View>(R.id.more_o).performClick()
        val popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow
        pick(popup.contentView.findViewById(R.id.popupNavigationView), id)
    }

    fun row(list: RecyclerView, pos: Int): View = list.findViewHolderForAdapterPosition(pos)!!.itemView

    /** The screen on top once it is of type [T] and its first reply has come. */
    inline fun <reified T : Fragment> screen(activity: MainActivity): T {
        StandIn.waitUntil("the ${T::class.simpleName}") { StandIn.topFragment(activity) is T }
        settle()
        return StandIn.topFragment(activity) as T
    }

    fun list(screen: Fragment): RecyclerView = screen.requireView().findViewById(R.id.mRecyclerView)

    fun title(screen: Fragment): String = screen.requireView().findViewById<TextView>(R.id.textviewTitle).text.toString()

    fun waitRows(list: RecyclerView, what: String, done: (List<String>) -> Boolean): List<String> {
        StandIn.waitUntil(what) { done(StandIn.rowTitles(list)) }
        return StandIn.rowTitles(list)
    }

    /** The last shown dialog of type [T] (a loading dialog may have come after it). */
    inline fun <reified T> dialog(): T = org.robolectric.shadows.ShadowDialog.getShownDialogs().filterIsInstance<T>().last()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun waitToast(text: String) = StandIn.waitUntil("the toast \"$text\"") { ShadowToast.showedToast(text) }
}
