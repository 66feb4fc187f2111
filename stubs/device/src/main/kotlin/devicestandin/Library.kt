/*
 * Stand-in for the music server device, for running and testing the app; it is not the device.
 * The music library: an in-memory SQLite database loaded from seed.sql (schema of PROTOCOL.md
 * section 3). Query/Song runs the app's own SQL on it read-only; the MusicDB and Playlist
 * commands select songs with parameterised SQL and change the database.
 */
package devicestandin

import org.json.JSONObject
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException

object Library {
    val CATS = listOf("Album", "AlbumArtist", "Artist", "Genre", "Composer", "Mood", "Folder")
    private val db: Connection = DriverManager.getConnection("jdbc:sqlite::memory:").also { c ->
        val text = Library::class.java.getResource("/seed.sql")!!.readText()
            .lines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
        c.createStatement().use { st -> text.split(Regex(";\\s*(\\n|$)")).map { it.trim() }.filter { it.isNotEmpty() }.forEach { st.execute(it) } }
    }
    /** Cover art set on albums and categories ("Album/3" to URL); song art lives in Song.Art. */
    private val arts = HashMap<String, String>()

    fun rows(sql: String, vararg ps: Any?): List<JSONObject> = db.prepareStatement(sql).use { st ->
        ps.forEachIndexed { i, v -> st.setObject(i + 1, v) }
        st.executeQuery().use { rs ->
            val md = rs.metaData
            buildList { while (rs.next()) add(JSONObject().also { o -> for (c in 1..md.columnCount) rs.getObject(c)?.let { o.put(md.getColumnLabel(c), it) } }) }
        }
    }
    fun exec(sql: String, vararg ps: Any?): Int = db.prepareStatement(sql).use { st -> ps.forEachIndexed { i, v -> st.setObject(i + 1, v) }; st.executeUpdate() }
    private fun insert(sql: String, vararg ps: Any?): Int { exec(sql, *ps); return rows("select last_insert_rowid() as id")[0].getInt("id") }
    private fun ints(sql: String, vararg ps: Any?) = rows(sql, *ps).map { it.getInt(it.keys().next()) }
    private fun inList(n: Int) = List(n) { "?" }.joinToString(",", "(", ")")

    fun catTable(name: String) = CATS.firstOrNull { it.equals(name, true) } ?: throw Fail("Unknown category: $name")
    fun catId(table: String, name: String): Int {
        val t = catTable(table); val n = name.trim().ifEmpty { "Unknown" }
        return ints("select rowid from $t where Name=? collate nocase", n).firstOrNull() ?: insert("insert into $t(Name) values(?)", n)
    }

    fun handle(r: Req): JSONObject = when (r.cmd0) {
        "Query" -> query(r)
        "Playlist" -> playlist(r)
        else -> musicDb(r)
    }

    /** Query/Song: the app's SQL, run read-only; rows keyed by column label, NULLs left out. */
    private fun query(r: Req): JSONObject {
        val sql = r.str("Sql").trim()
        need(Regex("^(select|with)\\b", RegexOption.IGNORE_CASE).containsMatchIn(sql)) { "Only select statements are answered" }
        db.createStatement().use { it.execute("PRAGMA query_only=1") }
        return try { ok("Result" to ja(rows(sql))) } catch (e: SQLException) { fail("SQL error: ${e.message}") }
        finally { db.createStatement().use { it.execute("PRAGMA query_only=0") } }
    }

