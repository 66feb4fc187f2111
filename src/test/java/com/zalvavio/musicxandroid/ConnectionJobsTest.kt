/*
 * Robolectric tests that drive MainActivity against StandIn, which answers HTTP, sends events,
 * appears in discovery and receives Wake-on-LAN packets over UDP. Each test changes StandIn's
 * state by posting JSON commands such as Pace, PowerOff, Eject, FmRadio Set or DevVolume. It then
 * polls with waitUntil until the views, shared preferences, Global or TaskManager show the result.
 * StandIn's state outlives a single test. For that reason, tests undo their changes in finally
 * blocks, and tearDown wakes the device and restores the pace before the shared teardown.
 * Time-based behaviour such as the five-minute discovery expiry, the 2 s search or the back-press
 * window is moved forward with ShadowSystemClock or the main looper rather than waited out.
 */
package com.zalvavio.musicxandroid

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.ConnJobs.tapDrawer
import com.zalvavio.musicxandroid.adapter.ViewHolderDeviceList
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.TaskManager
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.BackgroundTasksDialog
import com.zalvavio.musicxandroid.dialog.DeviceListDialog
import com.zalvavio.musicxandroid.dialog.FormDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialog
import com.zalvavio.musicxandroid.dialog.WOLDialog
import com.zalvavio.musicxandroid.fragment.FmDabRadioFragment
import com.zalvavio.musicxandroid.fragment.GroupPlayFragment
import com.zalvavio.musicxandroid.fragment.MusicDBFragment
import com.zalvavio.musicxandroid.fragment.PlayListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration

/** Discovery, connection, the event channel, device power and background tasks. */
@RunWith(RobolectricTestRunner::class)
class ConnectionJobsTest {

    /**
     * wake runs first because a device that is off drops every connection, so the Pace post would
     * fail. Pace 20 then undoes the slower pace some tests set.
     */
    @After fun tearDown() {
        wake(); StandIn.post("""{"Cmd0":"StandIn","Cmd1":"Pace","Ms":20}"""); ConnJobs.tearDown()
    }

    private fun connect() = ConnJobs.connect()
    private fun launch() = StandIn.launch()

    /** A device that is off drops every connection, the test hook's too. */
    private fun on() = runCatching { StandIn.post("""{"Cmd0":"StandIn","Cmd1":"State"}""").optBoolean("On") }.getOrDefault(false)

    /**
     * Counts how often this MAC appears in State's WOL array. The array keeps earlier packets, so
     * callers compare against a count taken before the action.
     */
    private fun wolCount(mac: String) = StandIn.post("""{"Cmd0":"StandIn","Cmd1":"State"}""").getJSONArray("WOL").let { a -> (0 until a.length()).count { a.getString(it) == mac } }

