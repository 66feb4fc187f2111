/*
 * Robolectric tests of the audio CD screen, which drive MainActivity and check what the screen and
 * StandIn report. Each test connects with StandIn.connect and opens the screen from the drawer
 * through openCd. It then acts through rows, row popups and the right drawer, and polls with
 * StandIn.waitUntil, because every change arrives through asynchronous requests. Tests that change
 * the disc's source, eject it or rip tracks put that state back in a finally block, so later tests
 * start from the same disc.
 */
package com.zalvavio.musicxandroid

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.adapter.ListingAdapterItemViewHolder
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.fragment.AudioCdFragment
import com.zalvavio.musicxandroid.fragment.view.FormView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The audio CD screen, from the drawer's Audio CD item, against the stand-in's disc. */
@RunWith(RobolectricTestRunner::class)
class AudioCdTest {
    /**
     * Runs after every test, whether it passed or failed.
     */
    @After fun tearDown() = StandIn.tearDown()

    @Test fun theTrackListShowsTheDiscsTracksUnderItsSource() {
        val cd = openCd(StandIn.connect())
        // The adapter reports five items, but only the titles of the first four rows are compared.
        assertEquals(5, list(cd).adapter!!.itemCount)
        assertEquals((1..4).map { "Track $it" }, StandIn.rowTitles(list(cd)).take(4))
        assertEquals("CD-Text", cd.requireView().findViewById<TextView>(R.id.textviewTitle).text.toString())
    }

    @Test fun theCoverViewPickedIsKeptWhenTheScreenOpensAgain() {
        val a = StandIn.connect()
        // The small-cover view is picked on one screen and checked on a second screen opened from
        // the drawer, so the test covers keeping the choice between openings.
        topMenu(a, openCd(a), R.id.coverSmall)
        val again = openCd(a)
        StandIn.waitUntil("the grid") { list(again).getChildAt(0)?.findViewById<View>(R.id.span2)?.visibility == View.VISIBLE }
    }

    @Test fun tappingATrackPlaysIt() {
        val cd = openCd(StandIn.connect())
        row(cd, "Track 3").span1.performClick()
        // nowPlaying reads the current title from StandIn's play list, not from the screen.
        StandIn.waitUntil("track 3 playing") { nowPlaying() == "Track 3" }
    }

    @Test fun trackInfoShowsTheTrackReadOnly() {
        val cd = openCd(StandIn.connect())
        rowMenu(cd, "Track 2", R.id.info)
        val info = waitFor("the info overlay") { cd.requireView().findViewById<FrameLayout>(R.id.overlayWindow).getChildAt(0) }
        val title = waitFor("the title field") { info.findViewById<FormView>(R.id.formScrollView).allFormEntries.firstOrNull { it.key == "Title" } }
        // The value field may be a TextView or an EditText, so either id is accepted; a hidden
        // Apply button is what makes the form read-only.
        val view = title.childView!!.let { it.findViewById<TextView>(R.id.text_view) ?: it.findViewById<TextView>(R.id.text_edit) }
        assertEquals("Track 2", view.text.toString())
        assertEquals(View.GONE, info.findViewById<Button>(R.id.dialog_apply_btn).visibility)
    }

    @Test fun changingTheMetadataSourceReloadsTheTitles() {
        val a = StandIn.connect()
        val cd = openCd(a)
        try {
            topMenu(a, cd, R.id.changeMetainfo)
            val form = waitFor("the source form") { cd.requireView().findViewById<FrameLayout>(R.id.overlayWindow).getChildAt(0) }
            val spinner = form.findViewById<FormView>(R.id.formScrollView).allFormEntries.first { it.key == "Source" }.childView!!.findViewById<Spinner>(R.id.spinner_view)
            spinner.setSelection(1)
            // The main looper is idled so the spinner's selection listener has run before Apply
            // reads the form.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            form.findViewById<Button>(R.id.dialog_apply_btn).performClick()
            StandIn.waitUntil("the other source's titles") { StandIn.rowTitles(list(cd)).firstOrNull() == "Opening" }
            assertEquals("Stand-in CDDB", cd.requireView().findViewById<TextView>(R.id.textviewTitle).text.toString())
        } finally {
            // Sets the source back to the first one, so later tests see the original titles.
            StandIn.post("""{"Cmd0":"AudioCd","Cmd1":"List","Source":0}""")
        }
    }

