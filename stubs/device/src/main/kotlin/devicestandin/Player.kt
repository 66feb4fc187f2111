/*
 * Stand-in for the music server device, for running and testing the app; it is not the device.
 * Playback state: the play queue, now playing, volume, mute, repeat, inputs, FM/DAB radio with
 * presets and seek, recording schedules and the audio CD. Every change is reported to the app
 * as a NowPlaying event that also carries the queue's TS.
 */
package devicestandin

import org.json.JSONObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

data class QItem(var title: String, var artist: String, var album: String, val duration: Int, val source: String,
                 val song: Int? = null, val file: String? = null, val art: String? = null)

object Player {
    val queue = mutableListOf<QItem>()
    private var curr = -1
    var state = "Stop"; private set
    private var posMs = 0L
    private var since = 0L
    var volume = 30; private set
    private var mute = false
    private var repeat = "RM_NORMAL"
    var ts = 1; private set
    private var record = false
    /** A live source (radio, input) plays instead of the queue. */
    private var live: Live? = null
    class Live(val src: String, var top: String, var bot: String, val art: String?, var freq: Int = 0, val isInput: Boolean = false)
    private val repeats = listOf("RM_NORMAL", "RM_SHUFFLE", "RM_RANDOM", "RM_ONCE", "RM_R_ONE", "RM_R_ALL")
    val inputs = listOf("Optical 1" to "S/PDIF", "Coaxial" to "S/PDIF", "Analog In" to "RCA", "Bluetooth" to "A2DP")

    fun libraryItem(id: Int): QItem? = Library.song(id)?.let {
        QItem(it.optString("Title"), it.optString("Artist"), it.optString("Album"), it.optInt("Duration"), "Music DB", song = id)
    }
    private fun now() = System.currentTimeMillis()
    private fun art(q: QItem) = q.art ?: q.song?.let { Dev.art("Song", it) } ?: q.file?.let { Dev.art("File", it) }
    /**
     * No audio is played here. The position is worked out from the wall clock since the last start
     * and capped at the song's length. For example, 5 s after playing from 0 it reads 5000 ms.
     */
    private fun pos(): Long = (if (state == "Play") posMs + (now() - since) else posMs).let { p -> queue.getOrNull(curr)?.takeIf { live == null }?.let { minOf(p, it.duration * 1000L) } ?: p }

    private fun play(i: Int) { curr = i; live = null; state = "Play"; posMs = 0; since = now(); record = false }
    fun playLive(l: Live) { live = l; state = "Play"; posMs = 0; since = now(); record = false; changed() }
    fun liveSrc() = live?.src
    fun liveFreq() = live?.freq ?: 0
    fun stop() { state = "Stop"; posMs = 0; record = false }

    fun nowPlaying(): JSONObject {
        val o = jo("Cmd0" to "NowPlaying", "PlayState" to state, "Volume" to volume, "Mute" to mute, "Repeat" to repeat, "TS" to ts,
            "Total" to queue.size, "PlayPause" to true, "Record" to record, "List" to queue.isNotEmpty())
        val l = live
        val q = queue.getOrNull(curr)
        if (state == "Stop") return o
        if (l != null) {
            o.put("Top", l.top).put("Bot", l.bot).put("Src", l.src).put("Recordable", true).put("Next", false).put("Prev", false)
                .put("Seek", false).put("Duration", 0).put("PlayTime", pos())
            l.art?.let { o.put("CoverArt", it) }
            if (l.isInput) o.put("Input", "Input")
        } else if (q != null) {
            o.put("Top", q.title).put("Bot", q.artist).put("Album", q.album).put("Src", q.source).put("CurrPlay", curr)
                .put("Duration", q.duration * 1000L).put("PlayTime", pos()).put("Seek", true).put("Recordable", false)
                .put("Next", curr < queue.size - 1 || repeat == "RM_R_ALL").put("Prev", curr > 0 || repeat == "RM_R_ALL")
                .put("Format", q.file?.substringAfterLast('.')?.uppercase() ?: q.song?.let { Library.song(it)?.optString("Format") } ?: "FLAC")
            art(q)?.let { o.put("CoverArt", it) }
        }
        return o
    }
    private fun changed() = Events.emit(nowPlaying())
    private fun queueChanged() { ts++; changed() }

