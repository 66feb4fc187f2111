/*
 * Stand-in for the music server device, for running and testing the app; it is not the device.
 * The file browser: a small in-memory folder tree (the library's files on HDD1, an inbox of
 * files not yet in the library, a playlist file, an ISO image, a USB stick, SMB shares and a
 * UPnP server), with the file-manager, import, scan and tag commands the app sends, and SMB.
 */
package devicestandin

import org.json.JSONObject

object Browser {
    // Type bits (PROTOCOL.md section 2.7)
    private const val PLAY_TOP = 0x1; private const val PLAY_OPTION = 0x2; private const val PLAY_CHECK = 0x4; private const val PLAY_SELECT = 0x8
    private const val CHECK = 0x10; private const val FILEMGR = 0x20; private const val READONLY = 0x40; private const val SUB = 0x80; private const val DEV = 0x100
    private const val HDD = 0x200; private const val USB = 0x400; private const val NET = 0x1000; private const val UPNP = 0x2000
    private const val ROOT = 0x4000; private const val DIR = 0x8000; private const val SONG = 0x10000; private const val PLS = 0x20000
    private const val ISOFILE = 0x100000; private const val ISOROOT = 0x200000; private const val IMAGE = 0x400000; private const val FILE = 0x800000
    private const val SCAN = 0x1000000
    private const val DIRT = DIR or SUB or CHECK or PLAY_TOP or PLAY_OPTION or PLAY_CHECK or FILEMGR
    private const val SONGT = SONG or FILE or CHECK or PLAY_SELECT or PLAY_OPTION or PLAY_CHECK or FILEMGR

    class Node(var name: String, val type: Int, val tags: JSONObject? = null, val id: String? = null, val entries: List<String>? = null,
               val size: String? = null, val free: String? = null) {
        val kids = mutableListOf<Node>()
        val isDir get() = type and SUB != 0 && type and FILE == 0
        val isSong get() = type and SONG != 0
        fun copy(): Node = Node(name, type, tags?.let { JSONObject(it.toString()) }, id, entries, size, free).also { c -> kids.forEach { c.kids += it.copy() } }
    }

    private val root = Node("", DEV or SUB)
    private val shares = mutableMapOf<String, JSONObject>()
    private val servers = mapOf("NAS-1" to listOf("music", "backup"), "MEDIA-PC" to listOf("public"))
    private val serverUsers = mapOf("NAS-1" to ("demo" to "demo"))

    init {
        root.kids += Node("HDD1", DEV or HDD or SUB or ROOT or FILEMGR, size = "931GB", free = "512GB")
        root.kids += Node("USB1", DEV or USB or SUB or ROOT or FILEMGR, size = "29GB", free = "27GB").also { it.kids += Node("Backup", DIRT) }
        root.kids += Node("Network", NET or DEV or SUB)
        root.kids += Node("UPnP", UPNP or DEV or SUB).also { u ->
            u.kids += Node("Stand-in Media Server", UPNP or DIR or SUB, id = "0").also { s ->
                s.kids += Node("Music", UPNP or DIR or SUB or PLAY_OPTION, id = "1").also { m ->
                    listOf("Morning Dew", "Harbour Walk").forEachIndexed { i, t ->
                        m.kids += Node("$t.flac", UPNP or SONG or PLAY_SELECT or PLAY_OPTION or CHECK or PLAY_CHECK, id = "t${i + 1}",
                            tags = jo("Title" to t, "Artist" to "UPnP Artist", "Album" to "Shared Album", "Duration" to 180 + 20 * i))
                    }
                }
            }
        }
        Library.songPaths().forEach { addFile(it) }
        Library.songPaths().map { it.substringBeforeLast('/') }.distinct().forEach { find(it)?.kids?.add(Node("cover.jpg", IMAGE or FILE or CHECK or FILEMGR)) }
        val inbox = mkdirs("HDD1/Inbox")
        inbox.kids += Node("Low Tide (demo).flac", SONGT, jo("Title" to "Low Tide (demo)", "Artist" to "The Harbour Quartet", "Album" to "Demo Tapes",
            "Genre" to "Jazz", "Year" to 2023, "Track" to 1, "Duration" to 305))
        inbox.kids += Node("Sketch 2.mp3", SONGT, jo("Title" to "Sketch 2", "Artist" to "Clara Weiss", "Album" to "Demo Tapes", "Genre" to "Classical", "Year" to 2023, "Track" to 2, "Duration" to 142))
        mkdirs("HDD1/Playlists").kids += Node("Road Trip.m3u", PLS or FILE or SUB or CHECK or PLAY_TOP or PLAY_OPTION or FILEMGR,
            entries = Library.plsSongs(2).mapNotNull { Library.song(it)?.optString("Path") })
        mkdirs("HDD1/Images").kids += Node("live.iso", ISOFILE or FILE or CHECK or FILEMGR)
    }

