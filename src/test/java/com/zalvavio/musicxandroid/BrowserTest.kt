/*
 * Robolectric tests of the file browser that drive MainActivity through the drawer, the rows' more
 * popups and the right drawer's top menu. Results are checked both on screen and by asking StandIn
 * directly with JSON commands through entries, folder, songInfo, queue, currentFile and
 * nowPlaying. Navigation goes through open and tap, which wait until the top fragment changes and
 * no HttpRequestPostJson request is in progress, because each listing loads asynchronously. Tests
 * that change files, tags, shares or library state undo it in a finally block or in their last
 * steps, so each test starts from the same folder tree.
 */
package com.zalvavio.musicxandroid

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.adapter.ListingAdapterItemViewHolder
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.dialog.ImportDBDialog
import com.zalvavio.musicxandroid.fragment.BrowserFragment
import com.zalvavio.musicxandroid.fragment.view.FormView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The file browser, from the drawer's Browser item, against the stand-in's folder tree. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * Runs after every test, whether it passed or failed.
     */
    @After fun tearDown() = StandIn.tearDown()

    @Test fun browsingTheRootAndAFolderListsTheirEntriesWithSizeAndFree() {
        val a = StandIn.connect()
        val root = openBrowser(a)
        // Only the first four root entries are compared, so entries after them do not affect the
        // test.
        assertEquals(listOf("HDD1", "USB1", "Network", "UPnP"), titles(root).take(4))
        // The right subtitle of a drive row holds two sizes joined by " / ".
        assertEquals("512GB / 931GB", holder(root, "HDD1").subTitleRight.text.toString())
        val hdd = tap(a, root, "HDD1")
        assertEquals("HDD1", hdd.requireView().findViewById<TextView>(R.id.textviewTitle).text.toString())
        assertTrue(titles(hdd).toString(), titles(hdd).containsAll(listOf("Music", "Inbox", "Playlists", "Images")))
    }

    @Test fun aSongRowGetsItsSubtitleLazilyAndATapPlaysIt() {
        val a = StandIn.connect()
        val inbox = open(a, "HDD1", "Inbox")
        // The subtitle is filled in only after the row is shown, so it is waited for before it is
        // read.
        StandIn.waitUntil("the song's subtitle") { holder(inbox, "Sketch 2.mp3").subTitle.text.isNotEmpty() }
        val row = holder(inbox, "Sketch 2.mp3")
        assertEquals("Clara Weiss - Demo Tapes", row.subTitle.text.toString())
        assertEquals("02:22", row.subTitleRight.text.toString())
        tap(a, inbox, "Sketch 2.mp3")
        StandIn.waitUntil("Sketch 2 playing") { nowPlaying() == "Sketch 2" }
    }

    @Test fun aUpnpItemShowsTheServersArtAndPlaysThroughTheUpnpCommand() {
        val a = StandIn.connect()
        val music = open(a, "UPnP", "Stand-in Media Server", "Music")
        // The icon URL is the server's own art address, not one built from the file path.
        assertEquals("http://127.0.0.1:50006/Service/upnp-t2", holder(music, "Harbour Walk.flac").iconUrl)
        tap(a, music, "Harbour Walk.flac")
        StandIn.waitUntil("the UPnP item playing") { nowPlaying() == "Harbour Walk" }
    }

    @Test fun replayGainIsSetAndClearedFromTheRowMenu() {
        val a = StandIn.connect()
        val inbox = open(a, "HDD1", "Inbox")
        rowMenu(inbox, "Sketch 2.mp3", R.id.menu_itemctx_replaygain)
        StandIn.waitUntil("the gain set") { songInfo("HDD1/Inbox/Sketch 2.mp3").optString("Replaygain") == "-6.50 dB" }
        // Waits for the progress dialog to close before the next menu action.
        StandIn.waitUntil("the progress closed") { !ShadowDialog.getLatestDialog().isShowing }
        rowMenu(inbox, "Sketch 2.mp3", R.id.menu_itemctx_clear_replaygain)
        StandIn.waitUntil("the gain cleared") { songInfo("HDD1/Inbox/Sketch 2.mp3").optString("Replaygain") == "" }
        StandIn.waitUntil("the progress closed") { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test fun aPlaylistFilesEntryPlaysByItsPositionAndTheTopMenuPlaysItAll() {
        val a = StandIn.connect()
        val pls = open(a, "HDD1", "Playlists", "Road Trip.m3u")
        // Takes the second row's title, whatever it is, and checks that the playing file's path
        // ends with it.
        val second = titles(pls)[1]
        tap(a, pls, second)
        StandIn.waitUntil("the second entry playing") { currentFile()?.endsWith("/$second") == true }
        topMenu(a, pls, R.id.clearPlay)
        // The top menu queues the whole playlist, four entries.
        StandIn.waitUntil("the whole playlist queued") { queue().size == 4 }
    }

    @Test fun aFolderPlaysItsSubFoldersOnlyWithTheOptionOn() {
        val a = StandIn.connect()
        val hdd = open(a, "HDD1")
        rowMenu(hdd, "Music", R.id.clearPlay)
        // Music plays nothing while the option is off.
        StandIn.waitUntil("the empty folder refused") { ShadowToast.getTextOfLatestToast() == "Nothing to play" }
        // Toggling the option leaves the popup open, so the helper closes it itself.
        rowMenu(hdd, "Music", R.id.playSubFolder, dismiss = false)
        assertEquals("Play Subfolders: On", rowMenuTitles(hdd, "Music").first())
        rowMenu(hdd, "Music", R.id.clearPlay)
        // With the option on, songs in Music's subfolders are queued too: at least 14.
        StandIn.waitUntil("every song under Music queued") { queue().size >= 14 }
    }

    @Test fun rowMenusOfASongAndAFolderOfferTheirItems() {
        val a = StandIn.connect()
        val hdd = open(a, "HDD1")
        // Only visible items are listed, in menu order. A folder row offers Folder Info and Scan
        // into DB, and a song row offers Search Cover Art and Song Info instead.
        assertEquals(listOf("Play Subfolders: Off", "Clear and Play", "Play Now", "Play Next", "Play Last", "Convert", "ReplayGain",
            "Clear ReplayGain", "Scan into DB", "Folder Info", "Rename", "Delete", "Move", "Overwrite: Off", "Copy"),
            rowMenuTitles(hdd, "Inbox"))
        val inbox = tap(a, hdd, "Inbox")
        assertEquals(listOf("Play Subfolders: Off", "Clear and Play", "Play Now", "Play Next", "Play Last", "Search Cover Art", "Convert",
            "ReplayGain", "Clear ReplayGain", "Song Info", "Rename", "Delete", "Move", "Overwrite: Off", "Copy"),
            rowMenuTitles(inbox, "Low Tide (demo).flac"))
        rowMenu(inbox, "Low Tide (demo).flac", R.id.playNow)
        StandIn.waitUntil("Low Tide playing") { nowPlaying() == "Low Tide (demo)" }
    }

    @Test fun theTopMenuPlaysTheFolderAndMakesANewFolderThatTheRowMenuDeletes() {
        val a = StandIn.connect()
        val inbox = open(a, "HDD1", "Inbox")
        // Both items must be visible in the top menu before either is used.
        assertTrue(topMenuVisible(a, inbox, R.id.playNow) && topMenuVisible(a, inbox, R.id.menu_itemctx_new_folder))
        topMenu(a, inbox, R.id.clearPlay)
        StandIn.waitUntil("the Inbox queued") { queue() == listOf("Low Tide (demo)", "Sketch 2") }

        topMenu(a, inbox, R.id.menu_itemctx_new_folder)
        input("Scratch")
        StandIn.waitUntil("the new folder listed") { "Scratch" in titles(inbox) }
        rowMenu(inbox, "Scratch", R.id.browser_filemgr_delete)
        val dlg = ShadowDialog.getLatestDialog()
        // The confirmation dialog names the folder in its contents view.
        assertEquals("Scratch", dlg.findViewById<TextView>(R.id.contents).text.toString())
        dlg.findViewById<Button>(R.id.dialog_apply_btn).performClick()
        StandIn.waitUntil("the folder deleted") { "Scratch" !in titles(inbox) }
        // Also checks the server's folder, not just the listing.
        assertFalse("Scratch" in folder("HDD1/Inbox"))
    }

    @Test fun checkedFilesAreConvertedAndTheCopiesDeletedFromTheTopMenu() {
        val a = StandIn.connect()
        val inbox = open(a, "HDD1", "Inbox")
        // A long click starts checking rows; a plain click then adds the second row to the checked
        // set instead of opening it.
        holder(inbox, "Low Tide (demo).flac").span1.performLongClick()
        holder(inbox, "Sketch 2.mp3").span1.performClick()
        topMenu(a, inbox, R.id.menu_itemctx_convert)
        // The format is picked by the exact text of its row in the dialog.
        textView(ShadowDialog.getLatestDialog().window!!.decorView, "OGG - Vorbis Audio Format").performClick()
        StandIn.waitUntil("the converted files") { folder("HDD1/Inbox").containsAll(listOf("Low Tide (demo).ogg", "Sketch 2.ogg")) }
        StandIn.waitUntil("the progress closed") { !ShadowDialog.getLatestDialog().isShowing }
        // The listing is reloaded so that the new .ogg rows appear and can be checked.
        topMenu(a, inbox, R.id.optionReload)
        holder(inbox, "Low Tide (demo).ogg").span1.performLongClick()
        holder(inbox, "Sketch 2.ogg").span1.performClick()
        topMenu(a, inbox, R.id.browser_filemgr_delete)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_apply_btn).performClick()
        // Only the originals remain, so the test leaves the folder as it found it.
        StandIn.waitUntil("the copies deleted") { titles(inbox) == listOf("Low Tide (demo).flac", "Sketch 2.mp3") }
    }

    @Test fun folderInfoShowsTheCountsFromTheEndEvent() {
        val a = StandIn.connect()
        val hdd = open(a, "HDD1")
        rowMenu(hdd, "Inbox", R.id.browser_filemgr_folder_info)
        StandIn.waitUntil("the counts") { holder(hdd, "Inbox").subTitle.text.isNotEmpty() }
        // Both subtitles show counts over the same size; one counts songs and the other files.
        assertEquals("2 Songs/18MB", holder(hdd, "Inbox").subTitle.text.toString())
        assertEquals("2 Files/18MB", holder(hdd, "Inbox").subTitleRight.text.toString())
    }

    @Test fun songInfoShowsAFilesTagsAndSavesAnEditedTitle() {
        val a = StandIn.connect()
        val inbox = open(a, "HDD1", "Inbox")
        rowMenu(inbox, "Low Tide (demo).flac", R.id.browser_filemgr_song_info)
        val info = overlay(inbox)
        StandIn.waitUntil("the song's tags") { entry(info, "Title") != null }
        val apply = info.findViewById<Button>(R.id.dialog_apply_btn)
        // Apply is pressed once before any edit. The overlay is only waited to close after the
        // second press, which follows the edit.
        apply.performClick()
        entry(info, "Title")!!.childView!!.findViewById<EditText>(R.id.text_edit).setText("Low Tide (take 2)")
        apply.performClick()
        StandIn.waitUntil("the overlay closed") { overlayWindow(inbox).childCount == 0 }
        try {
            assertEquals("Low Tide (take 2)", songInfo("HDD1/Inbox/Low Tide (demo).flac").getString("Title"))
        } finally {
            // Puts the original title back on the file.
            StandIn.post("""{"Cmd0":"Browser","Cmd1":"Info","Cmd2":"SetTag","Path":"HDD1/Inbox/Low Tide (demo).flac","Title":"Low Tide (demo)"}""")
        }
    }

    @Test fun renameKeepsTheExtensionAndABlankNameSendsNothing() {
        val a = StandIn.connect()
        val inbox = open(a, "HDD1", "Inbox")
        rowMenu(inbox, "Sketch 2.mp3", R.id.browser_filemgr_rename)
        // The rename box is filled with the name without its extension.
        assertEquals("Sketch 2", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.text_editable).text.toString())
        // A blank name sends no request, so the file keeps its name.
        input(" ")
        assertTrue("Sketch 2.mp3" in folder("HDD1/Inbox"))
        rowMenu(inbox, "Sketch 2.mp3", R.id.browser_filemgr_rename)
        input("Sketch 3")
        try {
            StandIn.waitUntil("the renamed row") { "Sketch 3.mp3" in titles(inbox) }
        } finally {
            // Renames the file back so later tests find it.
            StandIn.post("""{"Cmd0":"Browser","Cmd1":"Rename","Src":"HDD1/Inbox/Sketch 3.mp3","Dst":"Sketch 2.mp3"}""")
        }
    }

    @Test fun copyIntoAFolderPickedInTheSelectorThenOverwriteOnlyWhenToggled() {
        val a = StandIn.connect()
        val inbox = open(a, "HDD1", "Inbox")
        try {
            rowMenu(inbox, "Sketch 2.mp3", R.id.browser_filemgr_copy)
            // The first copy is cancelled by closing the selector, and the test checks that the
            // Inbox is on top again.
            topMenu(a, pickFolder(a), R.id.playListClose)
            StandIn.waitUntil("the selector closed") { StandIn.topFragment(a) === inbox }
            // The same copy is done twice: the first succeeds, and the second clashes with the
            // first and is refused with a toast.
            repeat(2) {
                rowMenu(inbox, "Sketch 2.mp3", R.id.browser_filemgr_copy)
                val picker = pickFolder(a, "USB1", "Backup")
                assertTrue(topMenuVisible(a, picker, R.id.menu_itemctx_select))
                assertEquals("Copy Into", topMenuTitle(a, R.id.menu_itemctx_select))
                topMenu(a, picker, R.id.menu_itemctx_select)
                StandIn.waitUntil("back in the Inbox") { StandIn.topFragment(a) === inbox && !HttpRequestPostJson.isAnyInProgress() }
            }
            assertEquals("Sketch 2.mp3 already exists", waitFor("the clash toast") { ShadowToast.getTextOfLatestToast() })
            rowMenu(inbox, "Sketch 2.mp3", R.id.browser_filemgr_overwrite, dismiss = false)
            // Only the Overwrite item is read, since the popup lists other items too.
            assertEquals("Overwrite: On", rowMenuTitles(inbox, "Sketch 2.mp3").first { it.startsWith("Overwrite") })
            rowMenu(inbox, "Sketch 2.mp3", R.id.browser_filemgr_move)
            val usb = pickFolder(a, "USB1")
            // In move mode a folder row's popup offers just the one item.
            assertEquals(listOf("Move Into"), rowMenuTitles(usb, "Backup"))
            rowMenu(usb, "Backup", R.id.menu_itemctx_select)
            StandIn.waitUntil("the moved file gone") { "Sketch 2.mp3" !in titles(inbox) && !HttpRequestPostJson.isAnyInProgress() }
            assertTrue("Sketch 2.mp3" in folder("USB1/Backup"))
        } finally {
            // Clears the overwrite preference and moves the file back into the Inbox, overwriting,
            // so both folders are as they were before the test.
            resetOverwrite(a)
            StandIn.post("""{"Cmd0":"Browser","Cmd1":"Copy","SrcPath":"USB1/Backup","SrcPaths":["Sketch 2.mp3"],"DstPath":"HDD1/Inbox","Overwrite":true,"Move":true}""")
        }
    }

    @Test fun anIsoMountsAsARootEntryAndUnmountsFromIt() {
        val a = StandIn.connect()
        val root = openBrowser(a)
        val images = tap(a, tap(a, root, "HDD1"), "Images")
        rowMenu(images, "live.iso", R.id.browser_filemgr_mount_iso)
        // A mounted image appears among the roots that StandIn lists.
        StandIn.waitUntil("the ISO mounted") { "ISO live" in folder("") }
        idle()
        // Two back presses leave the image folder and HDD1 for the root screen.
        back(a); back(a)
        StandIn.waitUntil("the root again") { StandIn.topFragment(a) === root }
        // The root is reloaded, because the mount happened while another screen was on top.
        topMenu(a, root, R.id.optionReload)
        assertEquals(listOf("01 Overture.wav", "02 Finale.wav"), titles(tap(a, root, "ISO live")))
        back(a)
        StandIn.waitUntil("the root again") { StandIn.topFragment(a) === root }
        rowMenu(root, "ISO live", R.id.browser_filemgr_unmount_iso)
        StandIn.waitUntil("the ISO unmounted") { "ISO live" !in titles(root) }
    }

    @Test fun aFolderScannedIntoTheLibraryShowsBlueAndIsRemovedAgain() {
        val a = StandIn.connect()
        val hdd = open(a, "HDD1")
        rowMenu(hdd, "Inbox", R.id.menu_itemctx_scan_db)
        // The title's text colour changes to the first literal once the folder is in the library,
        // and back to the second once it is removed.
        StandIn.waitUntil("the Inbox in the library") { holder(hdd, "Inbox").title.currentTextColor == 0xFF003EFF.toInt() }
        rowMenu(hdd, "Inbox", R.id.menu_itemctx_remove_from_db)
        StandIn.waitUntil("the Inbox out of the library") { holder(hdd, "Inbox").title.currentTextColor == 0xFF000000.toInt() }
    }

    @Test fun importToDbOnADeviceWithoutScanDbTakesTheDialogsOptions() {
        val a = StandIn.connect()
        StandIn.scanDB(false) // a device without ScanDB offers Import to DB instead of Scan
        val inbox = open(a, "HDD1", "Inbox")
        val music = folder("HDD1/Music")
        rowMenu(inbox, "Sketch 2.mp3", R.id.menu_itemctx_import_to_db)
        val d = ShadowDialog.getLatestDialog() as ImportDBDialog
        // With the copy switch off, the song is added where it is and nothing is copied into
        // Music.
        d.findViewById<Switch>(R.id.switch_copy).isChecked = false
        d.applyBtn.performClick()
        try {
            StandIn.waitUntil("the song in the library") { inLibrary("HDD1/Inbox", "Sketch 2.mp3") }
            assertEquals("not copied", music, folder("HDD1/Music"))
        } finally {
            // Takes the Inbox out of the library again.
            StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"RemoveDB","Path":"HDD1/Inbox"}""")
        }
    }

    @Test fun aShareIsAddedFromThePickersEditedAndRemoved() {
        val a = StandIn.connect()
        val net = open(a, "Network")
        topMenu(a, net, R.id.topmenu_add_share)
        var form = overlay(net)
        // Applying with only a workgroup picked is refused with a toast naming the first empty
        // field.
        pick(form, "Workgroup", 0)
        form.findViewById<Button>(R.id.dialog_apply_btn).performClick()
        assertEquals("Server is empty.", ShadowToast.getTextOfLatestToast())
        pick(form, "Server", 1); pick(form, "Share", 0)
        // Picking a server and a share fills the read-only Path field.
        assertEquals("\\\\127.0.0.1\\public", (entry(form, "Path")!!.childView!!.findViewById<TextView>(R.id.text_view)).text.toString())
        form.findViewById<Button>(R.id.dialog_apply_btn).performClick()
        assertEquals("Nickname is empty.", ShadowToast.getTextOfLatestToast())
        type(form, "Nickname", "Media")
        form.findViewById<Button>(R.id.dialog_apply_btn).performClick()
        StandIn.waitUntil("the share listed") { titles(net) == listOf("Media") }

        rowMenu(net, "Media", R.id.menu_itemctx_edit_share)
        form = overlay(net)
        StandIn.waitUntil("the share's settings") { entry(form, "Server") != null }
        // When the share is edited, the Server entry's original value is the name StandIn stores,
        // not the address picked when adding.
        assertEquals("MEDIA-PC", form.findViewById<FormView>(R.id.formScrollView).allFormEntries.first { it.key == "Server" }.strOrgValue)
        type(form, "Nickname", "Media PC")
        form.findViewById<Button>(R.id.dialog_apply_btn).performClick()
        StandIn.waitUntil("the renamed share") { titles(net) == listOf("Media PC") }

        rowMenu(net, "Media PC", R.id.menu_itemctx_remove_share)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_apply_btn).performClick()
        // Waits for both an empty listing and no request in progress, then checks that StandIn
        // also lists no shares.
        StandIn.waitUntil("the share removed") { list(net).childCount == 0 && !HttpRequestPostJson.isAnyInProgress() }
        assertEquals(emptyList<String>(), folder("Network"))
    }

    @Test fun coverArtPickedWithTheImageSelectorIsSetOnTheFolder() {
        val a = StandIn.connect()
        val inbox = open(a, "HDD1", "Inbox")
        topMenu(a, inbox, R.id.menu_itemctx_search_coverart)
        val search = overlay(inbox)
        // Picking the Browser source opens an image selector, which is another browser screen.
        textView(search, "Browser").performClick()
        var picker = waitFor("the image selector") { StandIn.topFragment(a) as? BrowserFragment }
        StandIn.waitUntil("its rows") { picker.view != null && !HttpRequestPostJson.isAnyInProgress() }
        // Each tap returns the newly opened screen, so picker follows the path down.
        for (name in listOf("HDD1", "Music", "Aurora Lane", "Northern Lights")) picker = tap(a, picker, name)
        assertEquals(listOf("cover.jpg"), titles(picker))
        val cover = holder(picker, "cover.jpg")
        assertEquals("http://127.0.0.1:50006/Image/HDD1/Music/Aurora Lane/Northern Lights/cover.jpg", cover.iconUrl)
        cover.span1.performClick()
        waitFor("the confirm dialog") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
            .findViewById<Button>(R.id.dialog_apply_btn).performClick()
        StandIn.waitUntil("the art set") {
            // The art is read from a song's info in the Inbox, and its thumbnail path must end in
            // the picked file.
            songInfo("HDD1/Inbox/Sketch 2.mp3").optJSONObject("CoverArt")?.optString("ThumUrl")?.endsWith("Northern Lights/cover.jpg") == true
        }
        StandIn.waitUntil("the Inbox reloaded") { StandIn.topFragment(a) === inbox && !ShadowDialog.getLatestDialog().isShowing }
        // Lets the reload's requests finish before the test ends.
        idle()
    }

    @Test fun coverViewSwitchesToAGridAndBack() {
        val a = StandIn.connect()
        val root = openBrowser(a)
        try {
            topMenu(a, root, R.id.coverSmall)
            StandIn.waitUntil("the grid") { holder(root, "HDD1", grid = true).span2.visibility == View.VISIBLE }
            // Once the grid is shown, the top menu hides the item that switches to it.
            assertFalse(topMenuVisible(a, root, R.id.coverSmall))
        } finally {
            // Switches back to the list even if the checks above failed.
            topMenu(a, root, R.id.coverList)
        }
        StandIn.waitUntil("the list") { holder(root, "HDD1").span1.visibility == View.VISIBLE }
    }
}

/**
 * Idles the main looper so the fragment change caused by back has happened before the caller looks
 * at the top fragment.
 */
private fun back(a: MainActivity) {
    a.onBackPressed()
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/**
 * Polls until no request is in progress.
 */
private fun idle() = StandIn.waitUntil("no request in progress") { !HttpRequestPostJson.isAnyInProgress() }

private fun list(f: BrowserFragment) = f.requireView().findViewById<RecyclerView>(R.id.mRecyclerView)

internal fun titles(f: BrowserFragment) = StandIn.rowTitles(list(f))

/**
 * Grid cells show their name in title2, so list titles would not find them.
 */
private fun gridTitles(l: RecyclerView) = (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(R.id.title2).text.toString() }

/** Opens the drawer and picks Browser the way the drawer's listener receives it; waits for the root's rows. */
internal fun openBrowser(a: MainActivity): BrowserFragment {
    // Waits for requests to finish so the drawer pick is not mixed with work still running.
    idle()
    a.findViewById<View>(R.id.drawerBtn).performClick()
    a.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.Browser, 0)
    StandIn.waitUntil("the browser's root") { (StandIn.topFragment(a) as? BrowserFragment)?.let { list(it).childCount > 0 } == true }
    return StandIn.topFragment(a) as BrowserFragment
}

/**
 * Opens the root, then taps each name in turn, starting each tap from the screen the last one
 * returned.
 */
private fun open(a: MainActivity, vararg path: String) = path.fold(openBrowser(a)) { f, name -> tap(a, f, name) }

private fun holder(f: BrowserFragment, name: String, grid: Boolean = false): ListingAdapterItemViewHolder {
    val l = list(f)
    // Titles are read again on every poll and once more for the index. The index is a child index,
    // so only attached rows can be found.
    val names = { if (grid) gridTitles(l) else StandIn.rowTitles(l) }
    StandIn.waitUntil("row $name") { names().contains(name) }
    return l.getChildViewHolder(l.getChildAt(names().indexOf(name))) as ListingAdapterItemViewHolder
}

/** Taps a row; when it opens a folder, returns the new screen once it lists. */
internal fun tap(a: MainActivity, f: BrowserFragment, name: String): BrowserFragment {
    holder(f, name).span1.performClick()
    // Ends when a new screen is on top or the tap's request has finished, whichever comes first.
    StandIn.waitUntil("after tapping $name") { StandIn.topFragment(a) !== f || !HttpRequestPostJson.isAnyInProgress() }
    // A tap that does not leave a browser screen on top, such as playing a file, returns the same
    // screen.
    val top = StandIn.topFragment(a) as? BrowserFragment ?: return f
    // A new screen is returned only after its view exists and its listing request has finished.
    if (top !== f) StandIn.waitUntil("the listing of $name") { top.view != null && !HttpRequestPostJson.isAnyInProgress() }
    return top
}

private fun popupMenu(f: BrowserFragment, name: String): android.view.Menu {
    // Waits for requests to finish before opening the row's popup, so the menu shows the row's
    // settled state.
    idle()
    holder(f, name).more.performClick()
    val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
    return popup.contentView.findViewById<NavigationView>(R.id.popupNavigationView).menu
}

private fun rowMenuTitles(f: BrowserFragment, name: String): List<String> {
    val m = popupMenu(f, name)
    // Only visible items count, and the popup is closed after reading so the next popup starts
    // from a closed one.
    return (0 until m.size()).map { m.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
        .also { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.dismiss() }
}

/** Picks an item of a row's "more" menu the way the popup's listener receives it. */
private fun rowMenu(f: BrowserFragment, name: String, id: Int, dismiss: Boolean = true) {
    val m = popupMenu(f, name)
    // Fails if the item is hidden, instead of running an action the user could not pick.
    assertTrue("item ${m.findItem(id).title} shown", m.findItem(id).isVisible)
    m.performIdentifierAction(id, 0)
    // Used for the toggle items, whose action leaves the popup open.
    if (!dismiss) shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.dismiss()
    // Runs the work the item's action posted.
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

private fun rightMenu(a: MainActivity, f: BrowserFragment): android.view.Menu {
    idle()
    val nav = a.findViewById<NavigationView>(R.id.navigationViewRight)
    val drawer = a.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout)
    // Closes the right drawer if it is open, so the top button's click acts on a closed drawer.
    if (drawer.isDrawerVisible(nav)) drawer.closeDrawer(nav, false)
    f.requireView().findViewById<View>(R.id.topContextMenu).performClick()
    return nav.menu
}

/**
 * Leaves the drawer open; the next rightMenu call closes it first.
 */
private fun topMenuVisible(a: MainActivity, f: BrowserFragment, id: Int) = rightMenu(a, f).findItem(id).isVisible

/**
 * Reads the title without opening the drawer, so it shows whatever the last opening set.
 */
private fun topMenuTitle(a: MainActivity, id: Int) = a.findViewById<NavigationView>(R.id.navigationViewRight).menu.findItem(id).title.toString()

/** Picks an item of the right drawer the way its listener receives it. */
private fun topMenu(a: MainActivity, f: BrowserFragment, id: Int) {
    val m = rightMenu(a, f)
    assertTrue("item ${m.findItem(id).title} shown", m.findItem(id).isVisible)
    m.performIdentifierAction(id, 0)
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** Types into the latest input dialog and applies it. */
private fun input(text: String) {
    val dlg = ShadowDialog.getLatestDialog()
    // Types into text_editable and presses apply, then idles the looper so the dialog's request
    // has been sent before the caller checks anything.
    dlg.findViewById<EditText>(R.id.text_editable).setText(text)
    dlg.findViewById<Button>(R.id.dialog_apply_btn).performClick()
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** In a folder selector: opens the folders by name and returns the last. */
private fun pickFolder(a: MainActivity, vararg path: String): BrowserFragment {
    // Waits for a browser screen in selector mode whose view exists, then for its listing request.
    var f = waitFor("the folder selector") { (StandIn.topFragment(a) as? BrowserFragment)?.takeIf { it.isSelectorMode && it.view != null } }
    StandIn.waitUntil("its rows") { !HttpRequestPostJson.isAnyInProgress() }
    for (name in path) f = tap(a, f, name)
    return f
}

private fun overlayWindow(f: BrowserFragment) = f.requireView().findViewById<FrameLayout>(R.id.overlayWindow)

private fun overlay(f: BrowserFragment): View =
    waitFor("the overlay") { overlayWindow(f).takeIf { it.childCount > 0 }?.getChildAt(0) }

/**
 * Returns null until the form has built an entry with that key.
 */
private fun entry(form: View, key: String) = form.findViewById<FormView>(R.id.formScrollView).allFormEntries.firstOrNull { it.key == key }

private fun type(form: View, key: String, text: String) = entry(form, key)!!.childView!!.findViewById<EditText>(R.id.text_edit).setText(text)

/** Opens a form's selector and picks the item at [index] of the list it loads. */
private fun pick(form: View, key: String, index: Int) {
    // Waits for requests to finish, then waits for the selector's alert dialog to show before
    // clicking the item at that index.
    idle()
    entry(form, key)!!.childView!!.findViewById<ImageButton>(R.id.btn_selector).performClick()
    val dlg = waitFor("the $key list") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
    org.robolectric.shadow.api.Shadow.extract<ShadowAlertDialog>(dlg).clickOnItem(index)
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

private fun textView(root: View, text: String): View {
    val all = ArrayList<View>()
    // findViewsWithText matches any view whose text contains the word, ignoring case, so the exact
    // text is checked after.
    root.findViewsWithText(all, text, View.FIND_VIEWS_WITH_TEXT)
    return all.first { (it as TextView).text.toString() == text }
}

/**
 * Writes false to the browser_overwrite preference.
 */
private fun resetOverwrite(a: MainActivity) = com.zalvavio.musicxandroid.common.Util.saveSharedPreferences_boolean(a, "browser_overwrite", false)

/** Waits until [get] gives a value, and returns it. */
internal fun <T : Any> waitFor(what: String, get: () -> T?): T {
    // The lambda keeps the last value it got; waitUntil stops on the first non-null one, and that
    // value is returned.
    var r: T? = null
    StandIn.waitUntil(what) { r = get(); r != null }
    return r!!
}

/** The stand-in's entries of the folder [path] (its roots when blank). */
private fun entries(path: String): List<JSONObject> {
    // A blank path asks for the roots with the Root command; Path is sent either way.
    val r = StandIn.post(JSONObject().put("Cmd0", "Browser").put("Cmd1", if (path.isEmpty()) "Root" else "Folder").put("Path", path).toString())
    val arr = r.getJSONArray("Result")
    return (0 until arr.length()).map { arr.getJSONObject(it) }
}

/**
 * The names of the folder's entries come from each entry's Path field.
 */
private fun folder(path: String): List<String> = entries(path).map { it.getString("Path") }

/** Whether the stand-in marks [name] in [folder] as in its library. */
private fun inLibrary(folder: String, name: String) = entries(folder).first { it.getString("Path") == name }.getInt("Type") and BrowserFragment.fTypeMask_Scan != 0

/**
 * Returns StandIn's whole reply, so callers read single tags from it.
 */
private fun songInfo(path: String) = StandIn.post(JSONObject().put("Cmd0", "Browser").put("Cmd1", "Info").put("Cmd2", "Song").put("Path", path).toString())

/**
 * Lists the Top field of each entry in StandIn's play list.
 */
internal fun queue(): List<String> {
    val d = StandIn.post("""{"Cmd0":"Play","Cmd1":"List","Index":0}""").getJSONArray("Data")
    return (0 until d.length()).map { d.getJSONObject(it).getString("Top") }
}

private fun currentFile(): String? {
    val r = StandIn.post("""{"Cmd0":"Play","Cmd1":"List","Index":0}""")
    // CurrPlay picks the playing entry; if CurrPlay is missing, -1 is out of range, so
    // optJSONObject gives null and the result is null.
    return r.getJSONArray("Data").optJSONObject(r.optInt("CurrPlay", -1))?.optString("File")
}

internal fun nowPlaying(): String? {
    val r = StandIn.post("""{"Cmd0":"Play","Cmd1":"List","Index":0}""")
    // Same lookup as currentFile, but reads the entry's Top field instead of its File.
    return r.getJSONArray("Data").optJSONObject(r.optInt("CurrPlay", -1))?.optString("Top")
}