    /** Where: 0 play now, 1 append, 2 play next, 3 clear the queue and play. */
    fun enqueue(items: List<QItem>, where: Int, start: Int = 0) {
        need(items.isNotEmpty()) { "Nothing to play" }
        val wasEmpty = queue.isEmpty()
        when (where) {
            3 -> { queue.clear(); queue.addAll(items); play(start.coerceIn(0, items.size - 1)) }
            1 -> { queue.addAll(items); if (wasEmpty) play(0) }
            2 -> { queue.addAll(curr + 1, items); if (wasEmpty) play(0) }
            else -> { val at = curr + 1; queue.addAll(at, items); play(at) }
        }
        queueChanged()
    }

    fun handle(r: Req): JSONObject {
        if (r.cmd0 == "Remote") {
            when (r.str("Key").uppercase()) {
                "MUTE" -> mute = !mute
                "SHUFFLE" -> repeat = repeats[(repeats.indexOf(repeat) + 1) % repeats.size]
                else -> throw Fail("Unknown key: ${r.str("Key")}")
            }
            changed(); return ok()
        }
        return when (r.cmd1) {
            "Play" -> { transport(r.str("Play")); changed(); ok() }
            "Record" -> { need(live != null && state != "Stop") { "Recording is not available for this source" }; record = !record; changed(); ok() }
            "SetPos" -> {
                val q = queue.getOrNull(curr); need(q != null && live == null && state != "Stop") { "Nothing to seek" }
                posMs = r.int("Pos").coerceIn(0, q!!.duration) * 1000L; since = now(); changed(); ok()
            }
            "SetVol" -> { volume = r.int("Volume", volume).coerceIn(0, 100); changed(); ok() }
            "Index" -> { val i = r.int("Index", -1); need(i in queue.indices) { "No such row: $i" }; play(i); changed(); ok() }
            "Swap" -> {
                val s = r.int("Src", -1); val d = r.int("Dst", -1)
                need(s in queue.indices && d in queue.indices) { "No such row" }
                val cur = queue.getOrNull(curr)
                queue.add(d, queue.removeAt(s)); if (cur != null) curr = queue.indexOf(cur)
                queueChanged(); ok("TS" to ts)
            }
            "Del" -> {
                val idx = r.ints("Indexes").filter { it in queue.indices }.distinct().sortedDescending()
                need(idx.isNotEmpty()) { "No such rows" }
                val cur = queue.getOrNull(curr)
                idx.forEach { queue.removeAt(it) }
                when {
                    cur != null && cur in queue -> curr = queue.indexOf(cur)
                    queue.isEmpty() -> { curr = -1; if (live == null) stop() }
                    cur != null -> { val at = minOf(curr - idx.count { it < curr }, queue.size - 1); if (state == "Play" && live == null) play(at) else curr = at }
                }
                queueChanged(); ok("msg" to "Removed ${idx.size} songs")
            }
            "List" -> {
                val from = r.int("Index").coerceIn(0, queue.size)
                val data = queue.drop(from).map { q -> jo("Top" to q.title, "Bot" to q.artist, "Song" to q.song, "File" to q.file?.let { "/$it" }, "CoverArt" to q.art) }
                val src = queue.getOrNull(maxOf(curr, 0))?.source ?: ""
                ok("Source" to src, "Src" to src, "Data" to ja(data), "Total" to queue.size, "docTotal" to true,
                    "Index" to (if (live == null && state != "Stop") curr else -1), "CurrPlay" to curr, "SrcMusicDB" to (queue.isNotEmpty() && queue.all { it.song != null }), "TS" to ts)
            }
            "SongInfo" -> {
                val q = queue.getOrNull(r.int("Index", -1))
                if (q == null) { val l = live; need(l != null) { "No such row" }; return ok("Title" to l!!.top, "Artist" to l.bot, "Source" to l.src) }
                val info = q.song?.let { Library.song(it) } ?: q.file?.let { Browser.fileInfo(it) }
                    ?: jo("Title" to q.title, "Artist" to q.artist, "Album" to q.album, "Duration" to q.duration, "CoverArt" to q.art)
                info.remove("ID"); info.put("Source", q.source)
                ok().also { o -> info.keySet().forEach { o.put(it, info.get(it)) } }
            }
            "SetTag" -> {
                val q = queue.getOrNull(r.int("Index", -1)); need(q != null) { "No such row" }
                when { q!!.song != null -> Library.setTags(q.song!!, r); q.file != null -> Browser.setFileTags(q.file, r); else -> throw Fail("This item has no tags") }
                if (r.has("Title")) q.title = r.str("Title"); if (r.has("Artist")) q.artist = r.str("Artist"); if (r.has("Album")) q.album = r.str("Album")
                queueChanged(); ok()
            }
            "Input" -> { val i = r.int("Index", -1); need(i in inputs.indices) { "No such input: $i" }
                playLive(Live(inputs[i].first, inputs[i].first, inputs[i].second, null, isInput = true)); ok() }
            "FmRadio" -> Radio.fm.play(r.int("Index", -1))
            "Dab" -> Radio.dab.play(r.int("Index", -1))
            else -> unknown(r)
        }
    }

