/*
 * Stand-in for the music server device, for running and testing the app; it is not the device.
 * Setup pages (items of each type the app draws: select, enum, list, exec with a form, form
 * select, browser, event, app volume) with values of their own, and Group Play: this device plus
 * two peer devices, each answering on its own 127.0.0.1 port.
 */
package devicestandin

import org.json.JSONObject

object Setup {
    private class Item(val id: String, val name: String, val type: Int, val values: List<String>? = null, val keys: List<String>? = null,
                       val form: JSONObject? = null, val forms: List<JSONObject>? = null, val list: List<String>? = null, val ext: String? = null)
    private fun form(title: String, action: Int, vararg inputs: JSONObject) =
        jo("Title" to title, "Ok" to jo("Name" to "Ok", "Action" to action), "Cancel" to jo("Name" to "Cancel"), "Inputs" to ja(inputs.toList()))
    private fun input(type: Int, key: String, value: Any?, vararg kv: Pair<String, Any?>) = jo("Type" to type, "Key" to key, "Value" to value, *kv)

    private val defaults = mapOf("MDB_SORT" to "artist", "MDB_BACKUP" to "HDD1/Backup", "CD_FORMAT" to "FLAC", "CD_AUTORIP" to "Off",
        "NET_MODE" to "DHCP", "NET_HOST" to "standin", "SVC_SAMBA" to "On", "SYS_NAME" to "Device Stand-in", "TIME_ZONE" to "UTC",
        "TIME_SLEEP" to "Off", "BT_ENABLE" to "Off", "TIME_DATE" to "2026-01-01", "TIME_CLOCK" to "12:00", "TIME_FORMAT" to "24 Hour", "TIME_BRIGHT" to "5", "FM_BAND" to "Europe")
    private val clockFormats = listOf("24 Hour", "12 Hour")
    private val values = defaults.toMutableMap()
    fun value(id: String) = values[id] ?: ""

    private fun items(group: String): List<Item> = when (group) {
        "MUSICDB" -> listOf(Item("MDB_SORT", "Sort Order", 0x2, listOf("Artist", "Album", "Title"), listOf("artist", "album", "title")),
            Item("MDB_BACKUP", "Backup Folder", 0x400, ext = ""), Item("MDB_RESCAN", "Rescan Music DB", 0x800))
        "CDRIPPING" -> listOf(Item("CD_FORMAT", "Rip Format", 0x2, listOf("WAV", "FLAC", "MP3", "AAC", "AIFF")), Item("CD_AUTORIP", "Auto Rip", 0x1, listOf("Off", "On")))
        "AUDIO" -> listOf(Item("AUD_VOLUME", "Volume", 0x20), Item("AUD_OUTPUTS", "Output Devices", 0x4, list = listOf("Analog Out", "Optical Out", "USB DAC")))
        "NETWORK" -> listOf(Item("NET_MODE", "IP Mode", 0x10, forms = listOf(form("DHCP", 1, input(3, "Mode", "DHCP")),
                form("Static", 1, input(3, "Mode", "Static"), input(6, "IP", "127.0.0.1"), input(8, "Hostname", value("NET_HOST"))))),
            Item("NET_INFO", "Network Info", 0x8))
        "SERVICE" -> listOf(Item("SVC_SAMBA", "Samba Server", 0x1, listOf("Off", "On")))
        "INTERNET" -> listOf(Item("INET_QOBUZ", "Qobuz Account", 0x8))
        "SYSTEM" -> listOf(Item("SYS_NAME", "Device Name", 0x8, form = form("Device Name", 1, input(8, "Name", Dev.name))),
            Item("SYS_RESET", "Factory Reset", 0x8 or 0x80), Item("FM_BAND", "FM Band", 0x2, listOf("Europe", "US", "Japan")))
        "TIME" -> listOf(Item("TIME_ZONE", "Time Zone", 0x2, listOf("UTC", "Europe/Berlin", "Asia/Seoul")), Item("TIME_SLEEP", "Sleep Timer", 0x8),
            // A form with the date, time, list, slider and password inputs; setting the clock takes the admin password "demo".
            Item("TIME_CLOCK", "Clock", 0x8, form = form("Clock", 1, input(2, "Now", "${values["TIME_DATE"]} ${values["TIME_CLOCK"]}"), input(11, "Date", values["TIME_DATE"]),
                input(12, "Time", values["TIME_CLOCK"]), input(5, "Format", clockFormats.indexOf(values["TIME_FORMAT"]), "Values" to ja(clockFormats)),
                input(4, "Brightness", values["TIME_BRIGHT"]!!.toInt(), "Min" to 0, "Max" to 10, "ShowLabel" to true), input(7, "Password", ""))))
        "FIRMWARE" -> listOf(Item("FW_VERSION", "Version", 0x100), Item("FW_UPDATE", "Check for Update", 0x800))
        "BLUETOOTH" -> listOf(Item("BT_ENABLE", "Bluetooth", 0x1, listOf("Off", "On")))
        "LICENCE" -> listOf(Item("LIC_INFO", "Open Source Licences", 0x8))
        else -> throw Fail("No such setup page: $group")
    }
    val groups = listOf("MUSICDB", "CDRIPPING", "AUDIO", "NETWORK", "SERVICE", "INTERNET", "SYSTEM", "TIME", "FIRMWARE", "BLUETOOTH", "LICENCE")
    private fun find(id: String) = groups.asSequence().flatMap { items(it) }.firstOrNull { it.id == id } ?: throw Fail("No such setup item: $id")

