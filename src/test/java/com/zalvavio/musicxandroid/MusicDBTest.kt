/*
 * Robolectric tests for MusicDBFragment, the library screen MainActivity shows on connect. Each
 * test calls open(), acts through the drawer, the title popup, row taps, long presses or row
 * menus, then polls with StandIn.waitUntil until the rows or dialogs change. Device-side results
 * are read back by posting JSON commands with StandIn.post, for example the play queue's Total or
 * a Song query. Tests that change the library post a command afterwards that sets the changed
 * value back: gains are cleared and the album name is restored. StandIn.tearDown runs after each
 * test.
 */
package com.zalvavio.musicxandroid

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.recyclerview.widget.GridLayoutManager
import com.zalvavio.musicxandroid.dialog.CoverArtConfirmDialog
import com.zalvavio.musicxandroid.dialog.DeleteDialog
import com.zalvavio.musicxandroid.dialog.LoadPartiallyDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialog
import com.zalvavio.musicxandroid.dialog.RenameDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import android.widget.TextView
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.fragment.MusicDBFragment
import com.zalvavio.musicxandroid.fragment.SubFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The music library's top level, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MusicDBTest {

    @After fun tearDown() = StandIn.tearDown()

    /**
     * Returns the activity and its top fragment only once rows are bound and no request is
     * running, so later taps hit a settled list.
     */
    private fun open(): Pair<MainActivity, MusicDBFragment> {
        val a = StandIn.connect()
        val f = StandIn.topFragment(a) as MusicDBFragment
        // Once a page shows, the listing asks for the next one, and each page it gets clears the checked rows.
        StandIn.waitUntil("the albums") { list(f).childCount > 0 && !HttpRequestPostJson.isAnyInProgress() }
        return a to f
    }

    /**
     * Reads the header text, which holds the listing name and its row count, e.g. "Title : 14".
     */
    private fun title(f: androidx.fragment.app.Fragment) = f.requireView().findViewById<TextView>(R.id.textviewTitle).text.toString()

    /**
     * Waits for requests to finish before using the menu, checks that the item is visible, then
     * fires it as if the user had picked it.
     */
    private fun popup(id: Int) {
        StandIn.waitUntil("no request running") { !HttpRequestPostJson.isAnyInProgress() }
        assertTrue("popup item visible", popupMenu().findItem(id).isVisible)
        popupMenu().performIdentifierAction(id, 0)
    }

    /**
     * Wraps waitUntil so that a timeout message ends with a snapshot from state(), e.g. the
     * current title, which shows how far the screen got.
     */
    private fun until(what: String, state: () -> Any?, done: () -> Boolean) =
        try { StandIn.waitUntil(what, done = done) } catch (e: AssertionError) { throw AssertionError("${e.message}: ${state()}") }

    /** Sets the listing's load count to [n] rows a page from the drawer; no count loads all. */
    private fun loadPartially(a: MainActivity, f: MusicDBFragment, n: Int?) {
        drawer(a, f, R.id.loadPartially)
        val d = ShadowDialog.getLatestDialog() as LoadPartiallyDialog
        d.findViewById<RadioButton>(R.id.radioLoadPartial).performClick()
        // A null count leaves the field empty; anEmptyLoadCountLoadsEveryRow relies on this to
        // switch paging off.
        d.findViewById<EditText>(R.id.editLoadCount).setText(n?.toString() ?: "")
        d.applyBtn.performClick()
    }

    /**
     * Fetches the play queue as JSON; tests read its "Total" song count and its "Data" rows.
     */
    private fun queue() = StandIn.post("""{"Cmd0":"Play","Cmd1":"List"}""")

    @Test fun titlePopupSwitchesTheListingAndRemembersIt() {
        val (a, f) = open()
        f.requireView().findViewById<View>(R.id.textviewTitle).performClick()
        popup(R.id.titles)
        // The titles listing holds all 14 songs, against 4 rows in the album listing.
        until("the songs", { title(f) }) { f.arrayList.size == 14 }
        assertEquals("Title : 14", title(f))
        // The chosen listing is saved under "musicdb_listing", so it can be read back after the
        // screen changes.
        assertEquals(MusicXDefs.Listing.Song, MusicXDefs.loadListingPreference(a, "musicdb_listing"))
    }

    @Test fun searchNarrowsTheListingByName() {
        val (a, f) = open()
        drawer(a, f, R.id.searchMenu)
        f.requireView().findViewById<EditText>(R.id.searchTitle).setText("night")
        // Advances the main looper clock by 400 ms, so work that the search field posts with a
        // delay can run before the wait starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // The header appends the search term and the match count, so " - night : 1" means one
        // album matched.
        StandIn.waitUntil("the search result") { title(f).endsWith(" - night : 1") }
        assertEquals(listOf("Midnight Sessions"), StandIn.rowTitles(list(f)))
    }

    @Test fun sortCoverViewLoadCountAndPaging() {
        val (a, f) = open()
        drawer(a, f, R.id.optionalSort)
        until("sorted rows", { title(f) }) { f.arrayList.size == 4 }
        assertEquals(listOf("Highlife Roads", "Midnight Sessions", "Northern Lights", "Piano Sketches"), StandIn.rowTitles(list(f)))
        drawer(a, f, R.id.coverLarge)
        assertTrue((list(f).layoutManager as GridLayoutManager).spanCount > 1)
        drawer(a, f, R.id.coverList)
        // With three rows a page, the first request returns three of the four albums.
        loadPartially(a, f, 3)
        StandIn.waitUntil("the first page") { f.arrayList.size >= 3 }
        // Each poll scrolls by 5 px to reach the end of the list, which requests the next page, so
        // the count can grow from 3 to 4.
        StandIn.waitUntil("the next page on scroll") { list(f).scrollBy(0, 5); f.arrayList.size == 4 }
        drawer(a, f, R.id.selectAll)
        // Selecting all checks every loaded row, which is 4 once both pages are in.
        assertEquals(4, f.mAdapter.checkedCount)
        drawer(a, f, R.id.clearAll)
        assertEquals(0, f.mAdapter.checkedCount)
    }

    @Test fun playAllFromTheDrawer() {
        val (a, f) = open()
        drawer(a, f, R.id.clearPlay)
        // With nothing checked, clearPlay queues the whole library, which is 14 songs.
        StandIn.waitUntil("the queue") { queue().optInt("Total") == 14 }
    }

    @Test fun tapAnAlbumOpensItsSongs() {
        val (a, f) = open()
        // first() throws NoSuchElementException if the album is not among the bound rows.
        val row = (0 until list(f).childCount).first { StandIn.rowTitles(list(f))[it] == "Piano Sketches" }
        list(f).getChildAt(row).findViewById<View>(R.id.span1).performClick()
        StandIn.waitUntil("the sub listing") { StandIn.topFragment(a) is SubFragment }
        val sub = StandIn.topFragment(a)!!
        StandIn.waitUntil("its songs") { list(sub).childCount == 4 }
        assertEquals(listOf("Prelude in C", "Rain Study", "Waltz for Ada", "Nocturne"), StandIn.rowTitles(list(sub)))
    }

    @Test fun longPressChecksARowThenPlayChecked() {
        val (a, f) = open()
        val row = StandIn.rowTitles(list(f)).indexOf("Highlife Roads")
        // A long press checks the row instead of opening it, so clearPlay then queues only that
        // album's 3 songs.
        list(f).getChildAt(row).findViewById<View>(R.id.span1).performLongClick()
        assertTrue(f.mAdapter.hasCheckedItems())
        drawer(a, f, R.id.clearPlay)
        StandIn.waitUntil("the album in the queue") { queue().optInt("Total") == 3 }
        assertEquals("Accra Morning", queue().getJSONArray("Data").getJSONObject(0).getString("Top"))
    }

    @Test fun replayGainFromTheRowMenuShowsProgress() {
        val (a, f) = open()
        more(f, "Piano Sketches", R.id.menu_itemctx_replaygain)
        StandIn.waitUntil("the progress dialog") { ShadowDialog.getLatestDialog() is ProgressDialog }
        // Album ID 5's songs are queried until every Replaygain reads "-6.50 dB".
        StandIn.waitUntil("the gain set") { gains(5).all { it == "-6.50 dB" } }
        StandIn.waitUntil("the end of the task") { !ShadowDialog.getLatestDialog().isShowing }
        // Clears the gains set on album 5 afterwards, so its songs carry no Replaygain for other
        // tests.
        StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"GainClear","Cmd2":"Cat","Cat":"Album","IDs":[5]}""")
    }

    @Test fun albumRenameWaitsForTheDevicesProgressThenReloads() {
        val (_, f) = open()
        more(f, "Piano Sketches", R.id.menu_itemctx_rename)
        val d = ShadowDialog.getLatestDialog() as RenameDialog
        d.findViewById<EditText>(R.id.text_editable).setText("Piano Drafts")
        try {
            // The progress dialog must already be showing right after the click; the listing
            // reloads only after it closes.
            d.applyBtn.performClick()
            assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog)
            StandIn.waitUntil("the reloaded listing") { "Piano Drafts" in StandIn.rowTitles(list(f)) && !ShadowDialog.getLatestDialog().isShowing }
        } finally {
            // In finally, so the album gets its old name back even when an assertion above fails.
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"Rename","Cmd2":"Cat","Cat":"Album","ID":5,"Name":"Piano Sketches"}""")
        }
    }

    /**
     * Runs an SQL query on the device and returns the Replaygain string of each song in album
     * [album].
     */
    private fun gains(album: Int) = StandIn.post("""{"Cmd0":"Query","Cmd1":"Song","Sql":"select Replaygain from Song where AlbumID=$album"}""")
        .getJSONArray("Result").let { r -> (0 until r.length()).map { r.getJSONObject(it).optString("Replaygain") } }

    @Test fun deleteCheckedAlbumFromTheDb() {
        // Scanning HDD1/Inbox adds the "Demo Tapes" album, giving five rows, so deleting it leaves
        // the library's original four.
        StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"ScanDB","Path":"HDD1/Inbox"}""")
        val (a, f) = open()
        StandIn.scanDB(false) // a device without ScanDB offers delete and export
        StandIn.waitUntil("the scanned album") { "Demo Tapes" in StandIn.rowTitles(list(f)) }
        row(f, "Demo Tapes").findViewById<View>(R.id.span1).performLongClick()
        drawer(a, f, R.id.menu_itemctx_delete)
        val d = ShadowDialog.getLatestDialog() as DeleteDialog
        assertEquals("Demo Tapes", d.findViewById<TextView>(R.id.contents).text.toString())
        d.applyBtn.performClick()
        // Five rows minus the deleted album gives 4, and the delete must also clear the checked
        // row.
        StandIn.waitUntil("the album gone") { f.arrayList.size == 4 && "Demo Tapes" !in StandIn.rowTitles(list(f)) }
        assertTrue("no row left checked", !f.mAdapter.hasCheckedItems())
        // The Song table is back to 14 rows, so the album's songs left the database as well as the
        // listing.
        assertEquals(14, StandIn.post("""{"Cmd0":"Query","Cmd1":"Song","Sql":"select rowid from Song"}""").getJSONArray("Result").length())
    }

    @Test fun aRowBelowOneDeletedFromItsMenuOpensItsOwnAlbum() {
        StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"ScanDB","Path":"HDD1/Inbox"}""")
        val (a, f) = open()
        StandIn.scanDB(false)
        drawer(a, f, R.id.optionalSort)
        // Sorted A to Z, "Demo Tapes" comes first, just above "Highlife Roads".
        StandIn.waitUntil("the sorted rows") { StandIn.rowTitles(list(f)).take(2) == listOf("Demo Tapes", "Highlife Roads") }
        more(f, "Demo Tapes", R.id.menu_itemctx_delete)
        (ShadowDialog.getLatestDialog() as DeleteDialog).applyBtn.performClick()
        StandIn.waitUntil("the album gone") { "Demo Tapes" !in StandIn.rowTitles(list(f)) && !HttpRequestPostJson.isAnyInProgress() }
        // After the delete, "Highlife Roads" sits in the position "Demo Tapes" had, and its tap
        // must open its own three songs.
        row(f, "Highlife Roads").findViewById<View>(R.id.span1).performClick()
        StandIn.waitUntil("the sub listing") { (StandIn.topFragment(a) as? SubFragment)?.arrayList?.isNotEmpty() == true }
        assertEquals(listOf("Accra Morning", "Road to Kumasi", "Palm Wine"), (StandIn.topFragment(a) as SubFragment).arrayList.map { it.getString("Top") })
    }

    /**
     * StandIn.exportInto wraps the body with the folder name "MusicDBExport".
     */
    @Test fun exportCheckedAlbumIntoAChosenFolder() = StandIn.exportInto("MusicDBExport") {
        val (a, f) = open()
        StandIn.scanDB(false) // a device without ScanDB offers delete and export
        row(f, "Piano Sketches").findViewById<View>(R.id.span1).performLongClick()
        drawer(a, f, R.id.menu_itemctx_export)
        StandIn.pickFolder(a, f, "HDD1", "MusicDBExport")
        // The exported album has 4 songs, so four files are expected in the chosen folder.
        StandIn.waitUntil("the export") { StandIn.files("HDD1/MusicDBExport") == 4 }
    }

    @Test fun searchCoverArtOnTheWebAndSetIt() {
        val (a, f) = open()
        more(f, "Highlife Roads", R.id.menu_itemctx_search_coverart)
        // The web search is expected to use the album title as its query.
        assertEquals("Highlife Roads", StandIn.coverArtFromTheWeb(a, f))
        StandIn.waitUntil("the album art") {
            // Album ID 4 is the album acted on, and its CoverArt must then name the chosen web
            // image.
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"Info","Cmd2":"Album","ID":4}""").optString("CoverArt").contains("Google-1")
        }
    }

    /**
     * Taps the supplier entry whose label equals [name]; first() throws if no TextView child has
     * that text.
     */
    private fun supplier(f: androidx.fragment.app.Fragment, name: String) {
        val l = f.requireView().findViewById<LinearLayout>(R.id.coverArtSupplierLayout)
        (0 until l.childCount).map { l.getChildAt(it) }.first { it is TextView && it.text == name }.performClick()
    }

    @Test fun coverArtFromTheLibrarySongPicker() {
        val (a, f) = open()
        more(f, "Highlife Roads", R.id.menu_itemctx_search_coverart)
        supplier(f, a.getString(R.string.Music_DB))
        // The library picker is another MusicDBFragment, opened in selector mode.
        StandIn.waitUntil("the picker") { (StandIn.topFragment(a) as? MusicDBFragment)?.isSelectorMode == true }
        val picker = StandIn.topFragment(a) as MusicDBFragment
        until("its albums", { title(picker) + StandIn.rowTitles(list(picker)) }) { list(picker).childCount == 4 }
        row(picker, "Highlife Roads").findViewById<View>(R.id.span1).performClick()
        StandIn.waitUntil("the songs to pick") { StandIn.topFragment(a) is SubFragment && list(StandIn.topFragment(a)!!).childCount == 3 }
        // The second of the album's three songs is picked as the art source.
        list(StandIn.topFragment(a)!!).getChildAt(1).findViewById<View>(R.id.span1).performClick()
        // Picking a song returns to the original fragment f and shows the confirm dialog.
        StandIn.waitUntil("the confirm dialog") { ShadowDialog.getLatestDialog() is CoverArtConfirmDialog && StandIn.topFragment(a) === f }
        (ShadowDialog.getLatestDialog() as CoverArtConfirmDialog).applyBtn.performClick()
        StandIn.waitUntil("the album art") {
            // The album art now points at the picked song's path, which ends in "/Song/9".
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"Info","Cmd2":"Album","ID":4}""").optString("CoverArt").endsWith("/Song/9")
        }
    }

    @Test fun rowMoreMenuPlaysTheRow() {
        val (a, f) = open()
        list(f).getChildAt(0).findViewById<View>(R.id.more_o).performClick()
        popup(R.id.menu_itemctx_play_clear)
        // The first row's album may have 3 or 4 songs depending on the default order, so either
        // total passes.
        StandIn.waitUntil("the queue") { queue().optInt("Total") in 3..4 }
    }

    /**
     * Switches the listing from the title popup and waits until the rows, the adapter and the
     * layout have all settled with no request running, so getChildAt indexes match data rows.
     */
    private fun listing(f: MusicDBFragment, id: Int, rows: Int) {
        f.requireView().findViewById<View>(R.id.textviewTitle).performClick()
        popup(id)
        until("the listing", { title(f) }) { f.arrayList.size == rows && !list(f).hasPendingAdapterUpdates() && !list(f).isLayoutRequested && !HttpRequestPostJson.isAnyInProgress() }
    }

    /**
     * Opens row [row], collects its songs' "Top" strings, then goes back and waits until f is the
     * top fragment again, so the next listing call acts on f.
     */
    private fun drill(a: MainActivity, f: MusicDBFragment, row: Int): List<String> {
        list(f).getChildAt(row).findViewById<View>(R.id.span1).performClick()
        StandIn.waitUntil("the sub listing") { (StandIn.topFragment(a) as? SubFragment)?.arrayList?.isNotEmpty() == true }
        val sub = StandIn.topFragment(a) as SubFragment
        return sub.arrayList.map { it.getString("Top") }.also { a.onBackPressed(); StandIn.waitUntil("back") { StandIn.topFragment(a) === f } }
    }

    @Test fun yearImportTimeGenreMoodAndFolderRowsNarrowTheirSongs() {
        val (a, f) = open()
        listing(f, R.id.year, 4)
        // Year rows are sorted ascending; row 1 is 2015, whose three songs are checked next.
        assertEquals(listOf("2008", "2015", "2019", "2021"), StandIn.rowTitles(list(f)))
        assertEquals(listOf("Accra Morning", "Road to Kumasi", "Palm Wine"), drill(a, f, 1))
        listing(f, R.id.Import, 7)
        // The first import-time row's label must contain "3".
        assertTrue(StandIn.rowTitles(list(f)).toString(), StandIn.rowTitles(list(f))[0].contains("3"))
        assertEquals(listOf("First Light", "Snowfield", "Aurora Borealis"), drill(a, f, 0))
        listing(f, R.id.Genre, 4)
        assertEquals(listOf("Walking Bass", "Blue Hour", "After Midnight", "Last Call"), drill(a, f, StandIn.rowTitles(list(f)).indexOf("Jazz")))
        listing(f, R.id.Mood, 3)
        assertEquals(listOf("First Light", "Walking Bass", "Accra Morning", "Road to Kumasi"), drill(a, f, StandIn.rowTitles(list(f)).indexOf("Upbeat")))
        listing(f, R.id.Folder, 4)
        assertEquals(listOf("Prelude in C", "Rain Study", "Waltz for Ada", "Nocturne"), drill(a, f, StandIn.rowTitles(list(f)).indexOfFirst { it.endsWith("Piano Sketches") }))
    }

    @Test fun checkedYearsPlayOnlyTheirSongs() {
        val (a, f) = open()
        listing(f, R.id.year, 4)
        // The long press checks 2008; with a row checked, the tap on 2015 is expected to check it
        // too instead of opening it.
        list(f).getChildAt(0).findViewById<View>(R.id.span1).performLongClick()
        list(f).getChildAt(1).findViewById<View>(R.id.span1).performClick()
        drawer(a, f, R.id.clearPlay)
        // 2008's 4 songs plus 2015's 3 gives 7.
        StandIn.waitUntil("the songs of 2008 and 2015") { queue().optInt("Total") == 7 }
    }

    @Test fun theImportTimeListingPlaysEverySongFromTheDrawer() {
        val (a, f) = open()
        listing(f, R.id.Import, 7)
        drawer(a, f, R.id.clearPlay)
        // Grouping by import time must not drop any song from play-all; all 14 are queued.
        StandIn.waitUntil("every song, those imported three to twelve months ago too") { queue().optInt("Total") == 14 }
    }

    @Test fun aYearsSongListingPlaysThatYearFromTheDrawer() {
        val (a, f) = open()
        listing(f, R.id.year, 4)
        list(f).getChildAt(1).findViewById<View>(R.id.span1).performClick()
        StandIn.waitUntil("the songs of 2015") { (StandIn.topFragment(a) as? SubFragment)?.arrayList?.size == 3 && !HttpRequestPostJson.isAnyInProgress() }
        // clearPlay from the year's song listing queues only that listing's songs.
        drawer(a, StandIn.topFragment(a)!!, R.id.clearPlay)
        StandIn.waitUntil("the songs of 2015 queued") { queue().optInt("Total") == 3 }
    }

    @Test fun sortingAndLoadCountAreKeptPerListing() {
        val (a, f) = open()
        drawer(a, f, R.id.optionalSort)
        // Sort and a two-row page are set while the album listing is shown.
        loadPartially(a, f, 2)
        StandIn.waitUntil("the first page") { f.arrayList.size >= 2 && !HttpRequestPostJson.isAnyInProgress() }
        listing(f, R.id.titles, 14)
        // The titles listing ignores the album settings: it loads all 14 and its header carries no
        // sort label.
        assertEquals("Title : 14", title(f))
        f.requireView().findViewById<View>(R.id.textviewTitle).performClick()
        popup(R.id.Albums)
        StandIn.waitUntil("the first page of albums") { f.arrayList.size >= 2 }
        assertEquals(listOf("Highlife Roads", "Midnight Sessions"), f.arrayList.take(2).map { it.getString("Top") })
        // Returning to albums brings back the A to Z sort, shown at the start of the header, and
        // the paged load.
        assertTrue(title(f), title(f).startsWith(a.getString(R.string.Albums) + a.getString(R.string.SortAtoZ)))
    }

    @Test fun anEmptyLoadCountLoadsEveryRow() {
        val (a, f) = open()
        loadPartially(a, f, 2)
        StandIn.waitUntil("the first page") { f.arrayList.size >= 2 && !HttpRequestPostJson.isAnyInProgress() }
        // Clearing the count switches paging off, so all 4 albums load.
        loadPartially(a, f, null)
        StandIn.waitUntil("every album") { f.arrayList.size == 4 && !HttpRequestPostJson.isAnyInProgress() }
    }

    @Test fun artistRowMenuBrowsesTheArtistsAlbums() {
        val (a, f) = open()
        listing(f, R.id.Artist, 5)
        more(f, "Ben Ortega", R.id.menu_itemctx_cat_album)
        // The artist's row menu opens a sub listing with that artist's one album.
        StandIn.waitUntil("the artist's albums") { (StandIn.topFragment(a) as? SubFragment)?.arrayList?.size == 1 }
        assertEquals(listOf("Midnight Sessions"), StandIn.rowTitles(list(StandIn.topFragment(a)!!)))
    }

    @Test fun coverArtFromABrowserImage() {
        val (a, f) = open()
        more(f, "Highlife Roads", R.id.menu_itemctx_search_coverart)
        supplier(f, a.getString(R.string.Browser))
        // Walks folder by folder from HDD1 down to the image, waiting each time for the named row
        // in a fragment other than f and for requests to finish.
        for (name in listOf("HDD1", "Music", "Kofi Mensah", "Highlife Roads", "cover.jpg")) {
            until("row $name", { StandIn.topFragment(a)?.let { StandIn.rowTitles(list(it)) } }) {
                StandIn.topFragment(a) !== f && name in StandIn.rowTitles(list(StandIn.topFragment(a)!!)) }
            row(StandIn.topFragment(a)!!, name).findViewById<View>(R.id.span1).performClick()
            StandIn.waitUntil("idle") { !HttpRequestPostJson.isAnyInProgress() }
        }
        // Tapping the image returns to f and opens the confirm dialog.
        StandIn.waitUntil("the confirm dialog") { ShadowDialog.getLatestDialog() is CoverArtConfirmDialog && StandIn.topFragment(a) === f }
        (ShadowDialog.getLatestDialog() as CoverArtConfirmDialog).applyBtn.performClick()
        StandIn.waitUntil("the album art") {
            // The art is set from the image's path, which ends in "Highlife Roads/cover.jpg".
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"Info","Cmd2":"Album","ID":4}""").optString("CoverArt").endsWith("Highlife Roads/cover.jpg")
        }
    }
}
