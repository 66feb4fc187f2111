/*
 * Covers the FM and DAB radio screens, both shown by FmDabRadioFragment. Tests use the shared Area
 * steps to reach drawer items, right-drawer items and row menus, and StandIn requests to set up
 * and check the device's station lists. Every test connects, opens a screen with open or fm and
 * waits for known stations before acting; where it changed the device's lists, it then sends
 * requests that put them back. Adding and editing happen in an overlay with a frequency field and
 * plus and minus buttons, and the tests expect the field's range and step to follow the device's
 * list reply.
 */
package com.zalvavio.musicxandroid

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zalvavio.musicxandroid.fragment.FmDabRadioFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** FM/DAB presets, play, scan, add, edit, rename, delete, live list. */
@RunWith(RobolectricTestRunner::class)
class RadioTest {
    /**
     * Area.finish waits for requests to end before tearing down, so a late reply cannot disturb
     * the next test.
     */
    @After fun tearDown() = Area.finish()

    /**
     * The three FM presets the device starts with; tests that add and remove stations compare
     * against this list to show that nothing else remains.
     */
    private val presets = listOf("Classic FM", "City Jazz", "Morning Talk")

    /**
     * Opens the screen for drawer item id and waits until every title in first is listed; other
     * rows may be present as well.
     */
    private fun open(activity: MainActivity, id: Int, first: List<String>): FmDabRadioFragment {
        Area.drawer(activity, id)
        val screen = Area.screen<FmDabRadioFragment>(activity)
        Area.waitRows(Area.list(screen), "the presets") { it.containsAll(first) }
        return screen
    }

    private fun fm(activity: MainActivity) = open(activity, R.id.FmRadio, presets)

    /**
     * The overlay holding the add and edit form; it is GONE while closed.
     */
    private fun overlay(screen: FmDabRadioFragment): View = screen.requireView().findViewById(R.id.overlayWindow)

    private fun freq(screen: FmDabRadioFragment) = overlay(screen).findViewById<EditText>(R.id.text_freq)

    /**
     * Looks the button up again for each of the times clicks.
     */
    private fun press(screen: FmDabRadioFragment, id: Int, times: Int = 1) = repeat(times) { overlay(screen).findViewById<View>(id).performClick() }

