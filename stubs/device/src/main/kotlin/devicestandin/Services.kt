/*
 * Stand-in for the music server device, for running and testing the app; it is not the device.
 * Internet services with a small made-up catalogue of their own: Airable-style menus (internet
 * radio, podcasts, Deezer with a login form, a service with a web login page), Qobuz (login, search, categories, favourites, user
 * playlists) and the cover-art web search. Logins only check the user/password held here
 * (demo / demo). Nothing is fetched from anywhere.
 */
package devicestandin

import org.json.JSONObject

object Services {
    const val USER = "demo"
    const val PASS = "demo"

    // ---- Airable: menus addressed by opaque "stub:" URLs ----
    private const val DIR = 1; private const val TRACK = 4; private const val PROGRAM = 8; private const val RADIO = 16; private const val PLAY = 64; private const val ART = 128; private const val LOGOUT = 256
    private const val PAGE = 4
    private val airLogged = mutableSetOf<Int>()
    private val favourites = mutableListOf("j1")
    private val stations = mapOf("j1" to ("Jazz 24 Stand-in" to "jazz"), "j2" to ("Blue Note Radio" to "jazz"), "j3" to ("Late Night Jazz" to "jazz"),
        "j4" to ("Swing Street" to "jazz"), "j5" to ("Bebop Central" to "jazz"), "n1" to ("World News Stand-in" to "news"), "n2" to ("Talk Today" to "news"))
    private val programs = mapOf("pr1" to ("News at Noon" to "news"))
    private val episodes = mapOf("p1" to listOf("Episode 1: Tape Machines" to 1520, "Episode 2: Vinyl" to 1740), "p2" to listOf("Pilot" to 900))
    private val shows = mapOf("p1" to "Sound Stories", "p2" to "Studio Notes")
    private val deezerTracks = listOf("Midnight Drive" to "Neon Avenue", "Sunrise" to "Neon Avenue", "Paper Boats" to "Lena Fox")

    private fun dir(top: String, url: String, icon: String = "") = jo("Top" to top, "Url" to url, "Type" to DIR, "Icon" to icon)
    private fun station(id: String) = stations[id]!!.let { (name, genre) ->
        jo("Top" to name, "Url" to "stub:/2/station/$id", "Type" to (RADIO or PLAY), "Icon" to "program", "Art" to Dev.art("Service", id), "Bot1" to genre,
            "Acts" to ja(listOf(if (id in favourites) jo("Name" to "Remove from Radio favorites", "Url" to "stub:/2/fav/del/$id")
                else jo("Name" to "Add to Radio favorites", "Url" to "stub:/2/fav/add/$id"), jo("Name" to "Report a problem", "Url" to "stub:/2/report/$id"))))
    }
    private fun program(id: String) = programs[id]!!.let { (name, genre) ->
        jo("Top" to name, "Url" to "stub:/2/program/$id", "Type" to (PROGRAM or PLAY), "Icon" to "program", "Art" to Dev.art("Service", id), "Bot1" to genre)
    }
    private fun track(top: String, bot: String, url: String, time: Int, id: String) =
        jo("Top" to top, "Bot1" to bot, "Url" to url, "Type" to (TRACK or PLAY), "Icon" to "track", "Time" to time, "Art" to Dev.art("Service", id), "ID" to id)

    /** A listing page: items from [from], [PAGE] at a time, Next pointing at the rest ([url] keeps the page's query). */
    private fun page(name: String, type: Int, items: List<JSONObject>, url: String, from: Int) =
        ok("Name" to name, "Type" to type, "Result" to ja(items.drop(from).take(PAGE)),
            "Next" to (if (from + PAGE < items.size) "${url}from=${from + PAGE}" else ""))

