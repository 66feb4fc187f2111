package com.zalvavio.musicxandroid

import android.view.View
import android.widget.EditText
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.dialog.RenameDialog
import com.zalvavio.musicxandroid.dialog.DeleteDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialog
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.fragment.MusicDBFragment
import com.zalvavio.musicxandroid.fragment.PlayListFragment
import com.zalvavio.musicxandroid.fragment.SubFragment
import com.zalvavio.musicxandroid.fragment.view.FilterView
import com.zalvavio.musicxandroid.fragment.view.FormView
import com.zalvavio.musicxandroid.fragment.view.OverlayInfoView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The library's sub-listing, info and rename, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SubListingTest {

    /**
     * JUnit calls this after every test, including failed ones, and the cleanup itself is left to
     * StandIn.tearDown.
     */
    @After fun tearDown() = StandIn.tearDown()


    /** Opens the album [album] from Music DB's album listing and waits for its [rows] rows. */
    private fun openAlbum(album: String, rows: Int): Pair<MainActivity, SubFragment> {
        // The listing fills asynchronously after connect, so both steps poll. First the album's
        // title must appear before its row is clicked. Then the top fragment must be a SubFragment
        // whose list has exactly rows laid-out children. For a multi-CD album such as Midnight
        // Sessions, rows is 3: the all-CDs row plus one row per CD.
        val a = StandIn.connect()
        val top = StandIn.topFragment(a) as MusicDBFragment
        StandIn.waitUntil("the albums") { album in StandIn.rowTitles(list(top)) }
        row(top, album).findViewById<View>(R.id.span1).performClick()
        // The as? cast yields null while MusicDBFragment is still on top, so the wait keeps going
        // instead of failing on a cast. Comparing childCount counts laid-out rows, not adapter
        // items.
        StandIn.waitUntil("the sub listing") { (StandIn.topFragment(a) as? SubFragment)?.let { list(it).childCount == rows } == true }
        return a to StandIn.topFragment(a) as SubFragment
    }

    /**
     * Reads the Name column of the device's Song table by rowid, bypassing the app's view.
     * getJSONObject(0) throws when no row matches, which fails the test.
     */
    private fun songName(id: Int) = StandIn.post("""{"Cmd0":"Query","Cmd1":"Song","Sql":"select Name from Song where rowid=$id"}""")
        .getJSONArray("Result").getJSONObject(0).getString("Name")

    @Test fun multiCdAlbumShowsItsCdsAndACdItsSongs() {
        val (a, sub) = openAlbum("Midnight Sessions", 3)
        // arrayList holds the JSON rows behind the listing. Row 0 has CdNumber "-1" and is the
        // all-CDs row that allCdsRowPlaysTheWholeAlbum plays. Rows 1 and 2 are CD 1 and CD 2.
        assertEquals(listOf("-1", "1", "2"), sub.arrayList.map { it.getString("CdNumber") })
        list(sub).getChildAt(2).findViewById<View>(R.id.span1).performClick()
        // The !== sub check makes the wait ignore the sub listing itself, whose 3 rows could
        // otherwise be mistaken for the new listing while it loads.
        StandIn.waitUntil("the songs of CD 2") { StandIn.topFragment(a) !== sub && list(StandIn.topFragment(a)!!).childCount == 2 }
        assertEquals(listOf("Walking Bass", "Last Call"), StandIn.rowTitles(list(StandIn.topFragment(a)!!)))
    }

    @Test fun playLastInACdsSongListingQueuesThatCdOnly() {
        val (a, sub) = openAlbum("Midnight Sessions", 3)
        // Child 1 is CD 1. The drawer's play-last is then run from that CD's song listing, not
        // from the album.
        list(sub).getChildAt(1).findViewById<View>(R.id.span1).performClick()
        StandIn.waitUntil("the songs of CD 1") { StandIn.topFragment(a) !== sub && list(StandIn.topFragment(a)!!).childCount == 2 }
        val cd = StandIn.topFragment(a)!!
        drawer(a, cd, R.id.playLast)
        StandIn.waitUntil("the CD's songs queued") { queue().isNotEmpty() }
        // The queue must equal the CD listing's titles in order, so no song of CD 2 may be queued.
        assertEquals(StandIn.rowTitles(list(cd)), queue())
    }

    @Test fun allCdsRowPlaysTheWholeAlbum() {
        val (_, sub) = openAlbum("Midnight Sessions", 3)
        // Row 0's title is taken from the listing rather than spelled out, because the all-CDs row
        // is picked by position.
        more(sub, StandIn.rowTitles(list(sub))[0], R.id.menu_itemctx_play_now)
        StandIn.waitUntil("the album queued") { queue().isNotEmpty() }
        // Sorted because only membership is checked here: all four songs of both CDs must be
        // queued.
        assertEquals(listOf("After Midnight", "Blue Hour", "Last Call", "Walking Bass"), queue().sorted())
    }

    @Test fun tapASongPlaysItAndTheDrawerPlaysTheAlbum() {
        val (a, sub) = openAlbum("Highlife Roads", 3)
        row(sub, "Palm Wine").findViewById<View>(R.id.span1).performClick()
        StandIn.waitUntil("the song playing") { queue().contains("Palm Wine") }
        // The context menu is opened only after no HTTP request is in progress. The tap on the
        // song started requests of its own.
        StandIn.waitUntil("no request running") { !HttpRequestPostJson.isAnyInProgress() }
        sub.requireView().findViewById<View>(R.id.topContextMenu).performClick()
        // Runs the right drawer's clearPlay item through its menu without tapping it. The queue
        // must then be exactly the album's three songs in this order, so the single tapped song is
        // replaced, not kept.
        a.findViewById<NavigationView>(R.id.navigationViewRight).menu.performIdentifierAction(R.id.clearPlay, 0)
        StandIn.waitUntil("the album in the queue") { queue() == listOf("Accra Morning", "Road to Kumasi", "Palm Wine") }
    }

    @Test fun titlePopupLeavesTheSubListingForAnotherListing() {
        val (a, sub) = openAlbum("Highlife Roads", 3)
        StandIn.waitUntil("no request running") { !HttpRequestPostJson.isAnyInProgress() }
        // Tapping the title opens a popup. Its Artist item must replace the sub listing with a
        // Music DB artist listing of 5 rows.
        sub.requireView().findViewById<View>(R.id.textviewTitle).performClick()
        popupMenu().performIdentifierAction(R.id.Artist, 0)
        // On timeout the AssertionError is rethrown with the top fragment and its rows' Top
        // values, so the failure shows which listing came up instead.
        try { StandIn.waitUntil("the artists") { (StandIn.topFragment(a) as? MusicDBFragment)?.let { it.arrayList.size == 5 } == true } }
        catch (e: AssertionError) { throw AssertionError("${e.message}: ${StandIn.topFragment(a)} ${(StandIn.topFragment(a) as? MusicDBFragment)?.arrayList?.map { it.getString("Top") }}") }
        assertEquals(MusicXDefs.Listing.Artist, (StandIn.topFragment(a) as MusicDBFragment).listing)
    }

    @Test fun rowMenuPlaysAndRenamesASong() {
        val (_, sub) = openAlbum("Highlife Roads", 3)
        // play_clear from the row menu leaves only this song in the queue.
        more(sub, "Road to Kumasi", R.id.menu_itemctx_play_clear)
        StandIn.waitUntil("the song in the queue") { queue() == listOf("Road to Kumasi") }
        more(sub, "Road to Kumasi", R.id.menu_itemctx_rename)
        val d = ShadowDialog.getLatestDialog() as RenameDialog
        // The rename dialog opens prefilled with the song's current name.
        assertEquals("Road to Kumasi", d.findViewById<EditText>(R.id.text_editable).text.toString())
        d.findViewById<EditText>(R.id.text_editable).setText("Road to Tamale")
        try {
            d.applyBtn.performClick()
            StandIn.waitUntil("the renamed row") { StandIn.rowTitles(list(sub)).contains("Road to Tamale") }
            // Rowid 9 is the song this test renames, as the restore below also shows. The device
            // must hold the new name, not only the row.
            assertEquals("Road to Tamale", songName(9))
        } finally {
            // Renames the song back on the device directly, even when an assertion above failed.
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"Rename","Cmd2":"Song","ID":9,"Name":"Road to Kumasi"}""")
        }
    }

    /**
     * Reads Replaygain per rowid with optString, so a song that has none yields "", which the test
     * reads as "no gain".
     */
    private fun gains(vararg ids: Int) = ids.map { StandIn.post("""{"Cmd0":"Query","Cmd1":"Song","Sql":"select Replaygain from Song where rowid=$it"}""")
        .getJSONArray("Result").getJSONObject(0).optString("Replaygain") }

    @Test fun replayGainOnOneCdOfAnAlbum() {
        val (_, sub) = openAlbum("Midnight Sessions", 3)
        try {
            StandIn.waitUntil("no request running") { !HttpRequestPostJson.isAnyInProgress() }
            // Child 2 is CD 2's row, so replay gain should touch only that CD's songs.
            list(sub).getChildAt(2).findViewById<View>(R.id.more_o).performClick()
            popupMenu().performIdentifierAction(R.id.menu_itemctx_replaygain, 0)
            // Checked at once, without waiting: the menu action itself must show the
            // ProgressDialog.
            assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog)
            // Rowids 6 and 7 are CD 2's songs and must both carry the gain. The dialog must also
            // be closed, so the job is finished.
            StandIn.waitUntil("the gain on CD 2") { gains(6, 7) == listOf("-6.50 dB", "-6.50 dB") && !ShadowDialog.getLatestDialog().isShowing }
            // Rowids 4 and 5 (CD 1) must stay without gain.
            assertEquals(listOf("", ""), gains(4, 5))
        } finally {
            // GainClear over all four rowids restores the album whatever the test reached.
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"GainClear","Cmd2":"Song","IDs":[4,5,6,7]}""")
        }
    }

    @Test fun deleteASongFromItsRow() {
        // ScanDB on HDD1/Inbox adds the inbox songs to the library, and they form the "Demo Tapes"
        // album opened below. RemoveDB in the finally takes them out again.
        StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"ScanDB","Path":"HDD1/Inbox"}""")
        try {
            val (_, sub) = openAlbum("Demo Tapes", 2)
            StandIn.scanDB(false) // a device without ScanDB offers delete
            more(sub, "Sketch 2", R.id.menu_itemctx_delete)
            val d = ShadowDialog.getLatestDialog() as DeleteDialog
            assertEquals("Sketch 2", d.findViewById<TextView>(R.id.contents).text.toString())
            d.applyBtn.performClick()
            // Only the other inbox song may remain. The query below also checks that the device's
            // Song table has no row named Sketch 2.
            StandIn.waitUntil("the row gone") { StandIn.rowTitles(list(sub)) == listOf("Low Tide (demo)") }
            assertEquals(0, StandIn.post("""{"Cmd0":"Query","Cmd1":"Song","Sql":"select rowid from Song where Name='Sketch 2'"}""").getJSONArray("Result").length())
        } finally {
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"RemoveDB","Path":"HDD1/Inbox"}""")
        }
    }

    /**
     * The body runs inside StandIn.exportInto, given the folder name that the body exports into
     * and counts.
     */
    @Test fun exportASongFromItsRow() = StandIn.exportInto("SubExport") {
        val (a, sub) = openAlbum("Highlife Roads", 3)
        StandIn.scanDB(false) // a device without ScanDB offers export
        more(sub, "Palm Wine", R.id.menu_itemctx_export)
        // The folder is picked as HDD1, then SubExport. The wait expects exactly one file there,
        // the exported song.
        StandIn.pickFolder(a, sub, "HDD1", "SubExport")
        StandIn.waitUntil("the song exported") { StandIn.files("HDD1/SubExport") == 1 }
    }

    @Test fun addASongToAPickedPlaylistFromItsRow() {
        val (a, sub) = openAlbum("Highlife Roads", 3)
        more(sub, "Palm Wine", R.id.menu_itemctx_add_to_playlist)
        // Add-to-playlist switches the top fragment to the playlist listing, used as a picker. The
        // wait polls until it shows "Road Trip".
        StandIn.waitUntil("the playlist picker") { (StandIn.topFragment(a) as? PlayListFragment)?.let { "Road Trip" in StandIn.rowTitles(list(it)) } == true }
        try {
            row(StandIn.topFragment(a)!!, "Road Trip").findViewById<View>(R.id.span1).performClick()
            // plsTitles(2) reads the playlist with PlsID 2, ordered by Seq, so lastOrNull is the
            // song just appended. The sub listing must be back on top afterwards.
            StandIn.waitUntil("the song added") { plsTitles(2).lastOrNull() == "Palm Wine" }
            assertTrue(StandIn.topFragment(a) === sub)
        } finally {
            // Removes song id 10 (Palm Wine, as songInfoShowsAndSavesAnEditedTag also reads it)
            // from playlist 2.
            StandIn.post("""{"Cmd0":"Playlist","Cmd1":"Del","Cmd2":"Song","PlsID":2,"IDs":[10]}""")
        }
    }

    /**
     * "order by Seq" keeps the playlist's own order, which the lastOrNull check above relies on.
     */
    private fun plsTitles(pls: Int) = StandIn.post("""{"Cmd0":"Query","Cmd1":"Song","Sql":"select Song.Name from PlsSong join Song on Song.rowid=SongID where PlsID=$pls order by Seq"}""")
        .getJSONArray("Result").let { r -> (0 until r.length()).map { r.getJSONObject(it).getString("Name") } }

    @Test fun searchCoverArtForASongAndSetIt() {
        val (a, sub) = openAlbum("Highlife Roads", 3)
        more(sub, "Accra Morning", R.id.menu_itemctx_search_coverart)
        StandIn.coverArtFromTheWeb(a, sub)
        StandIn.waitUntil("the song's art") {
            // The art is checked on the device through MusicDB Info for ID 8, the id this test
            // takes "Accra Morning" to have, not in the app's view.
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"Info","Cmd2":"Song","ID":8}""").optString("CoverArt").contains("Google-1")
        }
    }

    @Test fun songInfoShowsAndSavesAnEditedTag() {
        val (_, sub) = openAlbum("Highlife Roads", 3)
        more(sub, "Palm Wine", R.id.menu_itemctx_song_info)
        // The info overlay is added as the first child of overlayWindow. The overlay closing is
        // seen as that frame having no children.
        val overlay = sub.requireView().findViewById<FrameLayout>(R.id.overlayWindow)
        val info = overlay.getChildAt(0) as OverlayInfoView
        val form = info.findViewById<FormView>(R.id.formScrollView)
        // The form fills after a device reply, so the test polls for the Title entry before
        // reading it.
        StandIn.waitUntil("the song's tags") { form.allFormEntries.any { it.key == "Title" } }
        val title = form.allFormEntries.first { it.key == "Title" }.childView!!.findViewById<EditText>(R.id.text_edit)
        assertEquals("Palm Wine", title.text.toString())
        try {
            // Apply is clicked once before editing and once after. The test relies on the second
            // click, after the new title, to save and close.
            info.findViewById<View>(R.id.dialog_apply_btn).performClick()
            title.setText("Palm Wine II")
            info.findViewById<View>(R.id.dialog_apply_btn).performClick()
            StandIn.waitUntil("the saved tag") { songName(10) == "Palm Wine II" }
            StandIn.waitUntil("the overlay closed") { overlay.childCount == 0 }
        } finally {
            // Puts the title back through SetTag on song 10, whether or not the save went through.
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"Info","Cmd2":"SetTag","ID":10,"Title":"Palm Wine"}""")
        }
    }

    @Test fun albumInfoFromAMultiCdRowSavesTheCdsYear() {
        val (_, sub) = openAlbum("Midnight Sessions", 3)
        // Child 2 is CD 2, so the album form opened from this row must start at CdNumber 2.
        list(sub).getChildAt(2).findViewById<View>(R.id.more_o).performClick()
        popupMenu().performIdentifierAction(R.id.menu_itemctx_album_info, 0)
        val overlay = sub.requireView().findViewById<FrameLayout>(R.id.overlayWindow)
        val info = overlay.getChildAt(0) as OverlayInfoView
        val form = info.findViewById<FormView>(R.id.formScrollView)
        StandIn.waitUntil("the album's tags") { form.allFormEntries.any { it.key == "CdNumber" } }
        val cd = form.allFormEntries.first { it.key == "CdNumber" }
        // The original value may be held as an int or as a string, so either is read.
        assertEquals(2, cd.intOrgValue ?: cd.strOrgValue?.toInt())
        // The dialog title must be the Album_Info string, so the album form opened and not the
        // song form.
        assertEquals(albumInfoTitle(info), info.findViewById<TextView>(R.id.dialog_title).text.toString())
        try {
            info.findViewById<View>(R.id.dialog_apply_btn).performClick()
            form.allFormEntries.first { it.key == "CdYear" }.childView!!.findViewById<EditText>(R.id.text_edit).setText("2022")
            // The album's own id (3) is a CD number like any other.
            cd.childView!!.findViewById<EditText>(R.id.text_edit).setText("3")
            info.findViewById<View>(R.id.dialog_apply_btn).performClick()
            StandIn.waitUntil("the CD's year and number saved and the overlay closed") {
                // cdTags reads album 3's four songs in rowid order (4 to 7). CD 1's two songs must
                // keep year 2021 and number 1, while CD 2's two get 2022 and 3.
                cdTags("CdYear") == listOf(2021, 2021, 2022, 2022) && cdTags("CdNumber") == listOf(1, 1, 3, 3) && overlay.childCount == 0
            }
        } finally {
            // Resets the whole album's CdYear to 2021, then renumbers CD 3 back to 2. The
            // renumbering needs the CD's number at the time, 3.
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"Info","Cmd2":"SetAlbum","ID":3,"CdYear":2021}""")
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"Info","Cmd2":"SetAlbum","ID":3,"CdNo":3,"CdNumber":2}""")
        }
    }

    /**
     * getInt throws if a tag is not an int, and ordering by rowid makes the list comparable
     * position by position.
     */
    private fun cdTags(tag: String) = StandIn.post("""{"Cmd0":"Query","Cmd1":"Song","Sql":"select $tag from Song where AlbumID=3 order by rowid"}""")
        .getJSONArray("Result").let { r -> (0 until r.length()).map { r.getJSONObject(it).getInt(tag) } }

    @Test fun categoryPickerFillsATagField() {
        val (a, sub) = openAlbum("Highlife Roads", 3)
        more(sub, "Palm Wine", R.id.menu_itemctx_song_info)
        val info = sub.requireView().findViewById<FrameLayout>(R.id.overlayWindow).getChildAt(0) as OverlayInfoView
        val form = info.findViewById<FormView>(R.id.formScrollView)
        StandIn.waitUntil("the song's tags") { form.allFormEntries.any { it.key == "Genre" } }
        // Apply is clicked first, as in the other info tests, before the Genre selector button is
        // used.
        info.findViewById<View>(R.id.dialog_apply_btn).performClick()
        val genre = form.allFormEntries.first { it.key == "Genre" }
        genre.childView!!.findViewById<View>(R.id.btn_selector).performClick()
        StandIn.waitUntil("the picker") { a.supportFragmentManager.fragments.any { it is FilterView } }
        val picker = a.supportFragmentManager.fragments.first { it is FilterView } as FilterView
        // The picker is a dialog fragment, so its list and search field are found by walking the
        // dialog window's view tree.
        val names = listView(picker.dialog!!.window!!.decorView)!!
        // The picker first shows only the genres that contain the typed text, one here. Clearing
        // the search text must show all four.
        StandIn.waitUntil("the genres containing the typed text") { names.adapter.count == 1 }
        picker.dialog!!.window!!.decorView.let { d -> editText(d)!!.setText("") }
        StandIn.waitUntil("all genres") { names.adapter.count == 4 }
        // Jazz's position is found by scanning the adapter, so the test does not depend on the
        // genres' order.
        names.performItemClick(null, (0 until 4).first { names.adapter.getItem(it) == "Jazz" }, 0)
        assertEquals("Jazz", genre.childView.findViewById<EditText>(R.id.text_edit).text.toString())
        // Both the visible field and the entry's strValue must change, the latter being the value
        // that a save would read.
        assertEquals("Jazz", genre.strValue)
        // As the system makes it again after the app's process ended, it has no form and closes.
        val fm = a.supportFragmentManager
        // Built through the fragment factory with no arguments and committed with commitNow, so
        // the picker is attached before the wait starts.
        fm.beginTransaction().add(fm.fragmentFactory.instantiate(a.classLoader, FilterView::class.java.name), "").commitNow()
        StandIn.waitUntil("the remade picker closed") { fm.fragments.none { it is FilterView } }
        info.findViewById<View>(R.id.dialog_cancel_btn).performClick()
        info.findViewById<View>(R.id.dialog_cancel_btn).performClick()
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null if the tree has
     * none. editText below works the same way.
     */
    private fun listView(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listView(g.getChildAt(it)) } }
    private fun editText(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    /**
     * Read through the view's context, so the expected title comes from the same resources as the
     * dialog's.
     */
    private fun albumInfoTitle(v: View) = v.context.getString(R.string.Album_Info)
}
