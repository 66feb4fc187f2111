/*
 * Robolectric tests of the GroupPlay screen: the device list, the per-device FormDialog, the mute
 * toggle in a row and the list's refresh when the group changes. Each test reads group state from
 * the DevList reply of StandIn.post. It changes that state through the UI, or by posting to a
 * peer's own HTTP location as another remote would, and then waits for rows or replies to match.
 * The peers are the connected device and two others, named by the MAC strings below. Most tests
 * post the reverse commands at the end, so the next test starts from the same ungrouped state.
 */
package com.zalvavio.musicxandroid

import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.FormDialog
import com.zalvavio.musicxandroid.fragment.GroupPlayFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

/** The group-play list, the per-device dialog, the row's mute toggle, refresh on events. */
@RunWith(RobolectricTestRunner::class)
class GroupPlayTest {
    @After fun tearDown() = Area.finish()

    private val self = "aa:bb:cc:dd:ee:ff"
    private val kitchen = "aa:bb:cc:dd:ee:01"
    private val study = "aa:bb:cc:dd:ee:02"

    /**
     * Merges ClientList and DevList from one DevList reply, clients first. The reply's Self object
     * is left out, so only peers are found here.
     */
    private fun devices(): List<JSONObject> = StandIn.post("""{"Cmd0":"GroupPlay","Cmd1":"DevList"}""").let { o ->
        listOf("ClientList", "DevList").flatMap { k -> o.getJSONArray(k).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
    }

    /** Sends a command to a peer device on its own port, as another remote would. */
    private fun postTo(mac: String, json: String) {
        val c = URL("http://" + devices().first { it.getString("macAddr") == mac }.getString("location")).openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(json.toByteArray()) }
        // Reading the whole reply makes the request finish before the caller goes on; the body is
        // discarded.
        c.inputStream.use { it.readBytes() }
    }

    /**
     * Asks the peer itself to join leader; the tests call it again at the end to undo the join.
     */
    private fun join(mac: String, leader: String) = postTo(mac, """{"Cmd0":"GroupPlay","Cmd1":"Join","Join":"$leader"}""")

    private fun open(activity: MainActivity): RecyclerView {
        Area.drawer(activity, R.id.GroupPlay)
        val list = Area.list(Area.screen<GroupPlayFragment>(activity))
        // Returns only after all three devices, self and both peers, are shown.
        Area.waitRows(list, "the devices") { it.size == 3 }
        return list
    }

    /**
     * The row's status line, built as role / channel / volume, for example Client / Stereo / Vol
     * 25.
     */
    private fun status(list: RecyclerView, pos: Int) = Area.row(list, pos).findViewById<TextView>(R.id.subTitle).text.toString()

    private fun tap(list: RecyclerView, pos: Int): FormDialog {
        // Tapping the row's content opens its FormDialog, which Area.dialog returns after
        // settling.
        Area.row(list, pos).findViewById<View>(R.id.contentLayout).performClick()
        Area.settle()
        return Area.dialog()
    }

    /**
     * Finds the form control by key; !! fails the test if the entry has no child view.
     */
    private fun control(dialog: FormDialog, key: String): View = dialog.formView.allFormEntries.first { it.key == key }.childView!!

    /**
     * Study joined to self is listed right after self, indented by a left margin, and ahead of the
     * idle Kitchen. Kitchen comes before Study when neither of them is a client.
     */
    @Test fun devicesAreListedSelfFirstThenClientsThenOthers() {
        join(study, self)
        val list = open(StandIn.connect())
        assertEquals(listOf("Device Stand-in", "Study", "Kitchen"), StandIn.rowTitles(list))
        assertTrue(status(list, 0), status(list, 0).startsWith("Server / Stereo / Vol "))
        assertEquals("Client / Stereo / Vol 25", status(list, 1))
        assertTrue((Area.row(list, 1).findViewById<View>(R.id.contentLayout).layoutParams as ViewGroup.MarginLayoutParams).leftMargin > 0)
        assertEquals("Idle / Stereo / Vol 25", status(list, 2))
        join(study, "")
    }

