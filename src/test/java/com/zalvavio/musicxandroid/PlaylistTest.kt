/*
 * Exercises MainActivity's playlist screens: PlayListFragment for the playlists,
 * PlaylistSubFragment for one playlist's songs, and MusicDBFragment when it is used to pick songs
 * to add. Tests reach these screens through the drawers and row menus. They check results on the
 * device by posting requests through StandIn, for example to read a playlist's song IDs in Seq
 * order or to read the play queue. Playlists a test needs are created with newPls and removed with
 * dropPls in a finally block, which leaves Favorites and Road Trip as they were. Checking a row
 * and dragging one call SimpleItemTouchHelperCallback directly on the list's adapter.
 */
package com.zalvavio.musicxandroid

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.adapter.ListingAdapter
import com.zalvavio.musicxandroid.dialog.DeleteDialog
import com.zalvavio.musicxandroid.dialog.SimpleInputDialog
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.fragment.MusicDBFragment
import com.zalvavio.musicxandroid.fragment.PlayListFragment
import com.zalvavio.musicxandroid.fragment.PlaylistSubFragment
import com.zalvavio.musicxandroid.helper.SimpleItemTouchHelperCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Playlists and their songs, adding library rows to a playlist and the add-songs mode, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaylistTest {

    /**
     * Hands cleanup to StandIn after every test.
     */
    @After fun tearDown() = StandIn.tearDown()


    /** Opens the playlists from the left drawer, with the playlists [names] showing. */
    private fun playlists(vararg names: String): Pair<MainActivity, PlayListFragment> {
        val a = StandIn.connect()
        // Lets the requests started by connecting end before the drawer is used.
        StandIn.waitUntil("no request running") { !HttpRequestPostJson.isAnyInProgress() }
        a.findViewById<View>(R.id.drawerBtn).performClick()
        // performIdentifierAction reaches the same listener that a tap on the PlayList item does.
        a.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.PlayList, 0)
        // Passes once the top fragment is a PlayListFragment listing every given name; with no
        // names, any PlayListFragment passes, because all() on an empty array is true.
        StandIn.waitUntil("the playlists") { (StandIn.topFragment(a) as? PlayListFragment)?.let { f -> names.all { it in StandIn.rowTitles(list(f)) } } == true }
        return a to StandIn.topFragment(a) as PlayListFragment
    }

    /** Names a new playlist [name] in the dialog that the drawer's New opens. */
    private fun newFromDrawer(a: MainActivity, f: PlayListFragment, name: String) {
        // New in the drawer opens a SimpleInputDialog for the name, which is filled in and applied
        // below.
        drawer(a, f, R.id.musicdb_pls_new)
        val d = ShadowDialog.getLatestDialog() as SimpleInputDialog
        d.findViewById<EditText>(R.id.text_editable).setText(name)
        d.applyBtn.performClick()
    }

    /**
     * Creates the playlist with a Playlist/New request, and sends an Add request only when songs
     * are given; songs.toList() prints as [1, 2, 3], which is a valid JSON array.
     */
    private fun newPls(name: String, vararg songs: Int): Int {
        val id = StandIn.post("""{"Cmd0":"Playlist","Cmd1":"New","Name":"$name"}""").getInt("ID")
        if (songs.isNotEmpty()) StandIn.post("""{"Cmd0":"Playlist","Cmd1":"Add","Cmd2":"Song","PlsID":$id,"IDs":${songs.toList()}}""")
        return id
    }

    private fun dropPls(id: Int) = StandIn.post("""{"Cmd0":"Playlist","Cmd1":"Del","Cmd2":"Pls","IDs":[$id]}""")

    /**
     * Reads the playlist's SongIDs from the PlsSong table in Seq order; for example, PT Order
     * gives [1, 3, 4] once Snowfield is deleted.
     */
    private fun plsSongs(id: Int) = StandIn.post("""{"Cmd0":"Query","Cmd1":"Song","Sql":"select SongID from PlsSong where PlsID=$id order by Seq"}""")
        .getJSONArray("Result").let { r -> (0 until r.length()).map { r.getJSONObject(it).getInt("SongID") } }

    @Test fun openAPlaylistShowsItsSongsInOrderAndPlaysOne() {
        val (a, f) = playlists("Favorites", "Road Trip")
        row(f, "Road Trip").findViewById<View>(R.id.span1).performClick()
        // Opening a row pushes a PlaylistSubFragment, and the wait counts its four laid-out rows.
        StandIn.waitUntil("its songs") { (StandIn.topFragment(a) as? PlaylistSubFragment)?.let { list(it).childCount == 4 } == true }
        val sub = StandIn.topFragment(a)!!
        assertEquals(listOf("Accra Morning", "Road to Kumasi", "Snowfield", "Walking Bass"), StandIn.rowTitles(list(sub)))
        row(sub, "Snowfield").findViewById<View>(R.id.span1).performClick()
        // Tapping one song plays it, so it appears in the queue.
        StandIn.waitUntil("the song playing") { "Snowfield" in queue() }
        // clearPlay in the drawer must leave the queue holding exactly the playlist's songs in
        // their order.
        drawer(a, sub, R.id.clearPlay)
        StandIn.waitUntil("the playlist in the queue") { queue() == listOf("Accra Morning", "Road to Kumasi", "Snowfield", "Walking Bass") }
    }

    @Test fun rowMenuPlaysAndTheFirstPlaylistCannotBeRenamedOrDeleted() {
        val (_, f) = playlists("Favorites", "Road Trip")
        row(f, "Favorites").findViewById<View>(R.id.more_o).performClick()
        // The first playlist, Favorites, hides rename and delete in its row menu, while its play
        // items still work.
        assertFalse(popupMenu().findItem(R.id.musicdb_pls_rename).isVisible)
        assertFalse(popupMenu().findItem(R.id.musicdb_pls_delete).isVisible)
        // Runs the play-and-clear item on the same popup menu, after which the queue must equal
        // Favorites' three songs.
        popupMenu().performIdentifierAction(R.id.menu_itemctx_play_clear, 0)
        StandIn.waitUntil("the playlist in the queue") { queue() == listOf("First Light", "Blue Hour", "Prelude in C") }
    }

    @Test fun renameThenDeleteAPlaylistFromItsRowMenu() {
        val id = newPls("PT Mix")
        try {
            val (_, f) = playlists("PT Mix")
            more(f, "PT Mix", R.id.musicdb_pls_rename)
            val d = ShadowDialog.getLatestDialog() as SimpleInputDialog
            d.findViewById<EditText>(R.id.text_editable).setText("PT Mix 2")
            d.applyBtn.performClick()
            // The rename reaches the list once the new name shows among the rows.
            StandIn.waitUntil("the renamed row") { "PT Mix 2" in StandIn.rowTitles(list(f)) }
            more(f, "PT Mix 2", R.id.musicdb_pls_delete)
            (ShadowDialog.getLatestDialog() as DeleteDialog).applyBtn.performClick()
            // Checks the fragment's data and not only the view: the count falls back to two once
            // the playlist is deleted.
            StandIn.waitUntil("the row gone") { f.arrayList.size == 2 }
        } finally { dropPls(id) }
    }

    @Test fun checkedPlaylistPlaysFromTheDrawer() {
        val (a, f) = playlists("Favorites", "Road Trip")
        // A long click checks the row, and playNow in the drawer then plays the checked playlist.
        row(f, "Road Trip").findViewById<View>(R.id.span1).performLongClick()
        drawer(a, f, R.id.playNow)
        StandIn.waitUntil("the playlist in the queue") { queue().containsAll(listOf("Accra Morning", "Walking Bass")) }
    }

    @Test fun newPlaylistThenAddSongsAndClose() {
        // Set inside try once the playlist exists; finally drops it only for a real ID, because a
        // failure before the query leaves it at 0.
        var id = 0
        try {
            val (a, f) = playlists("Favorites")
            newFromDrawer(a, f, "PT New")
            // Naming the playlist leads straight to a MusicDBFragment listing 4 albums for picking
            // songs.
            StandIn.waitUntil("the song picker") { (StandIn.topFragment(a) as? MusicDBFragment)?.arrayList?.size == 4 }
            // The app created this playlist, so its ID is looked up by name in the device's Pls
            // table.
            id = StandIn.post("""{"Cmd0":"Query","Cmd1":"Song","Sql":"select rowid as ID from Pls where Name='PT New'"}""").getJSONArray("Result").getJSONObject(0).getInt("ID")
            val picker = StandIn.topFragment(a) as MusicDBFragment
            assertEquals("Add Song : Albums : 4", picker.requireView().findViewById<TextView>(R.id.textviewTitle).text.toString())
            // Adding the album Piano Sketches puts its songs 11 to 14 into the playlist in order.
            more(picker, "Piano Sketches", R.id.menu_itemctx_addsong)
            StandIn.waitUntil("the songs added") { plsSongs(id) == listOf(11, 12, 13, 14) }
            row(picker, "Highlife Roads").findViewById<View>(R.id.span1).performLongClick()
            drawer(a, picker, R.id.playListAddSong)
            // Checking Highlife Roads and using playListAddSong adds its three songs, raising the
            // count from 4 to 7.
            StandIn.waitUntil("the checked album added") { plsSongs(id).size == 7 }
            drawer(a, picker, R.id.playListClose)
            // Uses === so the test proves that playListClose returns to the same PlayListFragment
            // instance, which now lists PT New.
            StandIn.waitUntil("back to the playlists") { StandIn.topFragment(a) === f && "PT New" in StandIn.rowTitles(list(f)) }
        } finally { if (id > 0) dropPls(id) }
    }

    @Test fun addARowToAPlaylistPickedFromTheList() {
        val id = newPls("PT Pick")
        try {
            val a = StandIn.connect()
            // Connecting opens a MusicDBFragment of albums on top.
            val top = StandIn.topFragment(a) as MusicDBFragment
            StandIn.waitUntil("the albums") { list(top).childCount == 4 }
            // Add to playlist on the album row opens PlayListFragment as a picker.
            more(top, "Northern Lights", R.id.menu_itemctx_add_to_playlist)
            StandIn.waitUntil("the playlist picker") { (StandIn.topFragment(a) as? PlayListFragment)?.let { "PT Pick" in StandIn.rowTitles(list(it)) } == true }
            row(StandIn.topFragment(a)!!, "PT Pick").findViewById<View>(R.id.span1).performClick()
            StandIn.waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "Added to playlist PT Pick" }
            // The album Northern Lights' songs 1, 2 and 3 land in the picked playlist.
            assertEquals(listOf(1, 2, 3), plsSongs(id))
            // Picking a playlist returns to the same album screen instance.
            assertTrue(StandIn.topFragment(a) === top)
        } finally { dropPls(id) }
    }

    @Test fun deleteASongAndReorderByDrag() {
        // Starts with songs 1 to 4 so that the deletion and the drag below work on known IDs.
        val id = newPls("PT Order", 1, 2, 3, 4)
        try {
            val (a, f) = playlists("PT Order")
            row(f, "PT Order").findViewById<View>(R.id.span1).performClick()
            StandIn.waitUntil("its songs") { (StandIn.topFragment(a) as? PlaylistSubFragment)?.let { list(it).childCount == 4 } == true }
            val sub = StandIn.topFragment(a)!!
            more(sub, "Snowfield", R.id.menu_itemctx_delete_song)
            (ShadowDialog.getLatestDialog() as DeleteDialog).applyBtn.performClick()
            StandIn.waitUntil("the song gone") { plsSongs(id) == listOf(1, 3, 4) && list(sub).childCount == 3 }
            val l = list(sub)
            // Drives the drag by hand on a SimpleItemTouchHelperCallback built over the list's
            // adapter: pick up, move, put down.
            val cb = SimpleItemTouchHelperCallback(l.adapter as ListingAdapter)
            val first = l.findViewHolderForAdapterPosition(0)!!
            cb.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG)
            // Moving position 0 onto position 2 of [1, 3, 4] gives [3, 4, 1], and that order must
            // reach the device.
            cb.onMove(l, first, l.findViewHolderForAdapterPosition(2)!!)
            cb.clearView(l, first)
            StandIn.waitUntil("the new order") { plsSongs(id) == listOf(3, 4, 1) }
        } finally { dropPls(id) }
    }

    @Test fun exportAPlaylistFromItsRowMenu() = StandIn.exportInto("PlsExport") {
        val (a, f) = playlists("Favorites", "Road Trip")
        StandIn.scanDB(false) // a device without ScanDB offers export
        more(f, "Road Trip", R.id.menu_itemctx_export)
        // Picks HDD1/PlsExport as the folder; the wait then expects four files, one for each Road
        // Trip song.
        StandIn.pickFolder(a, f, "HDD1", "PlsExport")
        StandIn.waitUntil("the playlist's songs exported") { StandIn.files("HDD1/PlsExport") == 4 }
    }

    /** Opens the playlist [name] and waits for its [rows] songs. */
    private fun songs(a: MainActivity, f: PlayListFragment, name: String, rows: Int): Fragment {
        row(f, name).findViewById<View>(R.id.span1).performClick()
        // Returns only once the PlaylistSubFragment has exactly that many laid-out rows.
        StandIn.waitUntil("its songs") { (StandIn.topFragment(a) as? PlaylistSubFragment)?.let { list(it).childCount == rows } == true }
        return StandIn.topFragment(a)!!
    }

    /** A long press that does not move: the drag helper picks the row up and puts it down again, which checks it. */
    private fun check(sub: Fragment, title: String) {
        val l = list(sub)
        // Finds the row by title; a missing title gives index -1, no holder is found, and !! then
        // throws.
        val vh = l.findViewHolderForAdapterPosition(StandIn.rowTitles(l).indexOf(title))!!
        // Nothing moves between pick-up and clearView, so the row is checked and not reordered.
        SimpleItemTouchHelperCallback(l.adapter as ListingAdapter).run { onSelectedChanged(vh, ItemTouchHelper.ACTION_STATE_DRAG); clearView(l, vh) }
    }

    @Test fun topMenuExportsTheCheckedSongs() = StandIn.exportInto("SongExport") {
        val (a, f) = playlists("Road Trip")
        StandIn.scanDB(false) // a device without ScanDB offers export
        val sub = songs(a, f, "Road Trip", 4)
        check(sub, "Snowfield")
        drawer(a, sub, R.id.menu_itemctx_export)
        StandIn.pickFolder(a, sub, "HDD1", "SongExport")
        // Only the checked Snowfield is exported, so the folder holds one file.
        StandIn.waitUntil("the checked song exported") { StandIn.files("HDD1/SongExport") == 1 }
    }

    @Test fun topMenuDeletesTheCheckedSongsThenAddsSongs() {
        val id = newPls("PT Top", 1, 2, 3)
        try {
            val (a, f) = playlists("PT Top")
            val sub = songs(a, f, "PT Top", 3)
            check(sub, "Snowfield")
            // Delete from the drawer acts on the checked rows once the DeleteDialog is applied.
            drawer(a, sub, R.id.menu_itemctx_delete_song)
            (ShadowDialog.getLatestDialog() as DeleteDialog).applyBtn.performClick()
            StandIn.waitUntil("the song gone") { plsSongs(id) == listOf(1, 3) && list(sub).childCount == 2 }
            drawer(a, sub, R.id.playListAddSong)
            StandIn.waitUntil("the song picker") { (StandIn.topFragment(a) as? MusicDBFragment)?.let { list(it).childCount == 4 } == true }
            more(StandIn.topFragment(a)!!, "Highlife Roads", R.id.menu_itemctx_addsong)
            // Highlife Roads' songs 8, 9 and 10 are added after the remaining 1 and 3.
            StandIn.waitUntil("the album added") { plsSongs(id) == listOf(1, 3, 8, 9, 10) }
        } finally { dropPls(id) }
    }

    @Test fun blankNewPlaylistNameIsIgnoredAndAnEmptyPlaylistFailsToPlay() {
        val id = newPls("PT Empty")
        try {
            val (a, f) = playlists("PT Empty")
            // A name made only of spaces creates nothing, so once requests end the playlists
            // screen is still on top.
            newFromDrawer(a, f, "  ")
            StandIn.waitUntil("idle") { !HttpRequestPostJson.isAnyInProgress() }
            assertTrue(StandIn.topFragment(a) === f)
            more(f, "PT Empty", R.id.menu_itemctx_play_now)
            // Playing an empty playlist is refused, and the device's message shows as a toast.
            StandIn.waitUntil("the device's refusal") { ShadowToast.getTextOfLatestToast() == "The playlist is empty" }
        } finally { dropPls(id) }
    }
}
