/*
 * Stand-in for the music server device, for running and testing the app; it is not the device.
 *
 * A separate process that plays the part of the networked music server the app remote-controls,
 * on 127.0.0.1 only: SSDP answer, HTTP/JSON commands with the event channel on the same port,
 * images on port 50006 and a Wake-on-LAN listener (see stubs/device/README.md).
 *
 *   java -jar stubs/device/target/device-standin.jar [--http=N] [--ssdp=N] [--wol=N] [--image=N]
 *
 * (or system properties standin.http/.ssdp/.wol/.image, or the four ports as plain arguments in
 * that order). 0 picks a free port; the image port defaults to 50006, the port the app fixes.
 * When listening it prints one line "READY <httpPort> <ssdpPort> <wolPort>", and "WOL <mac>"
 * for each magic packet received. It runs until killed.
 */
package devicestandin

import org.json.JSONObject
import java.net.BindException
import kotlin.system.exitProcess

/** The device's identity and power state. */
object Dev {
    const val MAC = "aa:bb:cc:dd:ee:ff"
    const val MODEL = "X45 (stand-in)"
    var name = "Device Stand-in"
    var on = true
    var scanDB = true
    var httpPort = 0
    var imagePort = 50006
    private var nextEventId = 100
    val wolSeen = mutableListOf<String>()

    fun art(kind: String, id: Any) = "http://127.0.0.1:$imagePort/$kind/$id"

    fun ssdpReply(st: String): String? = if (!on) null else listOf("HTTP/1.1 200 OK", "CACHE-CONTROL: max-age=1800", "EXT:",
        "LOCATION: http://127.0.0.1:$httpPort", "SERVER: Linux/5.10 UPnP/1.0 device-standin/1.0", "ST: $st",
        "USN: uuid:device-standin-${MAC.replace(":", "")}::$st", "MAC-ADDR: $MAC", "CA-NAME: $name", "CA-DEVICE: $MODEL")
        .joinToString("\r\n", postfix = "\r\n\r\n")

    /** The Dev event that opens every event channel, then the current NowPlaying. */
    fun firstEvents(): List<JSONObject> = listOf(devEvent(), Player.nowPlaying())

    fun devEvent() = jo("Cmd0" to "Dev", "EventID" to nextEventId++, "Sigma" to false, "ScanDB" to scanDB,
        "IService" to ja(listOf(1 to "Qobuz", 2 to "Internet Radio", 3 to "Podcasts", 4 to "Hi-Fi Stream", 6 to "Deezer").map { jo("Type" to it.first, "Name" to it.second) }),
        "Setup" to ja(Setup.groups.map { jo("ID" to it) }), "Input" to ja(Player.inputs.map { jo("Left" to it.first, "Right" to it.second) }),
        "AudioCd" to Cd.inserted, "TS" to Player.ts)

    /** Setup/PowerOff: answers, then drops the event channel and stops answering until a magic packet wakes it. */
    fun powerOff() {
        Player.stop()
        Events.emitLater(50) { on = false; Events.closeAll(); null }
    }

    fun wake(mac: String) {
        wolSeen += mac
        if (mac.equals(MAC, true)) on = true
        Group.peers.firstOrNull { it.mac.equals(mac, true) }?.let { it.on = true; Events.emit(jo("Cmd0" to "GroupPlay", "DevListUpdated" to true)) }
    }
}

fun unknown(r: Req): Nothing = throw Fail("Unknown command " + listOf(r.cmd0, r.cmd1, r.cmd2).filter { it.isNotEmpty() }.joinToString("/"))

/** One request to the device: dispatched on Cmd0, then Cmd1/Cmd2 inside each family. */
fun dispatch(r: Req): JSONObject = when (r.cmd0) {
    "Etc" -> when (r.cmd1) {
        "AppInfo" -> ok("FmRadio" to true, "Input" to true, "GroupPlay" to true, "Name" to Dev.name, "MacAddr" to Dev.MAC)
        "RecordDel" -> Records.del(r)
        "CoverArt" -> Services.handle(r)
        else -> unknown(r)
    }
    "Setup" -> Setup.handle(r)
    "Task" -> if (r.cmd1 == "List") ok("Tasks" to Tasks.list()) else Tasks.handle(r)
    "Play", "Remote" -> Player.handle(r)
    "FmRadio", "Dab" -> Radio.of(r.cmd0).handle(r)
    "Query", "MusicDB", "Playlist" -> Library.handle(r)
    "Browser", "Smb" -> Browser.handle(r)
    "AudioCd" -> Cd.handle(r)
    "GroupPlay" -> Group.handle(r)
    "Airable", "Qobuz" -> Services.handle(r)
    // Not a device command: lets tests read what the stand-in received by Wake-on-LAN, pace tasks
    // and play a device with or without ScanDB (its Dev event goes again to every open channel).
    "StandIn" -> {
        if (r.cmd1 == "Pace") Tasks.stepMs = r.long("Ms") ?: 20
        if (r.cmd1 == "Dev") { Dev.scanDB = r.bool("ScanDB", true); Events.emit(Dev.devEvent()) }
        ok("WOL" to ja(Dev.wolSeen), "On" to Dev.on)
    }
    else -> unknown(r)
}

fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    val named = args.filter { it.startsWith("--") }.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "") }
    val plain = args.filterNot { it.startsWith("--") }
    fun port(key: String, index: Int, default: Int) = (named[key] ?: System.getProperty("standin.$key") ?: plain.getOrNull(index))?.toIntOrNull() ?: default
    Dev.imagePort = port("image", 3, 50006)
    try {
        synchronized(stateLock) { Library.rows("select 1") }   // loads the seed
        val http = HttpServer(port("http", 0, 0), isOn = { Dev.on }, post = ::dispatch,
            observe = { s, input -> Events.observe(s, input, synchronized(stateLock) { Dev.firstEvents() }) })
        Dev.httpPort = http.port
        Group.self.port = http.port
        Group.peers.forEach { m -> m.port = HttpServer(0, isOn = { synchronized(stateLock) { m.on } }, post = { Group.peer(m, it) }).port }
        try { HttpServer(Dev.imagePort, get = Images::get) } catch (e: BindException) { log("image port ${Dev.imagePort} is busy; images are not served ($e)") }
        val ssdp = Ssdp(port("ssdp", 1, 0), Dev::ssdpReply)
        val wol = Wol(port("wol", 2, 0), Dev::wake)
        synchronized(stateLock) { Browser.find("") }   // builds the folder tree
        println("READY ${http.port} ${ssdp.port} ${wol.port}")
        System.out.flush()
    } catch (e: Exception) {
        log("cannot start: $e"); exitProcess(1)
    }
    while (true) Thread.sleep(Long.MAX_VALUE)
}
