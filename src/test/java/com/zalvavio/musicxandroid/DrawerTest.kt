/*
 * Robolectric tests that drive MainActivity's left and right NavigationView drawers, the drawer
 * button, the back key and the SlidingUpPanelLayout now-playing panel. They check which menu ids
 * are visible, which fragment ends up on top and which state the panel is in. Each test starts an
 * activity through StandIn.launch or ConnJobs.connect and acts through views or the ConnJobs
 * helpers. Because replies arrive asynchronously, each wait goes through StandIn.waitUntil. After
 * every drawer or panel change, settle is called before that view's state is read. The drawer,
 * left and right helpers look views up afresh from the activity each time.
 */
package com.zalvavio.musicxandroid

import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.zalvavio.musicxandroid.ConnJobs.openDrawer
import com.zalvavio.musicxandroid.ConnJobs.settle
import com.zalvavio.musicxandroid.ConnJobs.tapDrawer
import com.zalvavio.musicxandroid.adapter.ViewHolderDeviceList
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.AboutFragment
import com.zalvavio.musicxandroid.fragment.AudioCdFragment
import com.zalvavio.musicxandroid.fragment.BrowserFragment
import com.zalvavio.musicxandroid.fragment.FmDabRadioFragment
import com.zalvavio.musicxandroid.fragment.GroupPlayFragment
import com.zalvavio.musicxandroid.fragment.InputFragment
import com.zalvavio.musicxandroid.fragment.MusicDBFragment
import com.zalvavio.musicxandroid.fragment.PlayListFragment
import com.zalvavio.musicxandroid.fragment.SetupFragment
import com.zalvavio.musicxandroid.view.NowPlayView
import com.zalvavio.musicxandroid.view.PlayQueueView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The drawers, their items, back navigation and the now-playing panel. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    /**
     * JUnit runs this after every test, including failed ones, so ConnJobs.tearDown always gets
     * its turn.
     */
    @After fun tearDown() = ConnJobs.tearDown()

    /**
     * Returns the ids of the visible items in menu order, so assertions check order as well as
     * content. An item hidden for the current connection or play state never appears here.
     */
    private fun shown(nav: NavigationView) = (0 until nav.menu.size()).map { nav.menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }

    private fun drawer(a: MainActivity) = a.findViewById<DrawerLayout>(R.id.drawerLayout)
    private fun left(a: MainActivity) = a.findViewById<NavigationView>(R.id.navigationView)
    private fun right(a: MainActivity) = a.findViewById<NavigationView>(R.id.navigationViewRight)

    /**
     * The same click opens a closed drawer or closes an open one, so the effect depends on the
     * drawer's state at the time; the tests use it after openDrawer to close.
     */
    private fun toggle(a: MainActivity) { a.findViewById<View>(R.id.drawerBtn).performClick(); settle(drawer(a)) }

    /**
     * Before a device is picked only three items show. After the first row of the device list is
     * tapped and the Dev event is saved, the full set appears in a fixed order. PlayQueue is added
     * only once something is playing or paused.
     */
    @Test fun drawerItemsFollowConnectionFeaturesAndPlayState() {
        val a = StandIn.launch().get()
        // The device-selection dialog shown at launch is the latest dialog, and its list fills
        // asynchronously.
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.avail_device_list)
        assertEquals(listOf(R.id.GroupPlay, R.id.SelectDevice, R.id.AboutMusicXNeo), shown(openDrawer(a)))
        toggle(a)
        assertFalse(drawer(a).isDrawerVisible(left(a)))
        // Waits for row 0 to be bound before casting it, since findViewHolderForAdapterPosition
        // returns null until then.
        StandIn.waitUntil("the stand-in in the device list") { list.findViewHolderForAdapterPosition(0) != null }
        (list.findViewHolderForAdapterPosition(0) as ViewHolderDeviceList).deviceName.performClick()
        // The connection is taken as done once some fragment is on top and an eventid is stored in
        // shared preferences.
        StandIn.waitUntil("the Dev event") { StandIn.topFragment(a) != null && Util.loadSharedPreferences(a, "eventid") != null }
        val nav = openDrawer(a)
        assertEquals(listOf(R.id.MusicDB, R.id.PlayList, R.id.Browser, R.id.AudioCD, R.id.iService, R.id.Input, R.id.FmRadio, R.id.DAB,
            R.id.GroupPlay, R.id.setup, R.id.SelectDevice, R.id.PowerOff, R.id.AboutMusicXNeo), shown(nav))
        // The AudioCD item's title is replaced by the Audio_Cd_Available string instead of keeping
        // its menu label.
        assertEquals(a.getString(R.string.Audio_Cd_Available), nav.menu.findItem(R.id.AudioCD).title)
        assertEquals("Device Stand-in", nav.findViewById<TextView>(R.id.connectionTitle).text.toString())
        toggle(a)
        // Playback is started here, and the PlayQueue item is only expected after
        // isPlayingOrPaused turns true.
        ConnJobs.queue(1, 2)
        StandIn.waitUntil("playing") { a.isPlayingOrPaused }
        assertTrue(R.id.PlayQueue in shown(openDrawer(a)))
    }

    /**
     * Taps each item in turn without going back in between. FmRadio and DAB both lead to
     * FmDabRadioFragment, so the wait checks only the type. After each pick, the left drawer must
     * be closed.
     */
    @Test fun eachDrawerItemOpensItsScreen() {
        val a = ConnJobs.connect()
        for ((id, screen) in listOf(R.id.PlayList to PlayListFragment::class, R.id.Browser to BrowserFragment::class,
                R.id.AudioCD to AudioCdFragment::class, R.id.Input to InputFragment::class, R.id.FmRadio to FmDabRadioFragment::class,
                R.id.DAB to FmDabRadioFragment::class, R.id.GroupPlay to GroupPlayFragment::class, R.id.MusicDB to MusicDBFragment::class,
                R.id.AboutMusicXNeo to AboutFragment::class)) {
            tapDrawer(a, id)
            StandIn.waitUntil("${screen.simpleName} from the drawer") { screen.isInstance(StandIn.topFragment(a)) }
            assertFalse(drawer(a).isDrawerVisible(left(a)))
        }
        // The loop ends with MusicDB and then About. The MusicDB fragment stays in the first
        // fragment's child manager but is hidden, and controlview still reads MusicDB after About
        // opened.
        assertTrue((a.supportFragmentManager.fragments[0].childFragmentManager.fragments[0] as MusicDBFragment).isHidden)
        assertEquals("MusicDB", Util.loadSharedPreferences(a, "controlview"))
    }

    /**
     * Picking iService or setup swaps the left drawer's menu for a submenu and keeps the drawer
     * open, unlike the screen items.
     */
    @Test fun iServiceAndSetupSubmenusFollowTheDevEvent() {
        val a = ConnJobs.connect()
        tapDrawer(a, R.id.iService)
        val nav = left(a)
        assertTrue(drawer(a).isDrawerVisible(nav))
        assertEquals(listOf("Qobuz", "Internet Radio", "Podcasts", "Hi-Fi Stream", "Deezer"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        // Service item ids are ISERVICE_SETUP_TYPE_START plus the service type. The five titles
        // map in order to types 1, 2, 3, 4 and 6, so Deezer's id is START + 6.
        assertEquals(listOf(1, 2, 3, 4, 6).map { Global.ISERVICE_SETUP_TYPE_START + it }, shown(nav))
        // The header title follows the submenu, showing the Internet_Service string while the
        // services are listed.
        assertEquals(a.getString(R.string.Internet_Service), nav.findViewById<TextView>(R.id.connectionTitle).text.toString())
        toggle(a)
        tapDrawer(a, R.id.setup)
        assertEquals(listOf(R.id.setup_musicdb, R.id.setup_cdripping, R.id.setup_audio, R.id.setup_network, R.id.setup_networkservice,
            R.id.setup_internetservice, R.id.setup_system, R.id.setup_time, R.id.setup_firmware, R.id.setup_bluetooth, R.id.setup_license), shown(nav))
        // performIdentifierAction runs the item's selection handler just as a tap would.
        nav.menu.performIdentifierAction(R.id.setup_audio, 0)
        settle(drawer(a))
        StandIn.waitUntil("the audio setup page") { StandIn.topFragment(a) is SetupFragment }
        assertFalse(drawer(a).isDrawerVisible(nav))
    }

    /**
     * Opens the right drawer from a screen's top context menu and checks that only the cover mode
     * not in use is offered. It then walks the whole back-key order.
     */
    @Test fun rightDrawerOfAScreenAndTheBackOrder() {
        val a = ConnJobs.connect()
        ConnJobs.queue(1, 2)
        StandIn.waitUntil("playing") { a.isPlayingOrPaused }
        tapDrawer(a, R.id.PlayList)
        StandIn.waitUntil("the playlists") { StandIn.topFragment(a) is PlayListFragment }
        val playlists = StandIn.topFragment(a)!!.requireView()
        playlists.findViewById<View>(R.id.topContextMenu).performClick()
        settle(drawer(a))
        assertTrue(drawer(a).isDrawerVisible(right(a)))
        // The playlists start in list mode, so only Small is offered; after Small is picked, only
        // List is offered.
        assertTrue(R.id.coverSmall in shown(right(a)) && R.id.coverList !in shown(right(a)))
        // No item is picked until HttpRequestPostJson reports that no request is in progress.
        StandIn.waitUntil("no request running") { !com.zalvavio.musicxandroid.common.HttpRequestPostJson.isAnyInProgress() }
        right(a).menu.performIdentifierAction(R.id.coverSmall, 0)
        settle(drawer(a))
        assertFalse(drawer(a).isDrawerVisible(right(a)))
        playlists.findViewById<View>(R.id.topContextMenu).performClick()
        settle(drawer(a))
        assertTrue(R.id.coverList in shown(right(a)) && R.id.coverSmall !in shown(right(a)))
        // Back: the right drawer, then the left drawer, the expanded panel, the fragment stack, then the exit warning.
        a.onBackPressed(); settle(drawer(a))
        assertFalse(drawer(a).isDrawerVisible(right(a)))
        openDrawer(a)
        a.onBackPressed(); settle(drawer(a))
        assertFalse(drawer(a).isDrawerVisible(left(a)))
        val panel = a.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
        // Setting panelState expands the panel directly; the back press after it must collapse the
        // panel and not leave the screen.
        panel.panelState = SlidingUpPanelLayout.PanelState.EXPANDED; settle(panel)
        a.onBackPressed(); settle(panel)
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.panelState)
        tapDrawer(a, R.id.AboutMusicXNeo)
        StandIn.waitUntil("About on top") { StandIn.topFragment(a) is AboutFragment }
        // Back pops About off the fragment stack, uncovering the playlists.
        a.onBackPressed()
        StandIn.waitUntil("back to the playlists") { StandIn.topFragment(a) is PlayListFragment }
        // With nothing left to pop, back only shows the Back_Key_Message toast and the activity
        // keeps running.
        a.onBackPressed()
        assertEquals(a.getString(R.string.Back_Key_Message), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
    }

    /**
     * Expanding the panel hides the bottom music bar. The playlist button switches between the
     * queue and now-playing views, keeping its state in isSelected. The close button collapses the
     * panel and brings the bar back.
     */
    @Test fun panelExpandsAndTogglesThePlayQueue() {
        val a = ConnJobs.connect()
        ConnJobs.queue(1, 2)
        StandIn.waitUntil("playing") { a.isPlayingOrPaused }
        val panel = a.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
        val nowPlay = a.findViewById<NowPlayView>(R.id.includeNowplay)
        val queue = a.findViewById<PlayQueueView>(R.id.includePlayList)
        // The panel must be enabled once playback has started.
        assertTrue(panel.isEnabled)
        panel.panelState = SlidingUpPanelLayout.PanelState.EXPANDED; settle(panel)
        assertEquals(View.GONE, a.findViewById<View>(R.id.bottomMusicBarContainer).visibility)
        val btn = a.findViewById<View>(R.id.slidingPlaylistBtn)
        btn.performClick(); settle(panel)
        assertTrue(btn.isSelected && queue.visibility == View.VISIBLE && nowPlay.visibility == View.GONE)
        btn.performClick(); settle(panel)
        assertTrue(!btn.isSelected && queue.visibility == View.GONE && nowPlay.visibility == View.VISIBLE)
        a.findViewById<View>(R.id.nowplayCloseBtn).performClick(); settle(panel)
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.panelState)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bottomMusicBarContainer).visibility)
    }
}