    private fun transport(cmd: String) {
        when (cmd) {
            "Play" -> when {
                state == "Pause" -> { state = "Play"; since = now() }
                state == "Play" -> {}
                live != null -> playLive(live!!)
                else -> { need(queue.isNotEmpty()) { "The play queue is empty" }; play(curr.coerceIn(0, queue.size - 1)) }
            }
            "Pause" -> { need(state == "Play") { "Not playing" }; posMs = pos(); state = "Pause" }
            "Stop" -> stop()
            "Next", "Prev" -> {
                need(live == null && queue.isNotEmpty()) { "Not available for this source" }
                val i = when {
                    cmd == "Prev" && pos() > 3000 -> curr
                    cmd == "Prev" -> if (curr > 0) curr - 1 else if (repeat == "RM_R_ALL") queue.size - 1 else -1
                    curr < queue.size - 1 -> curr + 1
                    else -> if (repeat == "RM_R_ALL") 0 else -1
                }
                need(i >= 0) { if (cmd == "Next") "This is the last song" else "This is the first song" }
                play(i)
            }
            else -> throw Fail("Unknown play command: $cmd")
        }
    }
}

/** FM or DAB radio: presets (Left = frequency or channel, Right = name), seek, tune, play. */
class Radio(private val cmd0: String, private val air: List<Pair<String, String>>, presets: Int) {
    private val stations = air.take(presets).toMutableList()
    private var seekGen = 0
    private val fm = cmd0 == "FmRadio"

    private fun event(cmd1: String, vararg kv: Pair<String, Any?>) = jo("Cmd0" to cmd0, "Cmd1" to cmd1, "Result" to list(), *kv).also {
        if (fm) band().let { (lo, hi, step) -> it.put("FreqMin", lo).put("FreqMax", hi).put("FreqStep", step) }
    }
    private fun list() = ja(stations.map { jo("Left" to it.first, "Right" to it.second) })
    private fun tell() = Events.emit(event("List"))
    private fun name() = if (fm) "FM Radio" else "DAB"

    fun play(i: Int): JSONObject {
        need(i in stations.indices) { "No such station: $i" }
        val (left, right) = stations[i]
        Player.playLive(Player.Live(name(), right, left + if (fm) " MHz" else "", Dev.art("Radio", left), freq = hundredths(left)))
        return ok()
    }

    fun handle(r: Req): JSONObject = when (r.cmd1) {
        "List" -> event("List").put("success", true).put("msg", "OK").also { it.remove("Cmd0"); it.remove("Cmd1") }
        "Seek" -> {
            val gen = ++seekGen
            if (r.bool("Clear")) { stations.clear(); tell() }
            val todo = air.filter { it !in stations }
            // A seek here scans nothing. The stations it finds are the entries of the fixed list
            // that are not yet stored, reported as events 100 ms apart. For example, with the
            // three starting FM presets stored, the other two entries arrive at 100 and 200 ms,
            // and SeekStop follows at 350 ms.
            todo.forEachIndexed { k, st ->
                Events.emitLater(100L * k + 50) { if (gen != seekGen) null else event("Progress", "Name" to st.first) }
                Events.emitLater(100L * k + 100) { if (gen != seekGen) null else { stations += st; event("Seek", "Name" to st.second, "Freq" to st.first) } }
            }
            Events.emitLater(100L * todo.size + 150) { if (gen != seekGen) null else { seekGen++; event("SeekStop") } }
            ok()
        }
        "SeekStop" -> { seekGen++; Events.emit(event("SeekStop")); ok() }
        "Del" -> {
            val idx = (if (r.has("Indexes")) r.ints("Indexes") else listOf(r.int("Index", -1))).filter { it in stations.indices }.distinct().sortedDescending()
            need(idx.isNotEmpty()) { "No such station" }
            idx.forEach { stations.removeAt(it) }; tell(); ok()
        }
        "Add", "Set" -> {
            val i = r.int("Index", -1)
            if (r.cmd1 == "Set") need(i in stations.indices) { "No such station: $i" } else need(fm) { "Stations are added by seeking" }
            val left = if (fm && r.has("Freq")) mhz(r.int("Freq") / 10) else stations[i].first
            need(!fm || hundredths(left) in band().first..band().second) { "Frequency out of range" }
            val st = left to r.str("Name").ifBlank { left }
            if (r.cmd1 == "Set") stations[i] = st else stations += st
            tell(); ok()
        }
        "SeekUp", "TuneUp" -> {
            need(fm) { "Not available" }
            val cur = if (Player.liveSrc() == name()) Player.liveFreq() else 0
            val up = r.bool("Up", true)
            val f = if (r.cmd1 == "TuneUp") (if (cur == 0) 8750 else cur + if (up) 10 else -10).let { if (it > 10800) 8750 else if (it < 8750) 10800 else it }
                else air.map { hundredths(it.first) }.sorted().let { fs -> (if (up) fs.firstOrNull { it > cur } ?: fs.first() else fs.lastOrNull { it < cur } ?: fs.last()) }
            val st = air.firstOrNull { hundredths(it.first) == f }
            Player.playLive(Player.Live(name(), st?.second ?: mhz(f), mhz(f) + " MHz", Dev.art("Radio", mhz(f)), freq = f)); ok()
        }
        "RecordSet" -> Records.set(r, cmd0, if (fm) r.str("Freq") else stations.getOrNull(r.int("Index", -1))?.first ?: "")
        "RecordList" -> Records.list(cmd0)
        else -> unknown(r)
    }