    /** Wakes the stand-in with a magic packet of the test's own, if a test left it off. */
    private fun wake() {
        // If on() cannot reach the device, it returns false, so a device that is off or
        // unreachable falls through to sending a packet.
        if (on()) return
        val mac = byteArrayOf(0xaa.toByte(), 0xbb.toByte(), 0xcc.toByte(), 0xdd.toByte(), 0xee.toByte(), 0xff.toByte())
        // This is the standard Wake-on-LAN magic packet: 6 bytes of 0xff followed by the MAC
        // repeated 16 times, 6 + 96 = 102 bytes. The MAC is the aa:bb:cc:dd:ee:ff the device
        // reports.
        val bytes = ByteArray(6) { 0xff.toByte() } + (1..16).flatMap { mac.toList() }
        // The packet is sent to StandIn.wolPort on loopback, and use closes the socket even if
        // send throws.
        DatagramSocket().use { it.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("127.0.0.1"), StandIn.wolPort)) }
        StandIn.waitUntil("the stand-in awake") { on() }
    }

    /**
     * This is null unless the most recent dialog is a DeviceListDialog that is still showing. A
     * dismissed list, or a newer dialog of another type, therefore reads as no list.
     */
    private fun deviceList(): DeviceListDialog? = (ShadowDialog.getLatestDialog() as? DeviceListDialog)?.takeIf { it.isShowing }

    /**
     * Reads only the attached child rows, so it reflects what RecyclerView has laid out and not
     * the adapter's full data.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.device_name).text.toString() }

    @Test fun discoveryFillsTheDeviceListAndSelectDeviceReconnects() {
        val a = launch().get()
        val list = deviceList()!!.findViewById<RecyclerView>(R.id.avail_device_list)
        // Discovery is asynchronous; the exact list also proves that no other device or duplicate
        // row was added.
        StandIn.waitUntil("the stand-in in the device list") { rows(list) == listOf("Device Stand-in") }
        (list.findViewHolderForAdapterPosition(0) as ViewHolderDeviceList).deviceName.performClick()
        StandIn.waitUntil("the Music DB screen") { StandIn.topFragment(a) is MusicDBFragment }
        assertEquals("aa:bb:cc:dd:ee:ff", Util.loadSharedPreferences(a, "dev_macaddr"))
        assertEquals("Device Stand-in", ConnJobs.openDrawer(a).findViewById<TextView>(R.id.connectionTitle).text.toString())
        // Select Device from the drawer reopens the list. Picking the same device again must close
        // it once AppInfo answers, setting urlcheck back to "true".
        tapDrawer(a, R.id.SelectDevice)
        val again = deviceList()!!.findViewById<RecyclerView>(R.id.avail_device_list)
        StandIn.waitUntil("the device list again") { again.findViewHolderForAdapterPosition(0) != null }
        (again.findViewHolderForAdapterPosition(0) as ViewHolderDeviceList).deviceName.performClick()
        StandIn.waitUntil("the list closed by AppInfo") { deviceList() == null }
        assertEquals("true", Util.loadSharedPreferences(a, "urlcheck"))
    }

    @Test fun connectingRestoresTheLastListing() {
        // Saving "Playlist" as controlview before connecting makes the app reopen the playlist
        // screen instead of the Music DB default.
        Util.saveSharedPreferences_string(RuntimeEnvironment.getApplication(), "controlview", "Playlist")
        val a = connect()
        assertTrue(StandIn.topFragment(a) is PlayListFragment)
    }

    @Test fun savedDeviceReconnectsWhenItAppearsAndResetsWhenItLeaves() {
        val app = RuntimeEnvironment.getApplication()
        // These preferences describe an already chosen device, so launch can reconnect without the
        // user picking from the device list.
        for ((k, v) in listOf("url" to "http://127.0.0.1:${StandIn.httpPort}", "ip" to "127.0.0.1", "port" to "${StandIn.httpPort}",
                "urlimg" to "http://127.0.0.1:50006", "dev_macaddr" to "aa:bb:cc:dd:ee:ff", "dev_caname" to "Device Stand-in"))
            Util.saveSharedPreferences_string(app, k, v)
        val a = launch().get()
        StandIn.waitUntil("the saved device connected without the device list") { StandIn.topFragment(a) is MusicDBFragment }
        assertTrue(deviceList() == null)
        // The device goes off: the event channel drops and the device list opens.
        StandIn.post("""{"Cmd0":"Setup","Cmd1":"PowerOff","WOL":true}""")
        StandIn.waitUntil("the device list after the socket loss") { deviceList() != null }
        // The lost event channel marks the saved URL as unchecked.
        assertEquals("false", Util.loadSharedPreferences(a, "urlcheck"))
        // Five minutes without an answer: the device leaves the discovery list and the screens are reset.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        // Six minutes are pushed through because the device is dropped after five without an
        // answer. The screens are cleared, leaving no top fragment.
        StandIn.waitUntil("the screens cleared") { StandIn.topFragment(a) == null }
        // The device is woken before the clock moves again, so the next search finds it.
        wake()
        // The app searches again every 2 s of its clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        // Reconnection must happen without user action: the list closes and the library screen
        // returns.
        StandIn.waitUntil("the device reconnected by itself") { deviceList() == null && StandIn.topFragment(a) is MusicDBFragment }
        assertEquals("true", Util.loadSharedPreferences(a, "urlcheck"))
    }

    @Test fun eventsUpdateTheAppDevAudioCdFmRadioAndGroupPlay() {
        val a = connect()
        // The CD state comes with the Dev event, so the wait covers both the event id and
        // devAudioCd.
        StandIn.waitUntil("the Dev event") { Util.loadSharedPreferences(a, "eventid") != null && Global.devAudioCd == true }
        // Five entries are expected in devIService as reported by StandIn.
        assertEquals(5, Global.devIService!!.length())
        assertTrue(a.loadWolDevices().any { it.first == "aa:bb:cc:dd:ee:ff" && it.second == "Device Stand-in" })
        // A Dev event without EventID tells of the CD: the drawer opens with the new state.
        StandIn.post("""{"Cmd0":"AudioCd","Cmd1":"Eject"}""")
        try {
            val nav = a.findViewById<NavigationView>(R.id.navigationView)
            StandIn.waitUntil("the drawer showing the empty drive") { nav.menu.findItem(R.id.AudioCD)?.title == a.getString(R.string.Audio_Cd_Empty) }
        } finally {
            StandIn.post("""{"Cmd0":"AudioCd","Cmd1":"Eject"}""")
        }
        StandIn.waitUntil("the disc back") { Global.devAudioCd == true }
        tapDrawer(a, R.id.FmRadio)
        StandIn.waitUntil("the FM screen") { StandIn.topFragment(a) is FmDabRadioFragment }
        val fm = StandIn.topFragment(a)!!.requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
        // StandIn holds three FM presets, so exactly three rows must be laid out.
        StandIn.waitUntil("the FM presets") { fm.childCount == 3 }
        // Renames preset 1. The finally block restores "City Jazz" so later tests see the original
        // name.
        StandIn.post("""{"Cmd0":"FmRadio","Cmd1":"Set","Index":1,"Name":"Jazz Test"}""")
        try {
            StandIn.waitUntil("the renamed preset from the FmRadio event") { "Jazz Test" in fmRight(fm) }
        } finally {
            StandIn.post("""{"Cmd0":"FmRadio","Cmd1":"Set","Index":1,"Name":"City Jazz"}""")
        }
        tapDrawer(a, R.id.GroupPlay)
        StandIn.waitUntil("the group play screen") { StandIn.topFragment(a) is GroupPlayFragment }
        val gp = StandIn.topFragment(a)!!.requireView()
        StandIn.waitUntil("the group play rows") { gp.findViewById<RecyclerView>(R.id.mRecyclerView).childCount > 0 }
        // Sets Kitchen's volume (MAC ending 01) to 44 and checks that the GroupPlay event reloads
        // the list. It is reset to 25 in finally.
        StandIn.post("""{"Cmd0":"GroupPlay","Cmd1":"DevVolume","Device":"aa:bb:cc:dd:ee:01","Volume":44}""")
        try {
            StandIn.waitUntil("the GroupPlay event reloading the list with Kitchen's new volume") { texts(gp).any { "Vol 44" in it } }
        } finally {
            StandIn.post("""{"Cmd0":"GroupPlay","Cmd1":"DevVolume","Device":"aa:bb:cc:dd:ee:01","Volume":25}""")
        }
    }

    /**
     * Flattens every text of every laid-out row, so a name can be found wherever it sits in the
     * row.
     */
    private fun fmRight(list: RecyclerView) = (0 until list.childCount).flatMap { i -> texts(list.getChildAt(i)) }

    /**
     * Depth-first walk that returns TextView texts in child order. Views that are neither a
     * TextView nor a ViewGroup add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun pausingClosesTheEventChannelAndResumingReopensIt() {
        val controller = launch()
        val a = controller.get()
        val list = deviceList()!!.findViewById<RecyclerView>(R.id.avail_device_list)
        StandIn.waitUntil("the stand-in in the device list") { list.findViewHolderForAdapterPosition(0) != null }
        (list.findViewHolderForAdapterPosition(0) as ViewHolderDeviceList).deviceName.performClick()
        StandIn.waitUntil("the Dev event") { Util.loadSharedPreferences(a, "eventid") != null }
        ConnJobs.queue(1)
        val mute = a.findViewById<View>(R.id.volumeContainerVolumeBtn)
        StandIn.waitUntil("the first NowPlaying event") { ConnJobs.text(a, R.id.bottomMusicBarTitle) == "First Light" }
        // Pausing must close the event channel. The real-time sleep gives the network thread time
        // to close it before the next event.
        controller.pause()
        Thread.sleep(300)
        StandIn.post("""{"Cmd0":"Remote","Key":"MUTE"}""")
        try {
            // About 25 × 20 ms of real time, with the main looper drained each round, gives a
            // stray event the chance to arrive and select the mute button.
            repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertFalse("an event reached the paused app", mute.isSelected)
            // Resuming reopens the channel, and the app must then show the mute state set while it
            // was paused.
            controller.resume()
            StandIn.waitUntil("the muted state from the reopened channel") { mute.isSelected }
        } finally {
            // A second MUTE toggles the device back so later tests start unmuted.
            StandIn.post("""{"Cmd0":"Remote","Key":"MUTE"}""")
        }
    }

    @Test fun wakeOnLanSendsTheMagicPacketToTheWolTarget() {
        val app = RuntimeEnvironment.getApplication()
        // A saved WOL entry for Kitchen with App true shows in the dialog with the " - App"
        // suffix.
        Util.saveSharedPreferences_string(app, "wol", """{"Devices":[{"MacAddr":"aa:bb:cc:dd:ee:01","CaName":"Kitchen","App":true}]}""")
        val a = connect()
        val before = wolCount("aa:bb:cc:dd:ee:01")
        tapDrawer(a, R.id.WolPowerOn)
        val dlg = ShadowDialog.getLatestDialog() as WOLDialog
        val list = dlg.findViewById<RecyclerView>(R.id.avail_device_list)
        // The dialog lists the connected device plus the saved Kitchen entry.
        StandIn.waitUntil("the WOL devices") { list.childCount == 2 }
        assertEquals(listOf("Device Stand-in", "Kitchen - App"), rows(list))
        list.getChildAt(1).findViewById<View>(R.id.device_name).performClick()
        // One click must deliver three magic packets for Kitchen's MAC.
        StandIn.waitUntil("three magic packets at the stand-in") { wolCount("aa:bb:cc:dd:ee:01") == before + 3 }
        assertTrue("the device list reopened", deviceList() != null)
    }

    @Test fun powerOffWithWakeOnLanThenWakeFromTheDrawer() {
        val a = connect()
        tapDrawer(a, R.id.PowerOff)
        val dlg = ShadowDialog.getLatestDialog() as FormDialog
        // Turning the switch on before Apply makes the power-off keep Wake-on-LAN. The device is
        // then saved as a WOL target with true.
        dlg.findViewById<Switch>(R.id.switch_view).isChecked = true
        dlg.findViewById<Button>(R.id.dialog_apply_btn).performClick()
        StandIn.waitUntil("the device off and the device list open") { !on() && deviceList() != null }
        assertEquals(listOf(Triple("aa:bb:cc:dd:ee:ff", "Device Stand-in", true)), a.loadWolDevices())
        // The device list is dismissed so the drawer, not the list, takes the next tap.
        deviceList()!!.dismiss()
        tapDrawer(a, R.id.WolPowerOn)
        val list = (ShadowDialog.getLatestDialog() as WOLDialog).findViewById<RecyclerView>(R.id.avail_device_list)
        StandIn.waitUntil("the WOL device") { list.childCount == 1 }
        assertEquals(listOf("Device Stand-in - App"), rows(list))
        list.getChildAt(0).findViewById<View>(R.id.device_name).performClick()
        StandIn.waitUntil("the stand-in woken") { on() }
    }

    /**
     * Starts an Export task of four songs to HDD1.
     */
    private fun exportTask() = StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"Export","Cmd2":"Song","IDs":[1,2,3,4],"Path":"HDD1"}""")

    /** Removes what exportTask wrote, and lets the removal's own task end. */
    private fun removeExported() {
        // The pace is reset first so the removal's own task ends quickly.
        StandIn.post("""{"Cmd0":"StandIn","Cmd1":"Pace","Ms":20}""")
        StandIn.post("""{"Cmd0":"Browser","Cmd1":"Copy","Delete":true,"SrcPath":"HDD1","SrcPaths":
        ["Aurora Lane - First Light.flac","Aurora Lane - Snowfield.flac","Aurora Lane - Aurora Borealis.flac","The Night Owls - Blue Hour.wav"]}""")
        // Waiting until no task is left keeps a running removal from leaking into the next test.
        StandIn.waitUntil("the removal done") { TaskManager.getTaskCount() == 0 }
    }

    private fun progressDialog(): ProgressDialog? = (ShadowDialog.getLatestDialog() as? ProgressDialog)?.takeIf { it.isShowing }

    /** Opens Background Tasks from the drawer and the progress dialog of its first row. */
    private fun openTaskProgress(a: MainActivity, name: String): BackgroundTasksDialog {
        // The row exists only once TaskManager knows the task, so it must be present before the
        // dialog is built.
        StandIn.waitUntil("the task known") { TaskManager.getAllTask().any { it.getName() == name } }
        tapDrawer(a, R.id.backgroundTasks)
        val tasks = ShadowDialog.getLatestDialog() as BackgroundTasksDialog
        taskRow(tasks, name).performClick()
        // The visible Stop button shows that the progress dialog is bound to the running task.
        StandIn.waitUntil("the progress dialog with its Stop button") { progressDialog()?.cancelBtn?.visibility == View.VISIBLE }
        return tasks
    }

    private fun taskRow(tasks: BackgroundTasksDialog, name: String): View {
        val rows = tasks.findViewById<android.widget.LinearLayout>(R.id.tasks_layout)
        // first throws if no row has this name, which fails the test with an exception.
        return (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(R.id.text_task_name).text.toString() == name }
    }

    @Test fun backgroundTasksProgressDialogBackgroundAndStop() {
        // A pace of 500 keeps the export running long enough to send its dialog to the background
        // and stop it.
        StandIn.post("""{"Cmd0":"StandIn","Cmd1":"Pace","Ms":500}""")
        val a = connect()
        try {
            exportTask()
            val tasks = openTaskProgress(a, "Export")
            assertEquals(a.getString(R.string.Background), progressDialog()!!.applyBtn.text.toString())
            progressDialog()!!.applyBtn.performClick()
            StandIn.waitUntil("the progress dialog sent to the background") { progressDialog() == null }
            assertTrue(tasks.isShowing)
            taskRow(tasks, "Export").performClick()
            StandIn.waitUntil("the progress dialog again") { progressDialog()?.cancelBtn?.visibility == View.VISIBLE }
            progressDialog()!!.cancelBtn.performClick()
            StandIn.waitUntil("the progress dialog closed by the stop") { progressDialog() == null }
            // Stopping must also remove the task from TaskManager.
            assertFalse(TaskManager.getAllTask().any { it.getName() == "Export" })
        } finally {
            // Runs even after a failed assertion, so the exported files do not remain for other
            // tests.
            removeExported()
        }
    }

    @Test fun progressDialogSkipAndClosingWhenTheTaskEnds() {
        StandIn.post("""{"Cmd0":"StandIn","Cmd1":"Pace","Ms":500}""")
        val a = connect()
        // GainClear on three songs runs a task named ReplayGain.
        StandIn.post("""{"Cmd0":"MusicDB","Cmd1":"GainClear","Cmd2":"Song","IDs":[12,13,14]}""")
        // This test never calls removeExported, since GainClear writes no files, and it lets the
        // task run to its end.
        val tasks = openTaskProgress(a, "ReplayGain")
        assertEquals(a.getString(R.string.Skip), progressDialog()!!.applyBtn.text.toString())
        progressDialog()!!.applyBtn.performClick()
        StandIn.waitUntil("the progress dialog closed by Skip") { progressDialog() == null }
        taskRow(tasks, "ReplayGain").performClick()
        StandIn.waitUntil("the progress dialog again") { progressDialog() != null }
        // The task ends: both dialogs close themselves from inside TaskManager's listener loops.
        StandIn.waitUntil("both dialogs closed by the task's end") { progressDialog() == null && !tasks.isShowing }
        assertFalse(TaskManager.getAllTask().any { it.getName() == "ReplayGain" })
    }

    @Test fun taskListIsRequestedOnTheDevEvent() {
        // The export is started before connecting, at a pace of 1000, so it is still running when
        // the Dev event causes Task/List to be requested.
        StandIn.post("""{"Cmd0":"StandIn","Cmd1":"Pace","Ms":1000}""")
        try {
            exportTask()
            val a = connect()
            // A total of 4 matches the four IDs exported, proving the task came from the device's
            // list.
            StandIn.waitUntil("the running task from Task/List") { TaskManager.getAllTask().any { it.getName() == "Export" && it.getTotal() == 4 } }
            assertTrue(ConnJobs.openDrawer(a).menu.findItem(R.id.backgroundTasks).isVisible)
        } finally {
            removeExported()
        }
    }

    @Test fun backTwiceWithinThreeSecondsExits() {
        val a = connect()
        a.onBackPressed()
        assertEquals(a.getString(R.string.Back_Key_Message), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // 3100 ms passes the 3 s window, so the next press only warns again and the one after it,
        // inside a new window, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        a.onBackPressed()
        assertFalse("a press after 3 s only warns again", a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