    private fun shown(it: Item): String = when (it.id) {
        "SYS_NAME" -> Dev.name; "FW_VERSION" -> "stand-in 1.0"; "TIME_CLOCK" -> "${values["TIME_DATE"]} ${values["TIME_CLOCK"]}, ${values["TIME_FORMAT"]}, ${values["TIME_BRIGHT"]}"; "NET_INFO" -> "127.0.0.1"; "INET_QOBUZ" -> if (Services.qobuzUser() != null) "demo" else "Not logged in"
        // A value with keys is sent as its key: the app looks the key up in Keys to show its label.
        else -> values[it.id] ?: ""
    }

    fun handle(r: Req): JSONObject = when (r.cmd1) {
        "Group" -> ok("Result" to ja(items(r.str("ID")).map {
            jo("ID" to it.id, "Name" to it.name, "Type" to it.type, "Value" to shown(it), "Values" to it.values?.let(::ja), "Keys" to it.keys?.let(::ja),
                "Form" to it.form, "Forms" to it.forms?.let(::ja), "Ext" to it.ext, "Volume" to (if (it.type == 0x20) Player.volume else null))
        }))
        "Set" -> set(find(r.str("ID")), r)
        "PowerOff" -> { Dev.powerOff(); ok() }
        else -> unknown(r)
    }

    private fun set(it: Item, r: Req): JSONObject {
        need(it.type and 0x100 == 0) { "${it.name} cannot be changed" }
        if (r.has("Value")) {
            val v = r.str("Value"); val opts = it.keys ?: it.values ?: throw Fail("${it.name} takes no value")
            need(v in opts) { "Invalid value: $v" }; values[it.id] = v; return ok()
        }
        if (r.has("Path")) { need(Browser.find(r.str("Path")) != null) { "No such folder" }; values[it.id] = r.str("Path").trim('/'); return ok() }
        if (r.bool("Ok")) return when (it.id) {
            "SYS_NAME" -> { val n = r.str("Name").trim(); need(n.isNotEmpty()) { "Name is empty" }; Dev.name = n; ok() }
            "NET_MODE" -> { values["NET_MODE"] = r.str("Mode", "DHCP"); if (r.has("Hostname")) values["NET_HOST"] = r.str("Hostname"); ok() }
            "SYS_RESET" -> { values.clear(); values.putAll(defaults); Dev.name = defaults.getValue("SYS_NAME")
                Tasks.start("Factory Reset", "Restoring defaults", 3, result = jo("msg" to "Settings restored")); ok() }
            "TIME_SLEEP" -> { values["TIME_SLEEP"] = if (r.str("Enable") == "On") r.str("Time", "23:00") else "Off"; ok() }
            "TIME_CLOCK" -> {
                need(r.str("Password") == "demo") { "Wrong password" }
                need(runCatching { java.time.LocalDate.parse(r.str("Date")); java.time.LocalTime.parse(r.str("Time")) }.isSuccess) { "Date must be yyyy-MM-dd and time HH:mm" }
                val format = r.obj("Format")?.str("Value") ?: ""; need(format in clockFormats) { "No such format: $format" }
                need(r.int("Brightness", -1) in 0..10) { "Brightness must be 0 to 10" }
                values["TIME_DATE"] = r.str("Date"); values["TIME_CLOCK"] = r.str("Time"); values["TIME_FORMAT"] = format; values["TIME_BRIGHT"] = r.str("Brightness"); ok()
            }
            else -> ok()
        }
        return when (it.id) {
            "AUD_OUTPUTS" -> ok("Result" to ja(it.list!!))
            "MDB_RESCAN" -> { val n = Browser.scan("HDD1"); Tasks.start("Rescan", "Music DB", 3, result = jo("msg" to "$n new songs")); ok() }
            "FW_UPDATE" -> { Tasks.start("Firmware", "Checking for update", 2, result = jo("msg" to "The firmware is up to date")); ok() }
            "NET_INFO" -> ok("Form" to form("Network Info", 1, input(1, "", "IP 127.0.0.1"), input(2, "", "MAC ${Dev.MAC}"), input(8, "Hostname", values["NET_HOST"])))
            "SYS_RESET" -> ok("Form" to form("Factory Reset", 2, input(1, "", "All settings will be restored.")))
            "TIME_SLEEP" -> ok("Form" to form("Sleep Timer", 1, input(10, "Enable", if (values["TIME_SLEEP"] == "Off") "Off" else "On"),
                input(9, "Time", values["TIME_SLEEP"]?.takeIf { it != "Off" } ?: "23:00")))
            "INET_QOBUZ" -> { Services.qobuzLogout(); ok("Desc" to "Logged out of Qobuz") }
            "LIC_INFO" -> ok("Form" to form("Licences", 1, input(1, "", "This stand-in uses SQLite, org.json and Kotlin.")))
            else -> throw Fail("${it.name} takes a value")
        }
    }
}

