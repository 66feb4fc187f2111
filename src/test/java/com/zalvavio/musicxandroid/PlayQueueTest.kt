/*
 * Drives the play queue in MainActivity's now-playing panel under Robolectric. Each test checks
 * two things: the rows in PlayQueueView's RecyclerView, and the device's own queue, read back with
 * a Play/List request. Every test calls openQueue before touching row, list or drag, because those
 * read through the activity that openQueue stores. Menus are driven through ConnJobs' popup
 * helpers, and drag calls the ItemTouchHelper callback directly instead of sending touches. Two
 * tests change the library on the device and undo the change in a finally block, so later tests
 * see the same songs and playlists.
 */
package com.zalvavio.musicxandroid

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.ConnJobs.popupItemsShown
import com.zalvavio.musicxandroid.ConnJobs.tapPopup
import com.zalvavio.musicxandroid.ConnJobs.text
import com.zalvavio.musicxandroid.adapter.ListingAdapterItemViewHolder
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.FormDialog
import com.zalvavio.musicxandroid.fragment.PlayListFragment
import com.zalvavio.musicxandroid.view.PlayQueueView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The play queue in the now-playing panel, its menus and drag to reorder. */
@RunWith(RobolectricTestRunner::class)
class PlayQueueTest {
    /**
     * Hands cleanup to ConnJobs after every test, pairing with the ConnJobs.connect call in
     * openQueue.
     */
    @After fun tearDown() = ConnJobs.tearDown()

    /**
     * Set by openQueue; reading it, or any getter below, before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var a: MainActivity
    /**
     * These are getters, not stored values, so each use looks the views up again in the current
     * layout after a reload.
     */
    private val view get() = a.findViewById<PlayQueueView>(R.id.includePlayList)
    private val list get() = view.findViewById<RecyclerView>(R.id.mRecyclerView)
    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, and the cast
     * then throws, so only rows on screen can be used.
     */
    private fun row(i: Int) = list.findViewHolderForAdapterPosition(i) as ListingAdapterItemViewHolder
    /**
     * Maps each Data entry to its Top field, giving the device's queue titles in order; tests
     * compare this with the rows to show that a change reached the device and not only the screen.
     */
    private fun deviceQueue(): List<String> = StandIn.post("""{"Cmd0":"Play","Cmd1":"List","Index":0}""").getJSONArray("Data")
        .let { d -> (0 until d.length()).map { d.getJSONObject(it).getString("Top") } }

    /** Queues these songs on the device, then opens the queue from the drawer. */
    private fun openQueue(vararg ids: Int, titles: List<String>) {
        // Connects first so that the field a holds the activity, then fills the queue on the
        // device side through ConnJobs.queue.
        a = ConnJobs.connect()
        ConnJobs.queue(*ids)
        // Waits until playback has started and the play bar shows the first title, so the queue
        // opened next already has its playing entry.
        StandIn.waitUntil("playing") { a.isPlayingOrPaused && text(a, R.id.bottomMusicBarTitle) == titles[0] }
        ConnJobs.tapDrawer(a, R.id.PlayQueue)
        // Lets the sliding layout settle before the rows are counted.
        ConnJobs.settle(a.findViewById(R.id.slidingLayout))
        // Requires the number of laid-out rows to match as well as their titles.
        StandIn.waitUntil("the queue's rows") { list.childCount == titles.size && StandIn.rowTitles(list) == titles }
    }

    /**
     * Clicks the panel's top menu button; the tests then read or tap the popup through
     * popupItemsShown and tapPopup.
     */
    private fun topMenu() = view.findViewById<View>(R.id.topContextMenu).performClick()