    /** The songs a MusicDBCmd selects (Cmd2 Song|Cat|Year|All|Import, IDs, Years, CdNumbers, Filters), in the requested order. */
    fun select(r: Req): List<Int> {
        val c = mutableListOf<String>(); val p = mutableListOf<Any>()
        fun isIn(col: String, vals: List<Any>) { if (vals.isEmpty()) c += "0" else { c += "$col in ${inList(vals.size)}"; p.addAll(vals) } }
        when (r.cmd2) {
            "Song" -> isIn("Song.rowid", r.idList())
            "Cat" -> isIn("Song.${catTable(r.str("Cat"))}ID", r.idList())
            "Year" -> isIn("Song.Year", r.ints("Years"))
            "All", "Import" -> {}
            else -> throw Fail("Unknown selection: ${r.cmd2}")
        }
        // As in the app's SQL, a CD number of zero or below (an album's "[All CDs]" row) adds no CD condition.
        if (r.has("CdNumbers") && r.ints("CdNumbers").none { it <= 0 }) isIn("Song.CdNumber", r.ints("CdNumbers"))
        val times = mutableListOf<String>(); val tp = mutableListOf<Any>()
        for (f in r.objs("Filters")) when {
            f.has("Cat") -> { c += "Song.${catTable(f.str("Cat"))}ID=?"; p += f.int("ID") }
            f.has("Year") -> { c += "Song.Year=?"; p += f.int("Year") }
            f.has("SongID") -> { c += "Song.rowid=?"; p += f.int("SongID") }
            f.has("Start") || f.has("End") -> times += listOfNotNull(
                f.long("Start")?.let { tp += it; "Song.ImportTime > ?" }, f.long("End")?.let { tp += it; "Song.ImportTime <= ?" }).joinToString(" and ", "(", ")")
        }
        if (times.isNotEmpty()) { c += times.joinToString(" or ", "(", ")"); p.addAll(tp) }
        var join = ""
        val order = mutableListOf<String>()
        r.obj("CatOrder")?.let { co ->
            val t = catTable(co.str("Cat"))
            if (t != "Artist") join = " left join $t on Song.${t}ID=$t.rowid"
            order += "$t.Name COLLATE NOCASE " + if (co.int("Order") == 2) "DESC" else "ASC"
        }
        if (r.str("EtcOrder") == "Song.Year") order += "Song.Year"
        when (r.int("SongOrder")) { 1 -> order += "Song.Name COLLATE NOCASE ASC"; 2 -> order += "Song.Name COLLATE NOCASE DESC" }
        order += "Artist.Name COLLATE NOCASE, Song.AlbumID, Song.CdNumber, Song.Track, Song.rowid"
        return ints("select Song.rowid from Song left join Artist on Song.ArtistID=Artist.rowid$join" +
            (if (c.isEmpty()) "" else " where " + c.joinToString(" and ")) + " order by " + order.joinToString(), *p.toTypedArray())
    }

    private const val INFO = """select Song.rowid as ID, Song.Name as Title, Album.Name as Album, Song.AlbumID as AlbumID, Artist.Name as Artist,
        Genre.Name as Genre, AlbumArtist.Name as AlbumArtist, Composer.Name as Composer, Mood.Name as Mood, Tempo, Track, Year, CdYear,
        CdNumber, CdTotal, Duration, BitRate, SampleRate, Channel, Format, Replaygain, Path, Art as CoverArt from Song
        left join Album on Song.AlbumID=Album.rowid left join Artist on Song.ArtistID=Artist.rowid left join Genre on Song.GenreID=Genre.rowid
        left join AlbumArtist on Song.AlbumArtistID=AlbumArtist.rowid left join Composer on Song.ComposerID=Composer.rowid
        left join Mood on Song.MoodID=Mood.rowid"""

    /** Tag fields of one song (PROTOCOL.md section 2.6), or null. */
    fun song(id: Int): JSONObject? = rows("$INFO where Song.rowid=?", id).firstOrNull()
    fun songByPath(path: String): JSONObject? = rows("$INFO where Song.Path=?", path.trim('/')).firstOrNull()
    fun songPaths(): List<String> = rows("select Path from Song where Path is not null").map { it.getString("Path") }