    companion object {
        fun hundredths(mhzText: String) = ((mhzText.toDoubleOrNull() ?: 0.0) * 100).let { Math.round(it).toInt() }
        /** FM range and step in hundredths of MHz, from the setup item FM_BAND. */
        fun band() = when (Setup.value("FM_BAND")) { "US" -> Triple(8790, 10790, 20); "Japan" -> Triple(7600, 9500, 10); else -> Triple(8750, 10800, 10) }
        fun mhz(h: Int) = "%.2f".format(h / 100.0).trimEnd('0').trimEnd('.')
        /**
         * FM reception is imitated by this fixed list of five stations, and the first three are
         * the starting presets. SeekUp only lands on these frequencies. TuneUp steps between 87.50
         * and 108.00 MHz and names any frequency not in the list by its number.
         */
        val fm = Radio("FmRadio", listOf("89.1" to "Classic FM", "95.3" to "City Jazz", "98.1" to "Morning Talk", "88.1" to "Air One", "104.5" to "Night Radio"), 3)
        val dab = Radio("Dab", listOf("11D" to "Stand-in Pop", "12B" to "Stand-in News", "12C" to "Stand-in Classic"), 2)
        fun of(cmd0: String) = if (cmd0 == "Dab") dab else fm
    }
}

/** Recording schedules of FM, DAB and internet radio. */
object Records {
    private class Rec(val id: Int, val kind: String, val name: String, var time: String, var duration: Int, var active: Boolean, val target: String)
    /**
     * The schedules live only in memory and start with this one seeded FM entry. Nothing is
     * recorded when a schedule's time comes.
     */
    private val recs = mutableListOf(Rec(1, "FmRadio", "Morning Talk", "2030-01-06 07:00", 60, true, "9810"))
    private var nextId = 2
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    fun set(r: Req, kind: String, target: String): JSONObject {
        val time = r.str("Time").replace(Regex("(\\d\\d:\\d\\d):00$"), "$1")   // the app's time pickers add ":00"
        need(runCatching { LocalDateTime.parse(time, fmt) }.isSuccess) { "Time must be yyyy-MM-dd HH:mm" }
        need(r.int("Duration") > 0) { "Duration must be positive" }
        if (r.has("ID")) {
            val rec = recs.firstOrNull { it.id == r.int("ID") } ?: throw Fail("No such schedule")
            rec.time = time; rec.duration = r.int("Duration"); rec.active = r.bool("Active")
        } else {
            need(r.str("Name").isNotBlank()) { "Name is empty" }
            recs += Rec(nextId++, kind, r.str("Name"), time, r.int("Duration"), r.bool("Active"), target)
        }
        return ok()
    }
    fun items(kind: String) = recs.filter { it.kind == kind }.map { jo("ID" to it.id, "Top" to it.name, "Date" to it.time, "Duration" to it.duration, "Active" to it.active) }
    fun list(kind: String) = ok("Result" to ja(items(kind)))
    fun del(r: Req): JSONObject {
        val ids = r.idList(); need(recs.removeAll { it.id in ids }) { "No such schedule" }; return ok()
    }
}