    private fun parts(path: String) = path.split('/').filter { it.isNotEmpty() }
    fun find(path: String): Node? = parts(path).fold(root as Node?) { n, p -> n?.kids?.firstOrNull { it.name == p } }
    private fun dir(path: String) = find(path)?.takeIf { it.isDir } ?: throw Fail("No such folder: $path")
    private fun mkdirs(path: String): Node = parts(path).fold(root) { n, p -> n.kids.firstOrNull { it.name == p } ?: Node(p, DIRT).also { n.kids += it } }
    fun addFile(path: String, tags: JSONObject? = null) {
        val d = mkdirs(path.substringBeforeLast('/')); val name = path.substringAfterLast('/')
        d.kids.removeAll { it.name == name }; d.kids += Node(name, SONGT, tags)
    }
    private fun join(a: String, b: String) = (parts(a) + parts(b)).joinToString("/")

    /** Song files under [path] (itself if a file): full path to node. */
    private fun songs(path: String, recursive: Boolean = true): List<Pair<String, Node>> {
        val n = find(path) ?: throw Fail("No such file: $path")
        if (n.isSong) return listOf(parts(path).joinToString("/") to n)
        return n.kids.flatMap { k -> if (k.isSong) listOf(join(path, k.name) to k) else if (recursive && k.isDir) songs(join(path, k.name)) else emptyList() }
    }
    private fun countAll(n: Node): Pair<Int, Int> = n.kids.fold((if (n.isSong) 1 else 0) to (if (n.type and FILE != 0) 1 else 0)) { (s, f), k -> countAll(k).let { (s2, f2) -> s + s2 to f + f2 } }

    /** Tags of a file: from the library when it holds that path, else the file's own. */
    fun fileInfo(path: String): JSONObject? {
        val p = parts(path).joinToString("/")
        Library.songByPath(p)?.let { return it }
        val n = find(p)?.takeIf { it.isSong } ?: return null
        return JSONObject((n.tags ?: JSONObject()).toString()).put("Path", p).also {
            if (!it.has("Title")) it.put("Title", n.name.substringBeforeLast('.'))
            it.put("Format", n.name.substringAfterLast('.').uppercase())
        }
    }
    fun setFileTags(path: String, r: Req) {
        val p = parts(path).joinToString("/")
        Library.songByPath(p)?.let { Library.setTags(it.getInt("ID"), r); return }
        val n = find(p)?.takeIf { it.isSong } ?: throw Fail("No such file: $path")
        val t = n.tags ?: throw Fail("This file has no tags")
        for (k in r.o.keySet()) if (k !in setOf("Cmd0", "Cmd1", "Cmd2", "Path", "EventID", "Index")) t.put(k, r.raw(k))
    }
    private fun item(path: String) = fileInfo(path)?.let { QItem(it.optString("Title"), it.optString("Artist"), it.optString("Album"), it.optInt("Duration", 200), "Browser", file = path) }