    /** The stand-in's FM presets, as a test looks at them. */
    private fun standInFm(): List<String> = StandIn.post("""{"Cmd0":"FmRadio","Cmd1":"List"}""").getJSONArray("Result")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("Right") } }

    @Test fun fmPresetsAreListedAndATapPlaysTheStation() {
        val activity = StandIn.connect()
        val screen = fm(activity)
        val list = Area.list(screen)
        val pos = StandIn.rowTitles(list).indexOf("City Jazz")
        // numbar shows the frequency without trailing zeros: 95.3 here, and 100 and 90.9 in later
        // tests.
        assertEquals("95.3", Area.row(list, pos).findViewById<TextView>(R.id.numbar).text.toString())

        Area.row(list, pos).findViewById<View>(R.id.span1).performClick()
        StandIn.waitUntil("the station on the play bar") { activity.findViewById<TextView>(R.id.bottomMusicBarTitle).text == "City Jazz" }
        // Stops playback on the device so that the station does not keep playing into later tests.
        StandIn.post("""{"Cmd0":"Play","Cmd1":"Play","Play":"Stop"}""")
    }

    @Test fun scanShowsSeekingAndFoundStationsFromEvents() {
        val activity = StandIn.connect()
        val screen = open(activity, R.id.DAB, listOf("Stand-in Pop", "Stand-in News"))
        val dabTitle = activity.getString(R.string.DAB_Radio)
        assertEquals(dabTitle, Area.title(screen))

        // seekAll from the right drawer starts a scan whose progress arrives as events, with a
        // toast for each station found.
        Area.rightMenu(activity, screen, R.id.seekAll)
        Area.waitToast("Found : 12C - Stand-in Classic")
        Area.waitRows(Area.list(screen), "the found station") { "Stand-in Classic" in it }
        // During the scan the title shows progress, and it returns to the plain DAB title when the
        // scan ends.
        StandIn.waitUntil("the end of the scan") { Area.title(screen) == dabTitle }
        // Deletes index 2, the station the scan added, so the DAB list is back to its two
        // stations.
        StandIn.post("""{"Cmd0":"Dab","Cmd1":"Del","Index":2}""")
    }

    @Test fun clearAndScanCanBeStopped() {
        val activity = StandIn.connect()
        val screen = open(activity, R.id.DAB, listOf("Stand-in Pop", "Stand-in News"))
        Area.rightMenu(activity, screen, R.id.clearAndSeekAll)
        // The title starting with the Seeking string shows that the scan is running before it is
        // stopped.
        StandIn.waitUntil("the seeking title") { Area.title(screen).startsWith(activity.getString(R.string.Seeking)) }
        Area.rightMenu(activity, screen, R.id.stopSeek)
        StandIn.waitUntil("the stop") { Area.title(screen) == activity.getString(R.string.DAB_Radio) }

        // Undo: scan everything again, then drop the third station.
        StandIn.post("""{"Cmd0":"Dab","Cmd1":"Seek","Clear":true}""")
        // Polls until the device's own scan has rebuilt three stations, so that the delete below
        // removes the third one.
        StandIn.waitUntil("the stand-in's scan") { StandIn.post("""{"Cmd0":"Dab","Cmd1":"List"}""").getJSONArray("Result").length() == 3 }
        StandIn.post("""{"Cmd0":"Dab","Cmd1":"Del","Index":2}""")
    }

    @Test fun addingAnFmStationUsesTheFrequencyStepper() {
        val activity = StandIn.connect()
        val screen = fm(activity)
        Area.rightMenu(activity, screen, R.id.addStation)
        // The field opens at 87.50, the bottom of the default band; each plus press adds 0.10, so
        // two presses give 87.70.
        assertEquals("87.50", freq(screen).text.toString())
        press(screen, R.id.btn_plus, 2)
        assertEquals("87.70", freq(screen).text.toString())
        freq(screen).setText("99.9")
        press(screen, R.id.btn_plus)
        // Typing 99.9 and pressing plus gives 100.00, still with two decimals.
        assertEquals("100.00", freq(screen).text.toString())
        overlay(screen).findViewById<EditText>(R.id.text_edit).setText("Test Add")
        press(screen, R.id.dialog_apply_btn)

        val rows = Area.waitRows(Area.list(screen), "the new station") { "Test Add" in it }
        // Saving closes the overlay.
        assertEquals(View.GONE, overlay(screen).visibility)
        assertEquals("100", Area.row(Area.list(screen), rows.indexOf("Test Add")).findViewById<TextView>(R.id.numbar).text.toString())
        // Removes the added station by its index in the device's list.
        StandIn.post("""{"Cmd0":"FmRadio","Cmd1":"Del","Index":${standInFm().indexOf("Test Add")}}""")
    }

    /** The stepper keeps to FreqMin..FreqMax of the list reply; out-of-range or nameless input sends nothing. */
    @Test fun frequencyStepperKeepsToTheRangeAndBadInputSendsNothing() {
        val activity = StandIn.connect()
        val screen = fm(activity)
        Area.rightMenu(activity, screen, R.id.addStation)
        // Minus at the bottom of the range, 87.50, leaves the value at 87.50.
        press(screen, R.id.btn_minus)
        assertEquals("87.50", freq(screen).text.toString())
        freq(screen).setText("107.95")
        press(screen, R.id.btn_plus, 2)
        // 107.95 plus two steps of 0.10 would reach 108.15, so the value stops at the top, 108.00.
        assertEquals("108.00", freq(screen).text.toString())

        // 120 is outside the band, so apply sends nothing.
        freq(screen).setText("120")
        press(screen, R.id.dialog_apply_btn)
        freq(screen).setText("98.5")
        // A name of a single space also sends nothing.
        overlay(screen).findViewById<EditText>(R.id.text_edit).setText(" ")
        press(screen, R.id.dialog_apply_btn)
        Area.settle()
        // The overlay stays open, and the device still has only the three presets.
        assertEquals(View.VISIBLE, overlay(screen).visibility)
        assertEquals(presets, standInFm())

        press(screen, R.id.dialog_cancel_btn)
        assertEquals(View.GONE, overlay(screen).visibility)
    }

    /** Range and step come from the list reply: the US band is 87.90-107.90 MHz in steps of 0.20. */
    @Test fun stepperTakesRangeAndStepFromTheDevice() {
        // Switches the device to the US band; finally switches it back to Europe for the other
        // tests.
        StandIn.post("""{"Cmd0":"Setup","Cmd1":"Set","ID":"FM_BAND","Value":"US"}""")
        try {
            val activity = StandIn.connect()
            val screen = fm(activity)
            Area.rightMenu(activity, screen, R.id.addStation)
            assertEquals("87.90", freq(screen).text.toString())
            press(screen, R.id.btn_plus)
            // The US band opens at 87.90 and steps by 0.20, to 88.10.
            assertEquals("88.10", freq(screen).text.toString())
            freq(screen).setText("107.80")
            press(screen, R.id.btn_plus)
            // 107.80 plus 0.20 would pass 107.90, so the value stops at 107.90.
            assertEquals("107.90", freq(screen).text.toString())
        } finally {
            StandIn.post("""{"Cmd0":"Setup","Cmd1":"Set","ID":"FM_BAND","Value":"Europe"}""")
        }
    }

    @Test fun editingAnFmStationSendsTheSteppedFrequency() {
        // Adds the station with Freq 91000, which the edit form below shows as 91.00.
        StandIn.post("""{"Cmd0":"FmRadio","Cmd1":"Add","Name":"Test Edit","Freq":91000}""")
        val activity = StandIn.connect()
        val screen = open(activity, R.id.FmRadio, listOf("Test Edit"))
        val list = Area.list(screen)
        Area.rowMenu(list, StandIn.rowTitles(list).indexOf("Test Edit"), R.id.menu_itemctx_edit)
        assertEquals("Test Edit", overlay(screen).findViewById<EditText>(R.id.text_edit).text.toString())
        assertEquals("91.00", freq(screen).text.toString())
        // One minus step gives 90.90, which the row shows as 90.9 after saving.
        press(screen, R.id.btn_minus)
        overlay(screen).findViewById<EditText>(R.id.text_edit).setText("Test Edited")
        press(screen, R.id.dialog_apply_btn)

        val rows = Area.waitRows(list, "the edited station") { "Test Edited" in it }
        assertEquals("90.9", Area.row(list, rows.indexOf("Test Edited")).findViewById<TextView>(R.id.numbar).text.toString())
        StandIn.post("""{"Cmd0":"FmRadio","Cmd1":"Del","Index":${standInFm().indexOf("Test Edited")}}""")
    }

    @Test fun renamingADabStation() {
        val activity = StandIn.connect()
        val screen = open(activity, R.id.DAB, listOf("Stand-in News"))
        val list = Area.list(screen)
        Area.rowMenu(list, StandIn.rowTitles(list).indexOf("Stand-in News"), R.id.menu_itemctx_rename)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Stand-in News", dialog.findViewById<EditText>(R.id.text_editable).text.toString())
        dialog.findViewById<EditText>(R.id.text_editable).setText("My News")
        dialog.findViewById<View>(R.id.dialog_apply_btn).performClick()
        Area.waitRows(list, "the new name") { "My News" in it && "Stand-in News" !in it }
        StandIn.post("""{"Cmd0":"Dab","Cmd1":"Set","Index":1,"Name":"Stand-in News"}""")
    }

    @Test fun deletingOneStationAndTheCheckedStations() {
        // Adds three stations on the device before connecting, so the first list reply already
        // includes them.
        listOf("Del A" to 101100, "Del B" to 102200, "Del C" to 103300)
            .forEach { StandIn.post("""{"Cmd0":"FmRadio","Cmd1":"Add","Name":"${it.first}","Freq":${it.second}}""") }
        val activity = StandIn.connect()
        val screen = open(activity, R.id.FmRadio, listOf("Del A", "Del B", "Del C"))
        val list = Area.list(screen)
        Area.rowMenu(list, StandIn.rowTitles(list).indexOf("Del A"), R.id.menu_itemctx_delete)
        Area.waitRows(list, "one station fewer") { "Del A" !in it }

        // A long click checks Del B, after which a plain tap on Del C checks it too; settle lets
        // each click take effect.
        Area.row(list, StandIn.rowTitles(list).indexOf("Del B")).findViewById<View>(R.id.span1).performLongClick()
        Area.settle()
        Area.row(list, StandIn.rowTitles(list).indexOf("Del C")).findViewById<View>(R.id.span1).performClick()
        Area.settle()
        // delStation in the right drawer deletes the checked stations.
        Area.rightMenu(activity, screen, R.id.delStation)
        // With all three test stations gone, the rows equal the original presets.
        assertEquals(presets, Area.waitRows(list, "the checked stations gone") { "Del B" !in it && "Del C" !in it })
    }

    @Test fun stationListFollowsRadioEvents() {
        val activity = StandIn.connect()
        val screen = fm(activity)
        // The station is added straight on the device, so the open list can only change by
        // following the radio events.
        StandIn.post("""{"Cmd0":"FmRadio","Cmd1":"Add","Name":"Live One","Freq":105500}""")
        Area.waitRows(Area.list(screen), "the station added elsewhere") { "Live One" in it }
        StandIn.post("""{"Cmd0":"FmRadio","Cmd1":"Del","Index":${standInFm().indexOf("Live One")}}""")
        Area.waitRows(Area.list(screen), "the station deleted elsewhere") { "Live One" !in it }
    }
}