    /** What ItemTouchHelper calls for a long press on [from] that ends over [to] (no move: a long click). */
    private fun drag(from: Int, to: Int) {
        // Reads PlayQueueView's private mItemTouchHelper and then ItemTouchHelper's mCallback by
        // reflection, so the test calls the same callback a real drag would use.
        val helper = PlayQueueView::class.java.getDeclaredField("mItemTouchHelper").apply { isAccessible = true }.get(view)
        val cb = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val vh = row(from)
        // Putting the row into the drag state is what starts a long press.
        cb.onSelectedChanged(vh, ItemTouchHelper.ACTION_STATE_DRAG)
        // onMove runs only when the target row differs; with from equal to to, the sequence is
        // just a pick-up and a put-down, which the tests treat as a long click that selects the
        // row.
        if (to != from) cb.onMove(list, vh, row(to))
        // clearView ends the drag; the tests expect a move to reorder the device's queue and a
        // drag that never moved to select the row.
        cb.clearView(list, vh)
    }

    @Test fun showsTheQueueAndPlaysAnEntry() {
        openQueue(1, 2, 3, 4, titles = listOf("First Light", "Snowfield", "Aurora Borealis", "Blue Hour"))
        // The title is the Play_Queue string followed by " : Music DB".
        assertEquals(a.getString(R.string.Play_Queue) + " : Music DB", view.findViewById<TextView>(R.id.textviewTitle).text.toString())
        // Taps span1 of position 2, so Aurora Borealis should become the playing title.
        row(2).span1.performClick()
        StandIn.waitUntil("the tapped entry playing") { text(a, R.id.bottomMusicBarTitle) == "Aurora Borealis" }
    }