    private fun airable(r: Req): JSONObject {
        val type = r.int("Type")
        if (r.cmd1 == "Auth") { need(type in listOf(2, 3, 4, 6)) { "Unknown service: $type" }; return ok() }
        if (r.cmd1 == "Play") {
            val tracks = r.objs("Tracks"); need(tracks.isNotEmpty()) { "Nothing to play" }
            val src = mapOf(2 to "Internet Radio", 3 to "Podcasts", 4 to "Hi-Fi Stream", 6 to "Deezer")[r.int("SvcType")] ?: "Internet Service"
            if (r.int("Type") and (RADIO or PROGRAM) != 0) Player.playLive(Player.Live(src, tracks[0].str("Top"), r.str("Bot1"), tracks[0].str("Art").ifBlank { null }))
            else Player.enqueue(tracks.map { QItem(it.str("Top"), r.str("Bot1"), it.str("Album"), 240, src, art = it.str("Art").ifBlank { r.str("Art") }.ifBlank { null }) }, r.int("Where"))
            return ok()
        }
        if (r.cmd1 == "RecordSet") return Records.set(r, "Airable", r.str("Url"))
        need(r.cmd1 == "Url") { "Unknown command Airable/${r.cmd1}" }
        val full = r.str("Url").ifBlank { "stub:/$type" }
        val path = full.substringBefore('?')
        val q = full.substringAfter('?', "").split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        val from = q["from"]?.toIntOrNull() ?: 0
        val url = q.filterKeys { it != "from" }.entries.joinToString("", "$path?") { "${it.key}=${it.value}&" }
        val parts = path.removePrefix("stub:/").split('/')
        need(parts[0].toIntOrNull() == type) { "Unknown URL for service $type: $full" }
        if (type == 4 || type == 6) {
            if (r.has("User")) { need(r.str("User") == USER && r.str("Pass") == PASS) { "Login failed" }; airLogged += type }
            // Type 4 signs in on a web page (the app loads Url in a WebView after sending the credentials with SaveAuth).
            if (type !in airLogged) return ok("Login" to true, "User" to "", "Pass" to "", "Url" to if (type == 4) "http://127.0.0.1:${Dev.httpPort}/weblogin/4" else "stub:/6")
        }
        return when (type) {
            2 -> when (parts.getOrNull(1)) {
                null -> page("Internet Radio", DIR, listOf(dir("Genres", "stub:/2/genres"), dir("Favorites", "stub:/2/favorites", "favor"),
                    dir("Search", "stub:/2/search", "search"), dir("Recordings", "stub:/2/records", "rec_list")), url, from)
                "genres" -> if (parts.size == 2) page("Genres", DIR, stations.values.map { it.second }.distinct().map { dir(it.replaceFirstChar(Char::uppercase), "stub:/2/genres/$it") }, url, from)
                    else programs.filterValues { it.second == parts[2] }.keys.map(::program).let { progs ->
                        page(parts[2].replaceFirstChar(Char::uppercase), RADIO or PLAY or (if (progs.isEmpty()) 0 else PROGRAM),
                            stations.filterValues { it.second == parts[2] }.keys.map(::station) + progs, url, from) }
                "favorites" -> page("Favorites", RADIO or PLAY, favourites.map(::station), url, from)
                "search" -> if (!q.containsKey("q")) ok("Form" to true, "Url" to "stub:/2/search", "Desc" to "Search radio", "Ok" to "Search",
                        "Inputs" to ja(listOf(jo("Type" to "text", "Name" to "Keyword", "Key" to "q", "Required" to true))))
                    else page("Search: ${q["q"]}", RADIO or PLAY, stations.filterValues { it.first.contains(q["q"]!!, true) }.keys.map(::station), url, from)
                "records" -> page("Recordings", 512, Records.items("Airable").map { it.put("Type", 512).put("Icon", "rec") }, url, from)
                "fav" -> { val id = parts.getOrNull(3) ?: ""; need(id in stations) { "No such station" }
                    if (parts[2] == "add") { if (id !in favourites) favourites += id; ok("Desc" to "Added to favorites") } else { favourites.remove(id); ok("Desc" to "Removed from favorites") } }
                "report" -> { val id = parts.getOrNull(2) ?: ""; need(id in stations) { "No such station" }
                    if (!q.containsKey("reason")) ok("Form" to true, "Url" to "stub:/2/report/$id", "Desc" to "Report a problem", "Ok" to "Send", "Inputs" to ja(listOf(
                        jo("Type" to "select", "Name" to "Problem", "Key" to "reason", "Names" to ja(listOf("No sound", "Wrong name")), "Keys" to ja(listOf("silent", "name"))),
                        jo("Type" to "hidden", "Name" to "remote app", "Key" to "from"))))
                    else ok("Desc" to "Reported ${stations[id]!!.first}: ${q["reason"]} (from ${java.net.URLDecoder.decode(q["from"] ?: "", "UTF-8")})") }
                "station" -> page(stations[parts[2]]?.first ?: throw Fail("No such station"), RADIO or PLAY, listOf(station(parts[2])), url, from)
                else -> throw Fail("No such page: $full")
            }
            3 -> if (parts.size == 1) page("Podcasts", DIR, shows.map { (id, n) -> dir(n, "stub:/3/$id") }, url, from)
                else page(shows[parts[1]] ?: throw Fail("No such show"), TRACK or PLAY, episodes[parts[1]]!!.mapIndexed { i, (t, s) ->
                    track(t, shows[parts[1]]!!, "stub:/3/${parts[1]}/$i", s, "${parts[1]}e$i") }, url, from)
            4, 6 -> when (parts.getOrNull(1)) {
                null -> page(if (type == 4) "Hi-Fi Stream" else "Deezer", DIR, listOf(dir("My Tracks", "stub:/$type/tracks", "song"), jo("Top" to "Logout", "Url" to "stub:/$type/logout", "Type" to (DIR or LOGOUT), "Icon" to "logout")), url, from)
                "tracks" -> page("My Tracks", TRACK or PLAY or ART, deezerTracks.mapIndexed { i, (t, a) -> track(t, a, "stub:/$type/track/$i", 200 + i, "dz$i").put("Codec", "FLAC") }, url, from)
                "logout" -> { airLogged -= type; ok("Desc" to "Logged out") }
                else -> throw Fail("No such page: $full")
            }
            else -> throw Fail("Unknown service: $type")
        }
    }