    /** Applies changed tag fields (Title, Album|AlbumID, Artist, ..., CoverArt{ThumUrl,ImageUrl}) to one song. */
    fun setTags(id: Int, r: Req) {
        val sets = mutableListOf<String>(); val ps = mutableListOf<Any?>()
        fun set(col: String, v: Any?) { sets += "$col=?"; ps += v }
        if (r.has("Title")) set("Name", r.str("Title"))
        if (r.has("AlbumID")) set("AlbumID", r.int("AlbumID")) else if (r.has("Album")) set("AlbumID", catId("Album", r.str("Album")))
        for (k in listOf("Artist", "Genre", "AlbumArtist", "Composer", "Mood")) if (r.has(k)) set("${k}ID", catId(k, r.str(k)))
        for (k in listOf("Track", "Year", "CdYear", "CdNumber", "CdTotal")) if (r.has(k)) set(k, r.int(k))
        if (r.has("Tempo")) set("Tempo", r.str("Tempo"))
        if (r.has("Replaygain")) set("Replaygain", r.str("Replaygain"))
        r.obj("CoverArt")?.let { set("Art", it.str("ImageUrl").ifBlank { it.str("ThumUrl") }) }
        need(sets.isNotEmpty()) { "Nothing to change" }
        need(exec("update Song set ${sets.joinToString()} where rowid=?", *(ps + id).toTypedArray()) == 1) { "No such song: $id" }
    }

    /** Adds a song (CD rip, browser import, folder scan); returns its id. */
    fun addSong(t: JSONObject, path: String): Int {
        songByPath(path)?.let { return it.getInt("ID") }
        val cat = { k: String -> catId(k, t.optString(k, "Unknown")) }
        return insert("insert into Song(Name, ArtistID, AlbumID, AlbumArtistID, GenreID, ComposerID, MoodID, FolderID, Year, CdNumber, CdYear, CdTotal, " +
            "Track, Tempo, Duration, BitRate, SampleRate, Channel, Format, Path, ImportTime) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            t.optString("Title", path.substringAfterLast('/').substringBeforeLast('.')), cat("Artist"), cat("Album"),
            catId("AlbumArtist", t.optString("AlbumArtist", t.optString("Artist", "Unknown"))), cat("Genre"), cat("Composer"), cat("Mood"),
            catId("Folder", path.substringBeforeLast('/')), t.optInt("Year"), t.optInt("CdNumber", 1), t.optInt("CdYear", t.optInt("Year")),
            t.optInt("CdTotal", 1), t.optInt("Track"), t.optString("Tempo", ""), t.optInt("Duration", 200), t.optInt("BitRate", 1411),
            t.optInt("SampleRate", 44100), 2, path.substringAfterLast('.').uppercase(), path, System.currentTimeMillis() / 1000)
    }
    fun removeUnder(path: String): Int {
        val ids = ints("select rowid from Song where Path like ? escape '\\'", path.trim('/').replace("%", "\\%").replace("_", "\\_") + "/%")
        deleteSongs(ids); return ids.size
    }
    private fun deleteSongs(ids: List<Int>) {
        if (ids.isEmpty()) return
        exec("delete from PlsSong where SongID in ${inList(ids.size)}", *ids.toTypedArray())
        exec("delete from Song where rowid in ${inList(ids.size)}", *ids.toTypedArray())
    }