    /**
     * The join switch moves Kitchen to row 1 as a client. The reopened dialog then sets Left
     * (spinner index 1), volume 30 and autojoin, and the join switch returns Kitchen to Idle. The
     * last three posts restore channel, volume and autojoin.
     */
    @Test fun deviceDialogJoinsSetsChannelVolumeAutojoinAndLeaves() {
        val list = open(StandIn.connect())
        var dialog = tap(list, StandIn.rowTitles(list).indexOf("Kitchen"))
        assertTrue(control(dialog, "enable").findViewById<Switch>(R.id.switch_view).isChecked)
        control(dialog, "join").findViewById<Switch>(R.id.switch_view).performClick()
        StandIn.waitUntil("Kitchen in the group") { StandIn.rowTitles(list)[1] == "Kitchen" && status(list, 1).startsWith("Client") }

        dialog = tap(list, 1)
        control(dialog, "ch").findViewById<Spinner>(R.id.spinner_view).setSelection(1)
        StandIn.waitUntil("the left channel") { status(list, 1) == "Client / Left / Vol 25" }
        control(dialog, "vol").findViewById<SeekBar>(R.id.slider_view).progress = 30
        StandIn.waitUntil("the new volume") { status(list, 1) == "Client / Left / Vol 30" }
        control(dialog, "autojoin").findViewById<Switch>(R.id.switch_view).performClick()
        StandIn.waitUntil("autojoin on") { devices().first { it.getString("macAddr") == kitchen }.getBoolean("autoJoinEnabled") }
        control(dialog, "join").findViewById<Switch>(R.id.switch_view).performClick()
        StandIn.waitUntil("Kitchen out of the group") { status(list, StandIn.rowTitles(list).indexOf("Kitchen")).startsWith("Idle") }
        StandIn.post("""{"Cmd0":"GroupPlay","Cmd1":"Channel","Device":"$kitchen","Channels":0}""")
        StandIn.post("""{"Cmd0":"GroupPlay","Cmd1":"DevVolume","Device":"$kitchen","Volume":25}""")
        postTo(kitchen, """{"Cmd0":"GroupPlay","Cmd1":"Join","Autojoin":false}""")
    }

    @Test fun allVolumeFromTheFirstRowMovesTheGroup() {
        val list = open(StandIn.connect())
        val before = StandIn.post("""{"Cmd0":"GroupPlay","Cmd1":"DevList"}""").getJSONObject("Self").getInt("volume")
        // The target is 10 away from the current volume, down when above 50 and up otherwise. For
        // example, 60 gives 50 and 30 gives 40, so it stays in 0..100 and always differs from the
        // current value.
        val target = if (before > 50) before - 10 else before + 10
        control(tap(list, 0), "allVol").findViewById<SeekBar>(R.id.slider_view).progress = target
        StandIn.waitUntil("the new volume") { status(list, 0).endsWith("Vol $target") }
        // Restores the volume read before the change.
        StandIn.post("""{"Cmd0":"Play","Cmd1":"SetVol","Volume":$before}""")
    }

    /**
     * Powering off a client with WakeOnLan switched on removes it from the list and stores its MAC
     * in the wol preference.
     */
    @Test fun poweringOffAClientKeepsItForWakeOnLan() {
        join(kitchen, self)
        val activity = StandIn.connect()
        val list = open(activity)
        control(tap(list, 1), "poweroff").findViewById<Switch>(R.id.switch_view).performClick()
        val confirm = Area.dialog<FormDialog>()
        control(confirm, "WakeOnLan").findViewById<Switch>(R.id.switch_view).performClick()
        confirm.applyBtn.performClick()
        Area.waitRows(list, "Kitchen powered off") { "Kitchen" !in it }
        assertTrue(Util.loadSharedPreferences(activity, "wol")!!.contains(kitchen))

        // Undo: wake it with a magic packet to the stand-in.
        val mac = kitchen.split(":").map { it.toInt(16).toByte() }.toByteArray()
        // This is a Wake-on-LAN magic packet: six 0xFF bytes, then the six-byte MAC repeated
        // sixteen times, 102 bytes in all. toInt(16) parses each hex pair of the MAC.
        val packet = ByteArray(6) { -1 } + (1..16).flatMap { mac.toList() }
        // Sent over UDP to the loopback address on StandIn.wolPort; the wait passes once Kitchen
        // is listed again.
        DatagramSocket().use { it.send(DatagramPacket(packet, packet.size, InetAddress.getByName("127.0.0.1"), StandIn.wolPort)) }
        StandIn.waitUntil("Kitchen awake") { devices().any { it.getString("macAddr") == kitchen } }
    }

    /**
     * The mute control in the row mutes the client on screen, where imageMute becomes visible, and
     * in the device list. The last two posts unmute Kitchen and take it out of the group.
     */
    @Test fun rowMuteToggleMutesAClient() {
        join(kitchen, self)
        val list = open(StandIn.connect())
        Area.row(list, 1).findViewById<View>(R.id.muteControl).performClick()
        StandIn.waitUntil("the muted icon") { Area.row(list, 1).findViewById<View>(R.id.imageMute).visibility == View.VISIBLE }
        assertTrue(devices().first { it.getString("macAddr") == kitchen }.getBoolean("muted"))
        StandIn.post("""{"Cmd0":"GroupPlay","Cmd1":"Mute","Device":"$kitchen","Mute":false}""")
        join(kitchen, "")
    }

    /**
     * With no clients, Kitchen is listed before Study. Once Study joins, the open list refreshes
     * by itself and moves Study under self.
     */
    @Test fun listFollowsGroupPlayEvents() {
        val list = open(StandIn.connect())
        assertEquals(listOf("Device Stand-in", "Kitchen", "Study"), StandIn.rowTitles(list))
        join(study, self)
        Area.waitRows(list, "Study as a client") { it == listOf("Device Stand-in", "Study", "Kitchen") }
        assertEquals("Client / Stereo / Vol 25", status(list, 1))
        join(study, "")
    }
}