    // ---- Qobuz ----
    private const val Q_ARTIST = 0x1; private const val Q_ALBUM = 0x2; private const val Q_TRACK = 0x4; private const val Q_PLAYLIST = 0x8
    private class QEntity(val id: String, val type: Int, val top: String, val bot: String, val genre: String = "", val kids: MutableList<String> = mutableListOf(), val time: Int = 0)
    private val cat = (listOf(
        QEntity("qa1", Q_ARTIST, "Aurora Lane", "", kids = mutableListOf("ql1")), QEntity("qa2", Q_ARTIST, "The Harbour Quartet", "", kids = mutableListOf("ql2", "ql3")),
        QEntity("ql1", Q_ALBUM, "Northern Lights (Hi-Res)", "Aurora Lane", "g1", mutableListOf("qt1", "qt2")),
        QEntity("ql2", Q_ALBUM, "Harbour Nights", "The Harbour Quartet", "g2", mutableListOf("qt3", "qt4")),
        QEntity("ql3", Q_ALBUM, "Fog and Brass", "The Harbour Quartet", "g21", mutableListOf("qt5")),
        QEntity("qt1", Q_TRACK, "First Light", "Aurora Lane", "g1", time = 215), QEntity("qt2", Q_TRACK, "Snowfield", "Aurora Lane", "g1", time = 242),
        QEntity("qt3", Q_TRACK, "Harbour Lights", "The Harbour Quartet", "g2", time = 301), QEntity("qt4", Q_TRACK, "Low Tide", "The Harbour Quartet", "g2", time = 305),
        QEntity("qt5", Q_TRACK, "Brass Fog", "The Harbour Quartet", "g21", time = 280),
        QEntity("qp1", Q_PLAYLIST, "Jazz Essentials", "Qobuz", "g2", mutableListOf("qt3", "qt5")),
        QEntity("qp2", Q_PLAYLIST, "Morning Pop", "Qobuz", "g1", mutableListOf("qt1", "qt2")),
        // An album longer than the app's page of 50, so its tracks come in two pages.
        QEntity("ql4", Q_ALBUM, "Sixty Miniatures", "Aurora Lane", "g1", MutableList(60) { "qm${it + 1}" }),
    ) + List(60) { QEntity("qm${it + 1}", Q_TRACK, "Miniature ${it + 1}", "Aurora Lane", "g1", time = 61 + it) }).associateBy { it.id }.toMutableMap()
    private val genres = mapOf("" to listOf("g1" to "Pop", "g2" to "Jazz"), "g2" to listOf("g21" to "Cool Jazz"))
    private val favs = mutableListOf("ql2", "qt1", "qa1")
    private val userLists = mutableListOf("qu1")
    private var nextList = 2
    private var qLogged = false