    private fun musicDb(r: Req): JSONObject = when (r.cmd1) {
        "Play" -> {
            val ids = select(r)
            need(ids.isNotEmpty()) { "No songs selected" }
            Player.enqueue(ids.mapNotNull(Player::libraryItem), r.int("Where")); ok()
        }
        "Info" -> when (r.cmd2) {
            "Song" -> song(r.int("ID"))?.let { it.remove("ID"); ok().also { o -> it.keySet().forEach { k -> o.put(k, it.get(k)) } } } ?: fail("No such song")
            "Album" -> albumInfo(r.int("ID"), r.int("CdNo"))
            "SetTag" -> { setTags(r.int("ID"), r); ok() }
            "SetAlbum" -> setAlbum(r)
            else -> unknown(r)
        }
        "GainSet", "GainClear" -> {
            val ids = select(r)
            need(ids.isNotEmpty()) { "No songs selected" }
            exec("update Song set Replaygain=? where rowid in ${inList(ids.size)}", if (r.cmd1 == "GainSet") "-6.50 dB" else null, *ids.toTypedArray())
            Tasks.start("ReplayGain", "${ids.size} songs", ids.size, result = jo("msg" to "ReplayGain ${if (r.cmd1 == "GainSet") "set" else "cleared"}: ${ids.size} songs"))
            ok()
        }
        "Export" -> {
            val ids = when (r.cmd2) {
                "Pls" -> r.ints("IDs").flatMap { plsSongs(it) }
                else -> select(if (r.cmd2.isEmpty()) Req(JSONObject(r.o.toString()).put("Cmd2", "All")) else r)
            }
            need(ids.isNotEmpty()) { "No songs selected" }
            val n = Browser.export(r.str("Path"), ids.mapNotNull { song(it) })
            Tasks.start("Export", "to ${r.str("Path")}", ids.size, back = true, result = jo("msg" to "Exported $n files"))
            ok()
        }
        "Del" -> {
            val ids = select(r)
            need(ids.isNotEmpty()) { "No songs selected" }
            deleteSongs(ids)
            Tasks.start("Delete", "${ids.size} songs", ids.size, result = jo("msg" to "Deleted ${ids.size} songs"))
            ok()
        }
        "SetArt" -> {
            val url = r.obj("CoverArt")?.let { it.str("ImageUrl").ifBlank { it.str("ThumUrl") } } ?: throw Fail("CoverArt missing")
            when (r.cmd2) {
                "Song" -> {
                    val ids = r.idList(); need(ids.isNotEmpty()) { "No songs selected" }
                    exec("update Song set Art=? where rowid in ${inList(ids.size)}", url, *ids.toTypedArray())
                    Tasks.start("Cover art", "${ids.size} songs", ids.size); ok()
                }
                "Album" -> { need(ints("select rowid from Album where rowid=?", r.int("ID")).isNotEmpty()) { "No such album" }
                    arts["Album/${r.int("ID")}"] = url; Tasks.start("Cover art", "Album"); ok() }
                "Cat" -> { val t = catTable(r.str("Cat")); need(ints("select rowid from $t where rowid=?", r.int("ID")).isNotEmpty()) { "No such item" }
                    arts["$t/${r.int("ID")}"] = url; ok() }
                else -> unknown(r)
            }
        }
        "Rename" -> {
            val name = r.str("Name").trim()
            need(name.isNotEmpty()) { "Name is empty" }
            val (table, id) = when (r.cmd2) { "Song" -> "Song" to r.int("ID"); "Album" -> "Album" to r.int("AlbumID", r.int("ID")); "Cat" -> catTable(r.str("Cat")) to r.int("ID"); else -> unknown(r) }
            need(exec("update $table set Name=? where rowid=?", name, id) == 1) { "No such item: $id" }
            if (table != "Song") Tasks.start("Rename", name, result = jo("msg" to "Renamed to $name"))
            ok()
        }
        "ScanDB" -> { val n = Browser.scan(r.str("Path")); ok("msg" to "Scanned $n songs") }
        "RemoveDB" -> { val n = removeUnder(r.str("Path")); ok("msg" to "Removed $n songs") }
        else -> unknown(r)
    }

    private fun albumInfo(id: Int, cd: Int): JSONObject {
        val s = rows("$INFO where Song.AlbumID=?" + (if (cd >= 1) " and Song.CdNumber=?" else "") + " order by CdNumber, Track",
            *listOfNotNull(id, cd.takeIf { it >= 1 }).toTypedArray()).firstOrNull() ?: throw Fail("No such album: $id")
        val cds = ints("select count(distinct CdNumber) from Song where AlbumID=?", id)[0]
        return ok("Album" to s.optString("Album"), "AlbumID" to id, "AlbumArtist" to s.optString("AlbumArtist", "Unknown"),
            "Genre" to s.opt("Genre"), "Year" to s.opt("Year"), "CdYear" to s.optInt("CdYear"), "CdNumber" to s.optInt("CdNumber", 1),
            "CdTotal" to maxOf(s.optInt("CdTotal", 1), cds), "CoverArt" to arts["Album/$id"])
    }