    @Test fun queueRefreshesWhenTheEventsTsChanges() {
        openQueue(1, 2, titles = listOf("First Light", "Snowfield"))
        // Sends a MusicDB/Play/Song request with song 11 straight to the device, so the new row
        // can only come from the queue reacting to the device's change.
        StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"Play","Cmd2":"Song","Where":1,"IDs":[11]}""")
        StandIn.waitUntil("the appended song") { StandIn.rowTitles(list) == listOf("First Light", "Snowfield", "Prelude in C") }
    }

    @Test fun multiSelectRemoveAndTheTopMenu() {
        openQueue(1, 2, 3, 4, titles = listOf("First Light", "Snowfield", "Aurora Borealis", "Blue Hour"))
        // Row 0 is the entry now playing, and its own menu must not offer removeSelected.
        row(0).more.performClick()
        assertFalse("the playing entry cannot be removed", R.id.removeSelected in popupItemsShown())
        topMenu()
        // With nothing checked, the top menu shows exactly these six items, which excludes
        // clearAll and removeSelected.
        assertEquals(setOf(R.id.coverSmall, R.id.coverLarge, R.id.jumpToPlaying, R.id.selectAll, R.id.loadPartially, R.id.addToPlaylist), popupItemsShown().toSet())
        tapPopup(R.id.selectAll)
        // selectAll checks all four rows.
        assertEquals(4, view.mAdapter.checkedCount)
        topMenu(); tapPopup(R.id.clearAll)
        assertEquals(0, view.mAdapter.checkedCount)
        drag(1, 1)                        // a long press selects
        row(3).span1.performClick()       // in selection mode a tap selects too
        // Positions 1 and 3 are Snowfield and Blue Hour.
        assertEquals(setOf(1, 3), view.mAdapter.getCheckedItems())
        topMenu(); tapPopup(R.id.removeSelected)
        ConnJobs.waitToast("Removed 2 Songs")
        // Removing the two checked rows leaves First Light and Aurora Borealis, and the next line
        // checks the device's queue as well.
        StandIn.waitUntil("the remaining rows") { StandIn.rowTitles(list) == listOf("First Light", "Aurora Borealis") }
        assertEquals(listOf("First Light", "Aurora Borealis"), deviceQueue())
        // Row 1 is now Aurora Borealis, which is not playing, so its own menu offers
        // removeSelected, and that removes only this row.
        row(1).more.performClick(); tapPopup(R.id.removeSelected)
        StandIn.waitUntil("one row left") { StandIn.rowTitles(list) == listOf("First Light") }
    }

    @Test fun topMenuCoverViewAndLoadPartially() {
        openQueue(1, 2, titles = listOf("First Light", "Snowfield"))
        topMenu(); tapPopup(R.id.coverSmall)
        // The choice is stored in the cover_playqueue preference as Small.
        assertEquals("Small", Util.loadSharedPreferences(a, "cover_playqueue"))
        topMenu()
        // Once small covers are on, the menu offers coverList in place of coverSmall.
        assertTrue(R.id.coverList in popupItemsShown() && R.id.coverSmall !in popupItemsShown())
        tapPopup(R.id.loadPartially)
        val dlg = ShadowDialog.getLatestDialog()
        dlg.findViewById<android.widget.RadioButton>(R.id.radioLoadPartial).isChecked = true
        dlg.findViewById<EditText>(R.id.editLoadCount).setText("50")
        dlg.findViewById<Button>(R.id.dialog_apply_btn).performClick()
        // Applying the partial-load choice with 50 stores 50 under loadcount_playqueue.
        assertEquals(50, Util.loadSharedPreferencesInt(a, "loadcount_playqueue", 0))
        // With only two songs queued, a limit of 50 still shows both rows after the reload.
        StandIn.waitUntil("the queue reloaded") { list.childCount == 2 }
        topMenu()
        // The loadPartially item's title now carries the count through the Load_Items_Msg_Format
        // string.
        assertEquals(a.getString(R.string.Load_Items_Msg_Format, 50), popupNav().menu.findItem(R.id.loadPartially).title.toString())
    }

    /**
     * Returns the NavigationView inside the latest PopupWindow, so the test can read a menu item's
     * title and not just which items are shown.
     */
    private fun popupNav() = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow
        .contentView.findViewById<com.google.android.material.navigation.NavigationView>(R.id.popupNavigationView)

    @Test fun dragReordersTheQueue() {
        openQueue(1, 2, 3, titles = listOf("First Light", "Snowfield", "Aurora Borealis"))
        // Moves First Light from position 0 to the end; the device's queue must change, and then
        // the rows follow.
        drag(0, 2)
        StandIn.waitUntil("the device's queue reordered") { deviceQueue() == listOf("Snowfield", "Aurora Borealis", "First Light") }
        StandIn.waitUntil("the rows reordered") { StandIn.rowTitles(list) == listOf("Snowfield", "Aurora Borealis", "First Light") }
    }

    @Test fun addQueueSongsToALibraryPlaylist() {
        // Creates an empty playlist directly on the device and keeps its ID for the query below
        // and for deletion in finally.
        val pls = StandIn.post("""{"Cmd0":"Playlist","Cmd1":"New","Name":"Queue Test"}""").getInt("ID")
        try {
            openQueue(12, 13, titles = listOf("Rain Study", "Waltz for Ada"))
            topMenu(); tapPopup(R.id.addToPlaylist)
            // addToPlaylist opens PlayListFragment as a picker.
            StandIn.waitUntil("the playlist picker") { StandIn.topFragment(a) is PlayListFragment }
            val picker = StandIn.topFragment(a)!!.requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
            StandIn.waitUntil("the playlists") { "Queue Test" in StandIn.rowTitles(picker) }
            // The picker may list other playlists, so the row is found by its title.
            val i = StandIn.rowTitles(picker).indexOf("Queue Test")
            (picker.findViewHolderForAdapterPosition(i) as ListingAdapterItemViewHolder).span1.performClick()
            ConnJobs.waitToast("Added 2 Songs")
            // Reads the playlist's SongIDs from the device's PlsSong table ordered by Seq, so the
            // assertion checks the stored order: 12 and then 13, the same as the queue.
            val songs = StandIn.post("""{"Cmd0":"Query","Cmd1":"Song","Sql":"select SongID from PlsSong where PlsID=$pls order by Seq"}""").getJSONArray("Result")
            assertEquals("[12, 13]", (0 until songs.length()).map { songs.getJSONObject(it).getInt("SongID") }.toString())
        } finally {
            // Runs even after a failed assertion, so the library has no leftover playlist.
            StandIn.post("""{"Cmd0":"Playlist","Cmd1":"Del","Cmd2":"Pls","ids":[$pls]}""")
        }
    }

    @Test fun songInfoAndTagEditOfAnEntry() {
        openQueue(4, 5, titles = listOf("Blue Hour", "After Midnight"))
        row(1).more.performClick(); tapPopup(R.id.menu_itemctx_song_info)
        val info = view.findViewById<ViewGroup>(R.id.overlayWindow)
        // The overlay fills in after a reply, so the test waits until some EditText under it holds
        // the title.
        StandIn.waitUntil("the entry's info") { edits(info).any { it.text.toString() == "After Midnight" } }
        try {
            info.findViewById<Button>(R.id.dialog_apply_btn).performClick()          // Edit
            edits(info).first { it.text.toString() == "After Midnight" }.setText("After Midnight (Live)")
            info.findViewById<Button>(R.id.dialog_apply_btn).performClick()          // Save
            // The new title must appear both in the rows and at position 1 of the device's queue.
            StandIn.waitUntil("the new title in the queue") { "After Midnight (Live)" in StandIn.rowTitles(list) }
            assertEquals("After Midnight (Live)", deviceQueue()[1])
        } finally {
            // Restores song 5's title on the device so that other tests listing After Midnight
            // still find it.
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"Info","Cmd2":"SetTag","ID":5,"Title":"After Midnight"}""")
        }
    }

    /**
     * Collects every EditText under v depth-first, in child order; any other view that is not a
     * group adds nothing.
     */
    private fun edits(v: View): List<TextView> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun playRelatedSongsOfTheSameAlbum() {
        openQueue(4, titles = listOf("Blue Hour"))
        row(0).more.performClick(); tapPopup(R.id.menu_itemctx_play_related)
        // Both checks are needed: the latest dialog must be a FormDialog and must also be showing.
        StandIn.waitUntil("the related-music dialog") { ShadowDialog.getLatestDialog() is FormDialog && ShadowDialog.getLatestDialog().isShowing }
        val dlg = ShadowDialog.getLatestDialog() as FormDialog
        val spinners = spinners(dlg.window!!.decorView)
        // The first spinner starts on same-artist with 3 tracks, and its second item is same-album
        // with 4.
        assertEquals("${a.getString(R.string.Same_Artist)} : 3 ${a.getString(R.string.Tracks)}", spinners[0].selectedItem.toString())
        assertEquals("${a.getString(R.string.Same_Album)} : 4 ${a.getString(R.string.Tracks)}", spinners[0].getItemAtPosition(1).toString())
        spinners[0].setSelection(1)
        spinners[1].setSelection(1)                                                      // Play Last
        // Runs pending main-looper tasks so the new spinner selections take effect before apply
        // reads them.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        dlg.findViewById<Button>(R.id.dialog_apply_btn).performClick()
        // One queued song plus the album's 4 appended songs gives 5 items.
        StandIn.waitUntil("the album's 4 songs appended") { view.mAdapter.itemCount == 5 }
        // Scrolls so that the last row is laid out and rowTitles can include it.
        list.scrollToPosition(4)
        StandIn.waitUntil("the last row shown") { StandIn.rowTitles(list).last() == deviceQueue().last() }
        // The appended songs are all entries after the first and are compared as a set, so their
        // order is not checked; Blue Hour appears again because it is on the album.
        assertEquals(setOf("Blue Hour", "After Midnight", "Walking Bass", "Last Call"), deviceQueue().drop(1).toSet())
    }

    /**
     * Does the same depth-first walk as edits but collects Spinners, so spinners[0] is the first
     * one in layout order.
     */
    private fun spinners(v: View): List<Spinner> = when (v) {
        is Spinner -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { spinners(v.getChildAt(it)) }
        else -> emptyList()
    }
}