    fun qobuzUser() = if (qLogged) USER else null
    fun qobuzLogout() { qLogged = false }

    init { cat["qu1"] = QEntity("qu1", Q_PLAYLIST, "My Mix", "demo", kids = mutableListOf("qt1", "qt4")) }

    /** An item's Type is its category bit with the source and menu bits of the list it is in ([src]), which the app navigates by. */
    private fun qItem(e: QEntity, src: Int) = jo("ID" to e.id, "Top" to e.top, "Bot1" to e.bot, "Type" to (e.type or src), "Art" to Dev.art("Service", e.id),
        "Time" to e.time.takeIf { it > 0 }, "Album" to e.takeIf { it.type == Q_TRACK }?.let { t -> cat.values.firstOrNull { it.type == Q_ALBUM && t.id in it.kids }?.top },
        "Genre" to genres.values.flatten().firstOrNull { it.first == e.genre }?.second)
    private fun qList(r: Req, items: List<QEntity>, parent: QEntity? = null, src: Int = r.int("Type") and 0x1FF0): JSONObject {
        val start = r.int("Start"); val count = r.int("Count", 50).coerceAtLeast(1)
        return ok("Start" to start + minOf(count, maxOf(items.size - start, 0)), "Total" to items.size, "Result" to ja(items.drop(start).take(count).map { qItem(it, src) }),
            "Art" to parent?.let { Dev.art("Service", it.id) }, "Album" to parent?.takeIf { it.type == Q_ALBUM }?.top,
            "Genre" to parent?.let { p -> genres.values.flatten().firstOrNull { it.first == p.genre }?.second })
    }
    private fun ent(id: String) = cat[id] ?: throw Fail("No such item: $id")
    private fun userList(id: String) = ent(id).also { need(id in userLists) { "Not your playlist: $id" } }