    // Scan marks a song in the library, or a folder holding one.
    private fun inLibrary(n: Node, path: String) = if (n.isSong) Library.songByPath(path) != null else n.isDir && songs(path).any { Library.songByPath(it.first) != null }
    private fun entry(n: Node, path: String) = jo("Path" to n.name, "Type" to (if (inLibrary(n, path)) n.type or SCAN else n.type),
        "ID" to n.id, "Size" to n.size, "Free" to n.free, "Upnp" to n.id?.let { jo("Server" to "uuid:standin-upnp", "ID" to it) },
        "Art" to n.id?.takeIf { n.isSong }?.let { Dev.art("Service", "upnp-$it") })

    /** MusicDB/Export: copies the songs' files into a folder. */
    fun export(path: String, songs: List<JSONObject>): Int {
        val d = dir(path)
        songs.forEach { s -> val name = "${s.optString("Artist")} - ${s.optString("Title")}.${s.optString("Format", "flac").lowercase()}"
            d.kids.removeAll { it.name == name }; d.kids += Node(name, SONGT, JSONObject(s.toString()).also { it.remove("ID"); it.remove("Path") }) }
        return songs.size
    }
    /** MusicDB/ScanDB: adds every song file under the folder to the library. */
    fun scan(path: String): Int = songs(path).count { (p, _) -> Library.songByPath(p) == null && fileInfo(p)!!.let { Library.addSong(it, p); true } }

