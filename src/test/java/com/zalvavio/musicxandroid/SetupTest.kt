/*
 * Exercises MainActivity's setup pages under Robolectric against the device behind StandIn. Each
 * test opens a page from the drawer and finds rows of the setup RecyclerView by their title text.
 * It taps them and checks either the row's shown value or whatever the tap opened: a drop-down,
 * dialog, progress dialog or browser picker. page waits for both the page title and the first
 * rows, so the lookups that follow see a list that has been laid out. Tests that change a device
 * setting post a Set command at the end to put the earlier value back, because the device process
 * outlives each test.
 */
package com.zalvavio.musicxandroid

import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.dialog.FormDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialog
import com.zalvavio.musicxandroid.fragment.BrowserFragment
import com.zalvavio.musicxandroid.fragment.SetupFragment
import com.zalvavio.musicxandroid.fragment.setup.PopupForm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Setup pages, options, lists, file path, actions, progress, sub-forms, forms, volume. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    /**
     * Runs after each test, passed or failed, and hands cleanup to Area.finish.
     */
    @After fun tearDown() = Area.finish()

    /**
     * Every page is a SetupFragment, so only the title "Setup : <page>" tells the new page apart
     * from the one shown before. The second wait covers rows that arrive after the title.
     */
    private fun page(activity: MainActivity, id: Int, title: Int): RecyclerView {
        Area.drawer(activity, R.id.setup, then = id)
        val text = activity.getString(R.string.Setup) + " : " + activity.getString(title)
        StandIn.waitUntil("the page $text") { (StandIn.topFragment(activity) as? SetupFragment)?.view?.findViewById<TextView>(R.id.textviewTitle)?.text == text }
        val list = StandIn.topFragment(activity)!!.requireView().findViewById<RecyclerView>(R.id.setupRecyclerView)
        StandIn.waitUntil("the items of $text") { list.childCount > 0 }
        return list
    }

    /**
     * Only the children that are currently laid out are returned, so row and value cannot find a
     * row that has not been bound into view.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * first throws if no laid-out row has exactly this title.
     */
    private fun row(list: RecyclerView, name: String): View = rows(list).first { it.findViewById<TextView>(R.id.textTitle).text == name }

    private fun value(list: RecyclerView, name: String) = row(list, name).findViewById<TextView>(R.id.textContent).text.toString()

    /**
     * settle lets the dialog, popup or navigation started by the tap run before the caller looks
     * for it.
     */
    private fun tap(list: RecyclerView, name: String) {
        row(list, name).performClick()
        Area.settle()
    }

    /** The rows of the drop-down the app shows last, bound the way its list binds them. */
    @Suppress("UNCHECKED_CAST")
    private fun dropDown(): List<TextView> {
        // The drop-down's list is taken from the latest popup window Robolectric recorded for the
        // application.
        val rv = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.setup_select_recyclerview)
        // The cast to a plain ViewHolder adapter lets createViewHolder and bindViewHolder be
        // called directly. View type 0 is used for every position, and each itemView must be a
        // TextView or the cast below fails.
        val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until a.itemCount).map { a.createViewHolder(rv, 0).also { h -> a.bindViewHolder(h, it) }.itemView as TextView }
    }

    /**
     * Clicking a row built by dropDown only acts if the adapter set its click listener while
     * binding.
     */
    private fun pick(text: String) = dropDown().first { it.text == text }.performClick()

    private fun form(): PopupForm = Area.dialog()

    /**
     * The form's inputs are the container's children in order, so index 0 is the first field.
     */
    private fun input(form: PopupForm, index: Int): View = form.findViewById<LinearLayout>(R.id.popup_container).getChildAt(index)

    @Test fun eachSetupPageOpensWithItsItems() {
        val activity = StandIn.connect()
        // Each triple is a drawer id, the page title resource and the expected title of the first
        // row. All the pages are opened in turn within one activity.
        listOf(Triple(R.id.setup_musicdb, R.string.Music_DB, "Sort Order"), Triple(R.id.setup_cdripping, R.string.Cd_Ripping, "Rip Format"),
            Triple(R.id.setup_audio, R.string.Audio, "Volume"), Triple(R.id.setup_network, R.string.Network, "IP Mode"),
            Triple(R.id.setup_networkservice, R.string.Network_Service, "Samba Server"), Triple(R.id.setup_internetservice, R.string.Internet_Service, "Qobuz Account"),
            Triple(R.id.setup_system, R.string.System, "Device Name"), Triple(R.id.setup_time, R.string.Time, "Time Zone"),
            Triple(R.id.setup_firmware, R.string.Firmware, "Version"), Triple(R.id.setup_bluetooth, R.string.Bluetooth, "Bluetooth"),
            Triple(R.id.setup_license, R.string.License, "Open Source Licences")
        ).forEach { (id, title, first) ->
            assertEquals(first, rows(page(activity, id, title))[0].findViewById<TextView>(R.id.textTitle).text.toString())
        }
    }

    @Test fun pickingAnOptionSendsItsKeyAndShowsItsLabel() {
        val activity = StandIn.connect()
        val list = page(activity, R.id.setup_musicdb, R.string.Music_DB)
        // The row shows the label "Artist" while the device stores a lower-case key. The closing
        // post sets MDB_SORT back to "artist" after "Album" has been picked.
        assertEquals("Artist", value(list, "Sort Order"))
        tap(list, "Sort Order")
        pick("Album")
        StandIn.waitUntil("the new value") { value(list, "Sort Order") == "Album" }
        StandIn.post("""{"Cmd0":"Setup","Cmd1":"Set","ID":"MDB_SORT","Value":"artist"}""")
    }

    @Test fun aListItemShowsTheDevicesList() {
        val activity = StandIn.connect()
        tap(page(activity, R.id.setup_audio, R.string.Audio), "Output Devices")
        // The drop-down must list the device's outputs in exactly this order.
        assertEquals(listOf("Analog Out", "Optical Out", "USB DAC"), dropDown().map { it.text.toString() })
    }

    @Test fun aFilePathIsChosenInTheBrowserPicker() {
        val activity = StandIn.connect()
        val list = page(activity, R.id.setup_musicdb, R.string.Music_DB)
        tap(list, "Backup Folder")
        // Each pass goes one level deeper. The wait needs a BrowserFragment that shows the name,
        // with a fragment count of 3 plus the depth, so it cannot pass on the screen of the level
        // before. At depth 2 the file is tapped, and the picker returns to the setup page with the
        // joined path.
        listOf("HDD1", "Inbox", "Sketch 2.mp3").forEachIndexed { depth, name ->
            StandIn.waitUntil("the picker at $name") { (StandIn.topFragment(activity) as? BrowserFragment)?.let { name in StandIn.rowTitles(Area.list(it)) } == true && activity.fragmentSize == 3 + depth }
            val browser = StandIn.topFragment(activity) as BrowserFragment
            val rows = Area.list(browser)
            Area.row(rows, StandIn.rowTitles(rows).indexOf(name)).findViewById<View>(R.id.span1).performClick()
            Area.settle()
        }
        StandIn.waitUntil("the chosen path") { StandIn.topFragment(activity) is SetupFragment && value(list, "Backup Folder") == "HDD1/Inbox/Sketch 2.mp3" }
    }

    @Test fun anActionShowsItsOwnFormOrTheDevicesForm() {
        val activity = StandIn.connect()
        tap(page(activity, R.id.setup_system, R.string.System), "Device Name")
        // Device Name opens a form prefilled with the current name. Cancel closes it before the
        // next page is opened.
        assertEquals("Device Stand-in", input(form(), 0).findViewById<EditText>(R.id.text_edit).text.toString())
        form().cancelBtn.performClick()

        tap(page(activity, R.id.setup_network, R.string.Network), "Network Info")
        // The Device Name form can still be the latest dialog for a while, so the wait also
        // requires a different title before the device's Network Info form is read.
        StandIn.waitUntil("the device's form") { form().isShowing && form().findViewById<TextView>(R.id.dialog_title).text != "Device Name" }
        assertEquals("Network Info", form().findViewById<TextView>(R.id.dialog_title).text.toString())
        assertEquals("IP 127.0.0.1", input(form(), 0).findViewById<TextView>(R.id.text_view).text.toString())
    }

    @Test fun aLongActionShowsProgressUntilItsTaskEnds() {
        val activity = StandIn.connect()
        tap(page(activity, R.id.setup_firmware, R.string.Firmware), "Check for Update")
        // The progress dialog must show straight after the tap and close by itself when the task
        // ends.
        val dialog = Area.dialog<ProgressDialog>()
        assertTrue(dialog.isShowing)
        StandIn.waitUntil("the end of the task") { !dialog.isShowing }
    }

    @Test fun aSubFormIsChosenThenFilledIn() {
        val activity = StandIn.connect()
        val list = page(activity, R.id.setup_network, R.string.Network)
        tap(list, "IP Mode")
        // Picking Static opens a sub-form, and its input at index 1 is filled with "standin2". The
        // closing post puts NET_MODE back to DHCP with Hostname "standin".
        pick("Static")
        input(form(), 1).findViewById<EditText>(R.id.text_edit).setText("standin2")
        form().applyBtn.performClick()
        StandIn.waitUntil("the new mode") { value(list, "IP Mode") == "Static" }
        StandIn.post("""{"Cmd0":"Setup","Cmd1":"Set","ID":"NET_MODE","Ok":true,"Mode":"DHCP","Hostname":"standin"}""")
    }

    /** A form of the device with a label, date, time, list, slider and password input. */
    @Test fun aServerFormSendsEveryInputType() {
        val activity = StandIn.connect()
        val list = page(activity, R.id.setup_time, R.string.Time)
        tap(list, "Clock")
        val form = form()
        assertEquals("Now", input(form, 0).findViewById<TextView>(R.id.text_label).text.toString())
        // DatePicker months are zero-based: month 2, day 5 appears as "03-05" in the expected
        // value.
        input(form, 1).findViewById<DatePicker>(R.id.datepicker_view).updateDate(2027, 2, 5)
        input(form, 2).findViewById<TimePicker>(R.id.timepicker_view).apply { hour = 8; minute = 30 }
        // Selection 1 is the spinner's second option, expected as "12 Hour". settle lets the
        // selection callback run before the slider is set.
        input(form, 3).findViewById<Spinner>(R.id.spinner_view).setSelection(1)
        Area.settle()
        input(form, 4).findViewById<SeekBar>(R.id.slider_view).progress = 7
        input(form, 5).findViewById<EditText>(R.id.text_edit).setText("demo")
        form.applyBtn.performClick()
        // The row's value joins the date and time, the spinner option and the slider value with
        // commas; neither the label nor the password input appears in it.
        StandIn.waitUntil("the clock set") { value(list, "Clock") == "2027-03-05 08:30, 12 Hour, 7" }
    }

    @Test fun maxVolumeIsKeptAndTheVolumeSent() {
        val activity = StandIn.connect()
        val list = page(activity, R.id.setup_audio, R.string.Audio)
        // The device's volume before the test is the part of "volume/max" before the slash, and
        // the last post restores it.
        val before = value(list, "Volume").substringBefore('/')
        tap(list, "Volume")
        val dialog = Area.dialog<FormDialog>()
        dialog.formView.allFormEntries.first { it.key == "MaxVolume" }.childView!!.findViewById<SeekBar>(R.id.slider_view).progress = 60
        dialog.formView.allFormEntries.first { it.key == "Volume" }.childView!!.findViewById<SeekBar>(R.id.slider_view).progress = 40
        dialog.applyBtn.performClick()
        // The row shows the current volume over the maximum, so 40 and 60 give "40/60".
        StandIn.waitUntil("the new volume") { value(list, "Volume") == "40/60" }
        // Saves the app's max volume as 30 once the test has read the new value.
        Global.saveMaxVolume(activity, 30)
        StandIn.post("""{"Cmd0":"Play","Cmd1":"SetVol","Volume":$before}""")
    }

    /** Type 0x100 rows never act; type 0x80 rows act only while playback is stopped. */
    @Test fun disabledRowsFollowTheTypeBitsAndThePlayState() {
        val activity = StandIn.connect()
        val firmware = page(activity, R.id.setup_firmware, R.string.Firmware)
        // The number of dialogs shown so far: taps on disabled rows must leave it unchanged.
        val dialogs = ShadowDialog.getShownDialogs().size
        assertFalse(row(firmware, "Version").isEnabled)
        tap(firmware, "Version")
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)

        val system = page(activity, R.id.setup_system, R.string.System)
        assertTrue(row(system, "Factory Reset").isEnabled)
        // Selecting input 0 starts playback on the device, which must disable Factory Reset.
        StandIn.post("""{"Cmd0":"Play","Cmd1":"Input","Index":0}""")
        StandIn.waitUntil("the row disabled while playing") { !row(system, "Factory Reset").isEnabled }
        tap(system, "Factory Reset")
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        // Stopping playback must re-enable the row, and it also leaves the device stopped for the
        // tests that follow.
        StandIn.post("""{"Cmd0":"Play","Cmd1":"Play","Play":"Stop"}""")
        StandIn.waitUntil("the row enabled when stopped") { row(system, "Factory Reset").isEnabled }
    }
}