    private fun setAlbum(r: Req): JSONObject {
        val cd = r.int("CdNo")
        val where = "AlbumID=?" + if (cd >= 1) " and CdNumber=?" else ""
        val wp = listOfNotNull(r.int("ID"), cd.takeIf { it >= 1 })
        val n = ints("select count(*) from Song where $where", *wp.toTypedArray())[0]
        need(n > 0) { "No such album" }
        val sets = mutableListOf<String>(); val ps = mutableListOf<Any>()
        if (r.has("AlbumID")) { sets += "AlbumID=?"; ps += r.int("AlbumID") } else if (r.has("Album")) { sets += "AlbumID=?"; ps += catId("Album", r.str("Album")) }
        if (r.has("AlbumArtist")) { sets += "AlbumArtistID=?"; ps += catId("AlbumArtist", r.str("AlbumArtist")) }
        for (k in listOf("CdYear", "CdNumber")) if (r.has(k)) { sets += "$k=?"; ps += r.int(k) }
        need(sets.isNotEmpty()) { "Nothing to change" }
        exec("update Song set ${sets.joinToString()} where $where", *(ps + wp).toTypedArray())
        Tasks.start("Album info", "$n songs", n, result = jo("msg" to "Updated $n songs"))
        return ok()
    }

    fun plsSongs(pls: Int) = ints("select SongID from PlsSong where PlsID=? order by Seq", pls)
    private fun plsExists(pls: Int) = ints("select rowid from Pls where rowid=?", pls).isNotEmpty()
    private fun renumber(pls: Int, rowids: List<Int>) = rowids.forEachIndexed { i, rid -> exec("update PlsSong set Seq=? where rowid=?", i + 1, rid) }
    private fun plsRows(pls: Int) = ints("select rowid from PlsSong where PlsID=? order by Seq", pls)

    private fun playlist(r: Req): JSONObject = when (r.cmd1) {
        "New" -> { val name = r.str("Name").trim(); need(name.isNotEmpty()) { "Name is empty" }; ok("ID" to insert("insert into Pls(Name) values(?)", name)) }
        "Play" -> {
            val ids = r.ints("IDs").flatMap { plsSongs(it) }
            need(ids.isNotEmpty()) { "The playlist is empty" }
            Player.enqueue(ids.mapNotNull(Player::libraryItem), r.int("Where")); ok()
        }
        "Add" -> {
            val pls = r.int("PlsID"); need(plsExists(pls)) { "No such playlist: $pls" }
            val ids = select(if (r.cmd2.isEmpty()) Req(JSONObject(r.o.toString()).put("Cmd2", "Song")) else r)
            need(ids.isNotEmpty()) { "No songs selected" }
            var seq = ints("select coalesce(max(Seq),0) from PlsSong where PlsID=?", pls)[0]
            ids.forEach { exec("insert into PlsSong(PlsID, SongID, Seq) values(?,?,?)", pls, it, ++seq) }
            ok("msg" to "Added ${ids.size} songs")
        }
        "Rename" -> {
            val pls = r.int("PlsID"); val name = r.str("Name").trim()
            need(pls != 1) { "This playlist cannot be renamed" }; need(name.isNotEmpty()) { "Name is empty" }
            need(exec("update Pls set Name=? where rowid=?", name, pls) == 1) { "No such playlist: $pls" }; ok()
        }
        "Del" -> when (r.cmd2) {
            "Pls" -> {
                val ids = r.idList().filter { it != 1 }
                need(ids.isNotEmpty()) { "This playlist cannot be deleted" }
                exec("delete from PlsSong where PlsID in ${inList(ids.size)}", *ids.toTypedArray())
                exec("delete from Pls where rowid in ${inList(ids.size)}", *ids.toTypedArray()); ok()
            }
            "Song" -> {
                val pls = r.int("PlsID"); val ids = r.idList()
                need(plsExists(pls) && ids.isNotEmpty()) { "Nothing to delete" }
                exec("delete from PlsSong where PlsID=? and SongID in ${inList(ids.size)}", pls, *ids.toTypedArray())
                renumber(pls, plsRows(pls)); ok()
            }
            else -> unknown(r)
        }
        "Swap" -> {
            val pls = r.int("PlsID"); val rs = plsRows(pls).toMutableList()
            val seqs = ints("select Seq from PlsSong where PlsID=? order by Seq", pls)
            val from = seqs.indexOf(r.int("Src")); val to = seqs.indexOf(r.int("Dst"))
            need(from >= 0 && to >= 0) { "No such row" }
            rs.add(to, rs.removeAt(from)); renumber(pls, rs); ok()
        }
        else -> unknown(r)
    }
}