/** Group Play: this device and two peers; Join/Enable/PowerOff for a peer arrive on the peer's own port. */
object Group {
    class Member(val mac: String, val name: String, val model: String) {
        var port = 0; var status = 0; var volume = 25; var channel = 0; var enabled = true; var autoJoin = false; var muted = false; var on = true
        fun json() = jo("location" to "127.0.0.1:$port", "macAddr" to mac, "caName" to name, "caDevice" to model,
            "groupPlayStatus" to status, "volume" to volume, "activeChannel" to channel, "enabled" to enabled, "autoJoinEnabled" to autoJoin, "muted" to muted)
    }
    val self = Member(Dev.MAC, "", Dev.MODEL)
    val peers = listOf(Member("aa:bb:cc:dd:ee:01", "Kitchen", "N15D (stand-in)"), Member("aa:bb:cc:dd:ee:02", "Study", "X14 (stand-in)"))

    private fun updated() = Events.emit(jo("Cmd0" to "GroupPlay", "DevListUpdated" to true))
    private fun member(mac: String) = (peers + self).firstOrNull { it.mac.equals(mac, true) && it.on } ?: throw Fail("No such device: $mac")
    private fun syncSelf() { self.volume = Player.volume; self.status = if (peers.any { it.on && it.status == 1 }) 2 else 0 }

    fun handle(r: Req): JSONObject {
        syncSelf()
        when (r.cmd1) {
            "DevList" -> return ok("Self" to self.json().put("caName", Dev.name), "ClientList" to ja(peers.filter { it.on && it.status == 1 }.map { it.json() }),
                "DevList" to ja(peers.filter { it.on && it.status != 1 }.map { it.json() }))
            "Join", "Enable" -> return peer(self, r)
            "AllVolume" -> (listOf(self) + peers.filter { it.on && it.status == 1 }).forEach { it.volume = (it.volume + r.int("VolumeDelta")).coerceIn(0, 100) }
            "DevVolume" -> member(r.str("Device")).volume = r.int("Volume").coerceIn(0, 100)
            "Channel" -> member(r.str("Device")).channel = r.int("Channels").also { need(it in 0..2) { "Channels must be 0, 1 or 2" } }
            "Mute" -> member(r.str("Device")).muted = r.bool("Mute")
            else -> unknown(r)
        }
        if (self.volume != Player.volume) Player.handle(Req(jo("Cmd1" to "SetVol", "Volume" to self.volume)))
        updated(); return ok()
    }

    /** The commands a device takes on its own port (GroupPlay/Join, GroupPlay/Enable, Setup/PowerOff, Etc/AppInfo). */
    fun peer(m: Member, r: Req): JSONObject {
        when ("${r.cmd0}/${r.cmd1}") {
            "GroupPlay/Join" -> if (r.has("Autojoin")) m.autoJoin = r.bool("Autojoin") else {
                val target = r.str("Join")
                need(target.isEmpty() || target.equals(Dev.MAC, true)) { "No group led by $target" }
                need(m !== self || target.isEmpty()) { "A device cannot join itself" }
                need(target.isEmpty() || m.enabled) { "Group Play is disabled on ${m.name}" }
                m.status = if (target.isEmpty()) 0 else 1
            }
            "GroupPlay/Enable" -> { m.enabled = r.bool("Enable"); if (!m.enabled && m !== self) m.status = 0 }
            "Setup/PowerOff" -> { m.on = false; m.status = 0 }
            "Etc/AppInfo" -> return ok("FmRadio" to false, "Input" to false, "GroupPlay" to true)
            else -> throw Fail("${m.name} takes only Group Play commands here")
        }
        syncSelf(); updated(); return ok()
    }
}
