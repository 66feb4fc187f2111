/*
 * Drives the FM and DAB radio screens of MainActivity under Robolectric against the device reached
 * through StandIn, checking recording schedules end to end. Each test fills the recording form
 * through its FormView entries and presses apply. It then reads the device's own RecordList
 * through StandIn.post to see what was stored, rather than trusting the screen. The helpers entry,
 * setDate and overlay search whichever fragment they are given, so a test must first reach that
 * screen through openRecordForm or the drawer and right menu. The tests remove the records they
 * add.
 */
package com.zalvavio.musicxandroid

import android.view.View
import android.widget.DatePicker
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import com.zalvavio.musicxandroid.fragment.FmDabRadioFragment
import com.zalvavio.musicxandroid.fragment.RecordingSchedulesFragment
import com.zalvavio.musicxandroid.fragment.view.FormView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** Schedule a recording of a station; the schedule list (view, edit, delete). */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    /**
     * JUnit runs this after each test, passed or failed, and hands cleanup to Area.finish.
     */
    @After fun tearDown() = Area.finish()

    /**
     * Returns the input view of the form row with this key, such as "Date", "Time", "Length" or
     * "Active". first throws if no entry has the key, and !! throws if that entry has no child
     * view.
     */
    private fun entry(screen: Fragment, key: String): View = screen.requireView().findViewById<FormView>(R.id.formScrollView)
        .allFormEntries.first { it.key == key }.childView!!

    /**
     * Fetches the device's record list for one source kind ("FmRadio" or "Dab") and unpacks the
     * Result array into a Kotlin list, so assertions check the stored state and not what the app
     * displays.
     */
    private fun records(kind: String): List<JSONObject> = StandIn.post("""{"Cmd0":"$kind","Cmd1":"RecordList"}""").getJSONArray("Result")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * waitRows times out unless the station appears among the presets, so the indexOf that follows
     * always finds a row. The chosen row's menu then opens the recording form.
     */
    private fun openRecordForm(activity: MainActivity, station: String): FmDabRadioFragment {
        Area.drawer(activity, R.id.FmRadio)
        val screen = Area.screen<FmDabRadioFragment>(activity)
        val rows = Area.waitRows(Area.list(screen), "the presets") { station in it }
        Area.rowMenu(Area.list(screen), rows.indexOf(station), R.id.reservedRecordSet)
        return screen
    }

    private fun setDate(screen: Fragment, daysAhead: Int): String {
        // Calendar.add rolls the month and year when needed, so -1 on the first of a month gives
        // the last day of the month before.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, daysAhead) }
        entry(screen, "Date").findViewById<DatePicker>(R.id.datepicker_view)
            .updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
        // Calendar months are zero-based, so the picker takes MONTH as it is, while the returned
        // text adds one: MONTH 2, day 5 is written as "03-05", matching the date part of the
        // record's Date field.
        return "%04d-%02d-%02d".format(day[Calendar.YEAR], day[Calendar.MONTH] + 1, day[Calendar.DAY_OF_MONTH])
    }

    /**
     * The window that hosts the form: GONE once the form has closed, VISIBLE while it is still
     * open.
     */
    private fun overlay(screen: Fragment): View = screen.requireView().findViewById(R.id.overlayWindow)

    @Test fun schedulingARecordingSendsTimeDurationAndActive() {
        val activity = StandIn.connect()
        val screen = openRecordForm(activity, "Morning Talk")
        // Clicking toggles the switch, so this test depends on the form opening with Active off;
        // the assertTrue below checks the flipped value.
        entry(screen, "Active").findViewById<Switch>(R.id.switch_view).performClick()
        val date = setDate(screen, 2)
        entry(screen, "Time").findViewById<TimePicker>(R.id.timepicker_view).apply { hour = 7; minute = 5 }
        // Length uses a TimePicker as hours and minutes of duration: 1 h 30 min is stored as
        // Duration 90, as checked below.
        entry(screen, "Length").findViewById<TimePicker>(R.id.timepicker_view).apply { hour = 1; minute = 30 }
        screen.requireView().findViewById<View>(R.id.dialog_apply_btn).performClick()
        // The record list is read only after the form has closed.
        StandIn.waitUntil("the form to close") { overlay(screen).visibility == View.GONE }

        // Matching on both date and time picks out this test's record even when other FmRadio
        // records exist.
        val rec = records("FmRadio").first { it.getString("Date") == "$date 07:05" }
        assertEquals("Morning Talk", rec.getString("Top"))
        assertEquals(90, rec.getInt("Duration"))
        assertTrue(rec.getBoolean("Active"))
        // Deletes the record by its device ID, so later tests do not find it in the list.
        StandIn.post("""{"Cmd0":"Etc","Cmd1":"RecordDel","ID":${rec.getInt("ID")}}""")
    }

    /** A start less than five minutes ahead (here, yesterday) is refused with a message and nothing is sent. */
    @Test fun aStartInThePastIsRefused() {
        val activity = StandIn.connect()
        val screen = openRecordForm(activity, "City Jazz")
        setDate(screen, -1)
        screen.requireView().findViewById<View>(R.id.dialog_apply_btn).performClick()
        // No wait condition is used here because nothing on the device should change; settle only
        // lets the click's handling run.
        Area.settle()
        assertEquals(activity.getString(R.string.Recording_Time_Error_Msg), Area.toast())
        assertEquals(View.VISIBLE, overlay(screen).visibility)
        assertTrue(records("FmRadio").none { it.getString("Top") == "City Jazz" })
    }

    @Test fun scheduleListShowsEditsAndDeletesAndClosesWhenEmpty() {
        // Two DAB schedules are seeded on the device before connecting, with Index 0 and 1 and
        // opposite Active flags, so the list's On/Off column can be checked both ways.
        StandIn.post("""{"Cmd0":"Dab","Cmd1":"RecordSet","Index":0,"Name":"Stand-in Pop","Time":"2031-01-01 10:00","Duration":30,"Active":true}""")
        StandIn.post("""{"Cmd0":"Dab","Cmd1":"RecordSet","Index":1,"Name":"Stand-in News","Time":"2031-01-02 11:00","Duration":45,"Active":false}""")
        val activity = StandIn.connect()
        Area.drawer(activity, R.id.DAB)
        val radio = Area.screen<FmDabRadioFragment>(activity)
        Area.rightMenu(activity, radio, R.id.reservedRecordList)
        val screen = Area.screen<RecordingSchedulesFragment>(activity)
        val list = Area.list(screen)
        Area.waitRows(list, "the schedules") { it == listOf("Stand-in Pop", "Stand-in News") }
        // The right-hand subtitle shows "On" for Active true and "Off" for false.
        assertEquals(listOf("On", "Off"), (0..1).map { Area.row(list, it).findViewById<TextView>(R.id.subTitleRight).text.toString() })

        // Tapping span1 opens the schedule in the edit form, and the Active switch is expected to
        // come prefilled from the record.
        Area.row(list, 0).findViewById<View>(R.id.span1).performClick()
        assertTrue(entry(screen, "Active").findViewById<Switch>(R.id.switch_view).isChecked)
        entry(screen, "Length").findViewById<TimePicker>(R.id.timepicker_view).apply { hour = 1; minute = 0 }
        screen.requireView().findViewById<View>(R.id.dialog_apply_btn).performClick()
        // Polls the device until the edit has been stored: 1 h 0 min becomes Duration 60.
        StandIn.waitUntil("the new duration") { records("Dab").first { it.getString("Top") == "Stand-in Pop" }.getInt("Duration") == 60 }

        Area.rowMenu(list, 1, R.id.menu_itemctx_delete)
        Area.waitRows(list, "one schedule fewer") { it == listOf("Stand-in Pop") }
        // The last schedule goes through a long click and the right menu's delete. With the list
        // empty, the app returns to the DAB radio screen and shows "not found", and the device
        // ends with no DAB records.
        Area.row(list, 0).findViewById<View>(R.id.span1).performLongClick()
        Area.settle()
        Area.rightMenu(activity, screen, R.id.menu_itemctx_delete)
        StandIn.waitUntil("the empty list to close") { StandIn.topFragment(activity) is FmDabRadioFragment }
        assertEquals("not found", Area.toast())
        assertTrue(records("Dab").isEmpty())
    }
}