    fun handle(r: Req): JSONObject = if (r.cmd0 == "Smb") smb(r) else when (r.cmd1) {
        "Root" -> ok("Result" to ja(root.kids.map { entry(it, it.name) }))
        "Folder" -> {
            val path = r.str("Path"); val n = find(path) ?: throw Fail("No such folder: $path")
            val exts = r.str("Ext").split(',', ';', ' ', '|').map { it.trim().trimStart('.').lowercase() }.filter { it.isNotEmpty() }
            val kids = n.entries?.map { Node(it.substringAfterLast('/'), PLS or SONG or READONLY or PLAY_SELECT or PLAY_OPTION or CHECK or PLAY_CHECK) } ?: n.kids.filter { k ->
                when { r.bool("DirOnly") -> k.isDir; r.bool("Image") -> k.isDir || k.type and IMAGE != 0
                    exts.isNotEmpty() -> k.isDir || k.name.substringAfterLast('.').lowercase() in exts; else -> true } }
            ok("Result" to ja(kids.map { entry(it, join(path, it.name)) }))
        }
        "Info" -> when (r.cmd2) {
            "Bot" -> { val t = fileInfo(r.str("Path")) ?: throw Fail("No such song file")
                ok("Bot" to listOf(t.optString("Artist"), t.optString("Album")).filter { it.isNotBlank() }.joinToString(" - "), "Duration" to t.optInt("Duration")) }
            "Song" -> { val t = fileInfo(r.str("Path")) ?: throw Fail("No such song file"); t.remove("ID"); ok().also { o -> t.keySet().forEach { o.put(it, t.get(it)) } } }
            "SetTag" -> { setFileTags(r.str("Path"), r); ok() }
            "Folder" -> {
                val n = dir(r.str("Path")); val (s, f) = countAll(n)
                Tasks.start("Folder info", n.name, result = jo("SongCnt" to s, "SongSize" to "${s * 9}MB", "FileCnt" to f, "FileSize" to "${f * 9}MB")); ok()
            }
            else -> unknown(r)
        }
        "Play" -> {
            val root = r.str("Root"); val dirs = r.strs("Dirs"); val files = r.strs("Files")
            val picked = if (dirs.isEmpty() && files.isEmpty()) songs(root, r.bool("SubDir")) else
                files.flatMap { songs(join(root, it), false) } + dirs.flatMap { songs(join(root, it), r.bool("SubDir")) }
            Player.enqueue(picked.mapNotNull { item(it.first) }, r.int("Where")); ok()
        }
        "Pls" -> {
            val n = find(r.str("Path"))?.takeIf { it.entries != null } ?: throw Fail("No such playlist file")
            val idx = r.ints("Indexes"); val e = if (idx.isEmpty()) n.entries!! else idx.mapNotNull { n.entries!!.getOrNull(it) }
            Player.enqueue(e.mapNotNull { item(it) }, r.int("Where")); ok()
        }
        "Upnp" -> {
            val ids = r.objs("Items").map { it.obj("Upnp")?.str("ID") ?: it.str("ID") }
            val found = mutableListOf<QItem>()
            fun walk(n: Node) { n.kids.forEach { k -> if (k.isSong && k.id in ids) k.tags?.let { t -> found += QItem(t.optString("Title"), t.optString("Artist"),
                t.optString("Album"), t.optInt("Duration"), "UPnP", art = Dev.art("Service", "upnp-${k.id}")) }; walk(k) } }
            walk(find("UPnP")!!); Player.enqueue(found, r.int("Where")); ok()
        }
        "Copy" -> {
            val src = r.str("SrcPath"); val from = dir(src); val names = r.strs("SrcPaths")
            val nodes = names.map { nm -> from.kids.firstOrNull { it.name == nm } ?: throw Fail("No such file: $nm") }
            if (r.bool("Delete")) from.kids.removeAll(nodes) else {
                val to = dir(r.str("DstPath"))
                need(to !== from) { "Source and destination are the same folder" }
                nodes.forEach { nd ->
                    val clash = to.kids.firstOrNull { it.name == nd.name }
                    need(clash == null || r.bool("Overwrite")) { "${nd.name} already exists" }
                    to.kids.remove(clash); to.kids += nd.copy()
                }
                if (r.bool("Move")) from.kids.removeAll(nodes)
            }
            val what = if (r.bool("Delete")) "Delete" else if (r.bool("Move")) "Move" else "Copy"
            Tasks.start(what, src, nodes.size, back = true, result = jo("msg" to "$what: ${nodes.size} items")); ok()
        }
        "Rename" -> {
            val src = r.str("Src"); val n = find(src) ?: throw Fail("No such file: $src"); val dst = r.str("Dst").trim()
            need(dst.isNotEmpty() && '/' !in dst) { "Invalid name" }
            need(find(src.substringBeforeLast('/', ""))!!.kids.none { it.name == dst }) { "$dst already exists" }
            n.name = dst; ok()
        }
        "CreateFolder" -> {
            val path = r.str("Path"); val parent = dir(path.substringBeforeLast('/', "")); val name = path.substringAfterLast('/')
            need(name.isNotBlank() && parent !== root && parent.kids.none { it.name == name }) { "Cannot create $path" }
            parent.kids += Node(name, DIRT); ok()
        }
        "Import" -> {
            val picked = r.strs("Paths").flatMap { songs(join(r.str("Root"), it)) }
            need(picked.isNotEmpty()) { "No song files selected" }
            picked.forEach { (p, _) ->
                val t = fileInfo(p)!!
                if (r.bool("Folder")) t.put("Artist", p.substringBeforeLast('/').substringAfterLast('/'))
                val dest = if (r.bool("Copy")) "HDD1/Music/${t.optString("Artist", "Unknown")}/${t.optString("Album", "Unknown")}/${p.substringAfterLast('/')}" else p
                if (dest != p) addFile(dest, JSONObject(t.toString()).also { it.remove("ID"); it.remove("Path") })
                Library.addSong(t, dest)
            }
            Tasks.start("Import", r.str("Root"), picked.size, back = true, result = jo("msg" to "Imported ${picked.size} songs")); ok()
        }
        "Convert" -> {
            val fmt = r.str("Format").lowercase()
            need(fmt in setOf("caf", "wav", "aiff", "flac", "m4a", "mp3", "ogg", "wma")) { "Unknown format: $fmt" }
            val picked = r.strs("Paths").flatMap { songs(join(r.str("Root"), it)) }
            need(picked.isNotEmpty()) { "No song files selected" }
            picked.forEach { (p, _) -> addFile(p.substringBeforeLast('.') + ".$fmt", fileInfo(p)!!.also { it.remove("ID"); it.remove("Path"); it.remove("Format") }) }
            Tasks.start("Convert", fmt, picked.size, back = true, result = jo("msg" to "Converted ${picked.size} files")); ok()
        }
        "ReplayGain", "SetArt" -> {
            val picked = (if (r.cmd1 == "SetArt") r.strs("SongFiles") else r.strs("Paths")).flatMap { songs(join(r.str("Root"), it)) }
            need(picked.isNotEmpty()) { "No song files selected" }
            val change = if (r.cmd1 == "SetArt") jo("CoverArt" to (r.obj("CoverArt")?.o ?: throw Fail("CoverArt missing")))
                else jo("Replaygain" to if (r.cmd2 == "Set") "-6.50 dB" else "")
            picked.forEach { (p, _) -> setFileTags(p, Req(change)) }
            Tasks.start(r.cmd1, r.str("Root"), picked.size, result = jo("msg" to "${picked.size} files")); ok()
        }
        "IsoMount" -> {
            val p = r.str("Path"); need(find(p)?.type?.and(ISOFILE) == ISOFILE) { "Not an ISO image: $p" }
            val name = "ISO " + p.substringAfterLast('/').substringBeforeLast('.')
            need(root.kids.none { it.name == name }) { "Already mounted" }
            root.kids += Node(name, ISOROOT or DEV or SUB or FILEMGR or READONLY).also { iso -> listOf("Overture", "Finale").forEachIndexed { i, t ->
                iso.kids += Node("%02d $t.wav".format(i + 1), SONG or FILE or CHECK or PLAY_SELECT or PLAY_OPTION or PLAY_CHECK,
                    jo("Title" to t, "Artist" to "ISO Ensemble", "Album" to "Live ISO", "Track" to i + 1, "Duration" to 260)) } }
            ok()
        }
        "IsoUnMount" -> {
            val p = r.str("Path"); val name = parts(p).first().let { if (it.startsWith("ISO ")) it else "ISO " + p.substringAfterLast('/').substringBeforeLast('.') }
            need(root.kids.removeAll { it.name == name }) { "Not mounted: $p" }; ok()
        }
        else -> unknown(r)
    }