    private fun qobuz(r: Req): JSONObject {
        if (r.cmd1 == "Login") {
            if (r.has("User")) { need(r.str("User") == USER && r.str("Pass") == PASS) { "Login failed" }; qLogged = true; return ok("Login" to false, "Desc" to "Logged in as $USER") }
            return ok("Login" to !qLogged, "User" to if (qLogged) USER else "", "Pass" to "")
        }
        need(qLogged) { "Please log in to Qobuz" }
        val kind = r.int("Type") and 0xF
        val byKind = { k: Int -> cat.values.filter { it.type == k && it.id !in userLists } }
        return when (r.cmd1) {
            "Search" -> { val s = r.str("Str"); need(s.isNotBlank()) { "Enter a keyword" }
                qList(r, byKind(if (kind == 0) Q_ALBUM else kind).filter { it.top.contains(s, true) || it.bot.contains(s, true) }) }
            "Cat" -> { val e = ent(r.str("ID")); qList(r, e.kids.map(::ent), e) }
            "Recommend" -> {
                val g = r.str("GenreID")
                val list = byKind(if (r.int("Type") and 0x200 != 0) Q_PLAYLIST else Q_ALBUM).filter { g.isEmpty() || it.genre.startsWith(g) }
                qList(r, when (r.str("ID")) { "best-sellers", "most-streamed" -> list.sortedBy { it.top }; "new-releases", "last-created" -> list.reversed(); else -> list })
            }
            // Genres are typed Recommend | album menu | genre menu (0x520): the app's genre path goes on by those bits.
            "Genre" -> { val gs = genres[r.str("ID")] ?: emptyList()
                ok("Start" to gs.size, "Total" to gs.size, "Result" to ja(gs.map { (id, n) -> jo("ID" to id, "Top" to n, "Type" to 0x520) })) }
            "Favorite" -> qList(r, favs.map(::ent).filter { it.type == kind || (r.int("Type") and 0x800 != 0 && it.type == Q_ARTIST) ||
                (r.int("Type") and 0x100 != 0 && it.type == Q_ALBUM) || (r.int("Type") and 0x1000 != 0 && it.type == Q_TRACK) })
            "Playlist" -> qList(r, userLists.map(::ent), src = 0x80)
            "Add" -> when (r.cmd2) {
                "Favorite" -> { r.strs("IDs").forEach { ent(it); if (it !in favs) favs += it }; ok() }
                "Track" -> { val l = userList(r.str("ID")); r.strs("IDs").forEach { ent(it); l.kids += it }; ok() }
                "Playlist" -> { val n = r.str("Name").trim(); need(n.isNotEmpty()) { "Name is empty" }
                    val id = "qu${nextList++}"; cat[id] = QEntity(id, Q_PLAYLIST, n, r.str("Desc").ifBlank { USER }); userLists += id; ok("ID" to id) }
                else -> unknown(r)
            }
            "Del" -> when (r.cmd2) {
                "Favorite" -> { need(favs.removeAll(r.strs("IDs").toSet())) { "Not a favourite" }; ok() }
                "Playlist" -> { userList(r.str("ID")); userLists.remove(r.str("ID")); cat.remove(r.str("ID")); ok() }
                "Track" -> { val l = userList(r.str("ID")); l.kids.removeAll(r.strs("IDs").toSet()); ok("Total" to l.kids.size) }
                else -> unknown(r)
            }
            "Play" -> {
                val tracks = r.objs("Tracks"); need(tracks.isNotEmpty()) { "Nothing to play" }
                Player.enqueue(tracks.map { t -> val e = cat[t.str("ID")]
                    QItem(t.str("Top").ifBlank { e?.top ?: "" }, t.str("Bot1").ifBlank { e?.bot ?: "" }, r.str("Album"), t.int("Time", e?.time ?: 240), "Qobuz",
                        art = r.str("Art").ifBlank { Dev.art("Service", t.str("ID")) }) }, r.int("Where"))
                ok()
            }
            else -> unknown(r)
        }
    }

    /** Etc/CoverArt/Search: a few picture URLs on the stand-in's image port, as many as the keyword asks. */
    private fun coverSearch(r: Req): JSONObject {
        val key = (r.str("Search1") + " " + r.str("Search2")).trim()
        need(key.isNotEmpty()) { "Enter a keyword" }
        val site = r.str("Site").ifBlank { "Google" }
        val n = 1 + key.length % 4
        return ok("Urls" to ja((1..n).map { jo("Image" to Dev.art("Search", "$site-$it.png"), "Thum" to Dev.art("Search", "$site-$it-thumb.png")) }))
    }

    fun handle(r: Req): JSONObject = when (r.cmd0) {
        "Airable" -> airable(r)
        "Qobuz" -> qobuz(r)
        else -> coverSearch(r)
    }
}