/** The audio CD in the drive: two metadata sources, play, info, eject, rip into the library. */
object Cd {
    var inserted = true; private set
    private var srr = 0
    private val sources = listOf("CD-Text", "Stand-in CDDB")
    private val albums = listOf("HARBOUR LIVE", "Live at the Harbour")
    /**
     * No disc is read. The five tracks, their durations, both metadata sources and the album names
     * are fixed, and Eject only flips the inserted flag.
     */
    private val titles = listOf(List(5) { "Track ${it + 1}" }, listOf("Opening", "Low Tide", "Lanterns", "Fog Horn Blues", "Last Ferry"))
    private val durations = listOf(241, 305, 198, 422, 276)
    private const val ARTIST = "The Harbour Quartet"
    private val formats = listOf("WAV", "FLAC", "MP3", "AAC", "AIFF")

    private fun src(r: Req) = r.int("Source", -1).let { if (it in sources.indices) it else srr }
    private fun track(s: Int, t: Int) = jo("Track" to t, "Title" to titles[s][t - 1], "Artist" to ARTIST, "Genre" to "Jazz", "Composer" to ARTIST,
        "Mood" to "Calm", "Tempo" to "", "Year" to 2022)
    private fun item(s: Int, t: Int) = QItem(titles[s][t - 1], ARTIST, albums[s], durations[t - 1], "Audio CD", art = Dev.art("Cd", t))

    fun handle(r: Req): JSONObject {
        if (r.cmd1 == "Eject") {
            inserted = !inserted
            if (!inserted && Player.state != "Stop" && Player.queue.any { it.source == "Audio CD" }) Player.stop()
            Events.emit(jo("Cmd0" to "Dev", "AudioCd" to inserted)); Events.emit(Player.nowPlaying())
            return ok("msg" to if (inserted) "Disc loaded" else "Disc ejected")
        }
        need(inserted) { "No disc in the drive" }
        return when (r.cmd1) {
            "List" -> { srr = src(r)
                ok("Result" to ja((1..5).map { jo("Track" to it, "Top" to titles[srr][it - 1], "Bot" to ARTIST, "Art" to Dev.art("Cd", it)) }),
                    "Source" to ja(sources), "SrrIndex" to srr, "Album" to albums[srr]) }
            "Play" -> { val t = r.int("Track"); need(t in 1..5) { "No such track: $t" }
                Player.enqueue((1..5).map { item(srr, it) }, 3, t - 1); ok() }
            "Info" -> { val t = r.int("Track"); need(t in 1..5) { "No such track: $t" }
                ok("Title" to titles[srr][t - 1], "Album" to albums[srr], "AlbumArtist" to ARTIST, "Artist" to ARTIST, "Genre" to "Jazz", "Mood" to "Calm",
                    "Tempo" to "", "CoverArt" to Dev.art("Cd", t), "CdYear" to 2022, "CdNumber" to 1, "Duration" to durations[t - 1], "Track" to t, "Source" to sources[srr]) }
            "RipInfo" -> { val s = src(r); val picked = r.ints("Tracks").map { it + 1 }.filter { it in 1..5 }.ifEmpty { (1..5).toList() }
                ok("Source" to ja(sources), "SrrIndex" to s, "Formats" to ja(formats), "Format" to formats.indexOf(Setup.value("CD_FORMAT")).coerceAtLeast(0),
                    "Album" to albums[s], "AlbumArtist" to ARTIST, "CdYear" to 2022, "CdNumber" to 1, "CdTotal" to 1, "CoverArt" to Dev.art("Cd", 0),
                    "Tracks" to ja(picked.map { track(s, it) })) }
            "Rip" -> {
                val tracks = r.objs("Tracks"); need(tracks.isNotEmpty()) { "No tracks selected" }
                val ext = formats.getOrElse(r.int("Format")) { "WAV" }.lowercase()
                val album = r.str("Album").ifBlank { albums[srr] }; val aa = r.str("AlbumArtist").ifBlank { ARTIST }
                tracks.forEach { t ->
                    val n = t.int("Track"); val title = t.str("Title").ifBlank { "Track $n" }
                    val path = "HDD1/Music/$aa/$album/%02d $title.$ext".format(n)
                    Library.addSong(JSONObject(t.o.toString()).put("Title", title).put("Album", album).put("AlbumArtist", aa)
                        .put("CdYear", r.int("CD Year")).put("CdNumber", r.int("CD Number", 1)).put("CdTotal", r.int("CD Total", 1))
                        .put("Duration", durations.getOrElse(n - 1) { 200 }), path)
                    Browser.addFile(path)
                }
                Tasks.start("CD Rip", album, tracks.size, back = true, result = jo("msg" to "Ripped ${tracks.size} tracks to $album"))
                ok()
            }
            else -> unknown(r)
        }
    }
}