    private fun smb(r: Req): JSONObject = when (r.cmd1) {
        "Workgroup" -> ok("Result" to ja(listOf("WORKGROUP")))
        "Server" -> ok("Result" to ja(servers.keys.map { jo("Server" to it, "IP" to "127.0.0.1") }))
        "Share" -> {
            val server = r.str("Server"); val list = servers[server] ?: throw Fail("No such server: $server")
            serverUsers[server]?.let { (u, p) -> need(r.str("User") == u && r.str("Password") == p) { "Login failed" } }
            ok("Result" to ja(list))
        }
        "Info" -> shares[r.str("Name")]?.let { info -> ok().also { o -> info.keySet().forEach { o.put(it, info.get(it)) } } } ?: fail("No such share")
        "Set" -> {
            val share = r.str("Share"); need(servers[r.str("Server")]?.contains(share) == true) { "No such share: $share" }
            val nick = r.str("Nickname").ifBlank { share }
            val net = find("Network")!!
            if (r.has("Name")) { shares.remove(r.str("Name")); net.kids.removeAll { it.name == r.str("Name") } }
            shares[nick] = jo("Server" to r.str("Server"), "IpAddr" to r.str("IpAddr"), "Workgroup" to r.str("Workgroup"), "User" to r.str("User"),
                "Password" to r.str("Password"), "Share" to share, "Nickname" to nick)
            net.kids.removeAll { it.name == nick }
            net.kids += Node(nick, NET or DIR or SUB or FILEMGR).also { it.kids += Node("Live Session.flac", SONGT, jo("Title" to "Live Session", "Artist" to r.str("Server"), "Album" to share, "Duration" to 333)) }
            ok()
        }
        "Del" -> { val n = r.str("Name"); need(shares.remove(n) != null) { "No such share: $n" }; find("Network")!!.kids.removeAll { it.name == n }; ok() }
        else -> unknown(r)
    }
}