    @Test fun ejectEmptiesTheListAndTheDrawerThenLoadingRefillsIt() {
        val a = StandIn.connect()
        val cd = openCd(a)
        topMenu(a, cd, R.id.eject)
        try {
            // Ejecting must clear both the device flag and the listing.
            StandIn.waitUntil("the disc out") { Global.devAudioCd == false && list(cd).childCount == 0 }
            assertEquals("Disc ejected", ShadowToast.getTextOfLatestToast())
            assertEquals(a.getString(R.string.Audio_Cd_Empty), a.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.AudioCD).title.toString())
        } finally {
            // The same menu item is picked again to load the disc back, even if the checks above
            // failed.
            topMenu(a, cd, R.id.eject)
        }
        StandIn.waitUntil("the disc back") { Global.devAudioCd == true && list(cd).adapter!!.itemCount == 5 }
    }

    @Test fun rippingACheckedTrackShowsTheFormProgressAndResult() {
        val a = StandIn.connect()
        val cd = openCd(a)
        // A long click checks Track 1, so the rip form holds only that track's fields, keyed by
        // track number.
        row(cd, "Track 1").span1.performLongClick()
        topMenu(a, cd, R.id.cdRip)
        val form = waitFor("the rip form") { cd.requireView().findViewById<FrameLayout>(R.id.overlayWindow).getChildAt(0) }
        val keys = form.findViewById<FormView>(R.id.formScrollView).allFormEntries.map { it.key }
        assertTrue(keys.toString(), "1_Title" in keys && "2_Title" !in keys)
        try {
            form.findViewById<Button>(R.id.dialog_apply_btn).performClick()
            // Matches the dialog by its title text, since other dialogs may have been shown before
            // it.
            val result = waitFor("the result dialog") {
                ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.dialog_title)?.text == a.getString(R.string.CD_Rip_Result) }
            }
            val texts = ArrayList<View>().also { result.window!!.decorView.findViewsWithText(it, "Ripped", View.FIND_VIEWS_WITH_TEXT) }
            assertEquals("Ripped 1 tracks to HARBOUR LIVE", (texts.single() as TextView).text.toString())
        } finally {
            // Removes the ripped folder from the library and then deletes it, so the rip does not
            // pile up across runs.
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"RemoveDB","Path":"HDD1/Music/The Harbour Quartet/HARBOUR LIVE"}""")
            StandIn.post("""{"Cmd0":"Browser","Cmd1":"Copy","SrcPath":"HDD1/Music","SrcPaths":["The Harbour Quartet"],"Delete":true}""")
        }
    }
}

private fun list(f: AudioCdFragment) = f.requireView().findViewById<RecyclerView>(R.id.mRecyclerView)

private fun openCd(a: MainActivity): AudioCdFragment {
    // Waits for the disc to be reported and for requests to settle, so the drawer item is not
    // picked while the disc state is still loading.
    StandIn.waitUntil("the disc reported") { Global.devAudioCd == true && !HttpRequestPostJson.isAnyInProgress() }
    a.findViewById<View>(R.id.drawerBtn).performClick()
    a.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.AudioCD, 0)
    // Passes only once the top fragment is the CD screen and it has at least one attached row.
    StandIn.waitUntil("the track list") { (StandIn.topFragment(a) as? AudioCdFragment)?.let { list(it).childCount > 0 } == true }
    return StandIn.topFragment(a) as AudioCdFragment
}

/**
 * The position in rowTitles is used as a child index, so this only finds rows that are currently
 * attached to the RecyclerView.
 */
private fun row(f: AudioCdFragment, name: String): ListingAdapterItemViewHolder {
    val l = list(f)
    StandIn.waitUntil("row $name") { name in StandIn.rowTitles(l) }
    return l.getChildViewHolder(l.getChildAt(StandIn.rowTitles(l).indexOf(name))) as ListingAdapterItemViewHolder
}

private fun rowMenu(f: AudioCdFragment, name: String, id: Int) {
    row(f, name).more.performClick()
    // The row's more button opens a popup window; the latest one that Robolectric recorded is
    // taken to be that popup.
    val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
    popup.contentView.findViewById<NavigationView>(R.id.popupNavigationView).menu.performIdentifierAction(id, 0)
    // Runs the work the menu action posted before the caller checks anything.
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** Opens the right drawer from the screen's top bar and picks an item the way its listener receives it. */
private fun topMenu(a: MainActivity, f: AudioCdFragment, id: Int) {
    // Waits for requests to finish, then closes the right drawer if it is open, so the top
    // button's click opens it again. The assertion makes the test fail if the item is hidden,
    // rather than running an action the user could not pick.
    StandIn.waitUntil("no request in progress") { !HttpRequestPostJson.isAnyInProgress() }
    val nav = a.findViewById<NavigationView>(R.id.navigationViewRight)
    val drawer = a.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout)
    if (drawer.isDrawerVisible(nav)) drawer.closeDrawer(nav, false)
    f.requireView().findViewById<View>(R.id.topContextMenu).performClick()
    assertTrue(nav.menu.findItem(id).isVisible)
    nav.menu.performIdentifierAction(id, 0)
    shadowOf(android.os.Looper.getMainLooper()).idle()
}
