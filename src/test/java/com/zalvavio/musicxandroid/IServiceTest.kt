/*
 * Robolectric tests that drive the i-Service screens as a user would: the drawer's service menu,
 * row taps and long presses, each row's popup menu, the right drawer and forms shown in the
 * fragment's overlayWindow. The top-level helpers share one pattern: find a view in the
 * IServiceFragment now on top, act on it, then call idle so replies reach the views before
 * anything is asserted. AirableServiceTest covers the services reached through Airable commands,
 * and QobuzServiceTest covers Qobuz. Both check the outcome in the UI and in the replies of
 * StandIn.post, and several undo their changes at the end.
 */
package com.zalvavio.musicxandroid

import android.os.Looper
import android.view.Menu
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.IServiceFragment
import com.zalvavio.musicxandroid.fragment.MusicDBFragment
import com.zalvavio.musicxandroid.fragment.view.FormView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The i-Service screens as a user drives them: drawer menu, rows, "more" popups, the right drawer, overlay forms.

private fun frag(a: MainActivity) = StandIn.topFragment(a) as IServiceFragment
/**
 * frag casts whatever fragment is on top, so these helpers fail with ClassCastException when the
 * top screen is not an IServiceFragment. Each looks its view up again because opening a directory
 * puts a new fragment on top.
 */
private fun list(a: MainActivity) = frag(a).requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
private fun title(a: MainActivity) = frag(a).requireView().findViewById<TextView>(R.id.textviewTitle).text.toString()
/**
 * Order matters: the wait lets every running HttpRequestPostJson finish first, and idling the main
 * looper afterwards runs the work queued there before the caller reads views.
 */
private fun idle() { StandIn.waitUntil("the replies") { !HttpRequestPostJson.isAnyInProgress() }; shadowOf(Looper.getMainLooper()).idle() }
/**
 * Titles of the current rows, read after idle so the latest reply is shown.
 */
private fun rows(a: MainActivity): List<String> { idle(); return StandIn.rowTitles(list(a)) }
/**
 * Latest toast text after idle, or null when no toast has been shown.
 */
private fun toast(): String? { idle(); return ShadowToast.getTextOfLatestToast()?.toString() }

/** The row showing [t], scrolled into view. */
private fun row(a: MainActivity, t: String): View {
    // Searches the adapter rather than the bound rows, since a row off screen has no view holder;
    // first throws when no item's top equals t.
    idle()
    val ad = frag(a).mAdapter
    val i = (0 until ad.itemCount).first { ad.getItem(it)!!.top == t }
    // Scrolling and idling binds the row, which the !! below relies on.
    list(a).scrollToPosition(i); idle()
    return list(a).findViewHolderForAdapterPosition(i)!!.itemView
}
/**
 * A tap on span1 that waits only for requests, for taps that play, check or log out without
 * pushing a screen.
 */
private fun tap(a: MainActivity, t: String) { row(a, t).findViewById<View>(R.id.span1).performClick(); idle() }
private fun open(a: MainActivity, t: String) {
    val before = StandIn.topFragment(a)
    row(a, t).findViewById<View>(R.id.span1).performClick()
    // Compares by identity, so a new fragment of the same class counts; opening a directory pushes
    // another IServiceFragment.
    StandIn.waitUntil("$t opened") { StandIn.topFragment(a) !== before }; idle()
}
private fun back(a: MainActivity) { a.onBackPressed(); idle() }

/** Opens the row's "more" popup and picks [id] in it; returns the titles it showed. */
private fun more(a: MainActivity, t: String, id: Int): List<String> {
    // Uses imageMoreP when it is visible and falls back to imageMore otherwise.
    val r = row(a, t)
    (r.findViewById<View>(R.id.imageMoreP).takeIf { it.visibility == View.VISIBLE } ?: r.findViewById(R.id.imageMore)).performClick()
    // The popup's menu lives in a NavigationView inside the latest PopupWindow Robolectric
    // recorded.
    val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        .findViewById<NavigationView>(R.id.popupNavigationView).menu
    // Titles are read before the pick, since the action may close the popup or change the screen.
    return shown(menu).also { menu.performIdentifierAction(id, 0); idle() }
}
/** Opens the screen's right drawer (top context menu) and picks [id]; returns the titles it showed. */
private fun topMenu(a: MainActivity, id: Int): List<String> {
    // The top context menu button opens the activity's navigationViewRight; the item is picked
    // without waiting for the drawer to open.
    frag(a).requireView().findViewById<View>(R.id.topContextMenu).performClick()
    val menu = a.findViewById<NavigationView>(R.id.navigationViewRight).menu
    return shown(menu).also { menu.performIdentifierAction(id, 0); idle() }
}
/**
 * Visible item titles in menu order, used to compare the menus offered.
 */
private fun shown(m: Menu) = (0 until m.size()).map { m.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }

/**
 * Forms appear inside this FrameLayout, and GONE on it means the form was closed.
 */
private fun overlay(a: MainActivity) = frag(a).requireView().findViewById<FrameLayout>(R.id.overlayWindow)
private fun formTitle(a: MainActivity) = overlay(a).findViewById<TextView>(R.id.dialog_title).text.toString()
/**
 * Looks up a form control by entry key; fails when no entry has the key or the entry has no child
 * view.
 */
private fun entry(a: MainActivity, key: String) =
    overlay(a).findViewById<FormView>(R.id.formScrollView).allFormEntries.first { it.key == key }.childView!!
/**
 * Only sets the text; nothing is sent until apply.
 */
private fun fill(a: MainActivity, key: String, v: String) = entry(a, key).findViewById<EditText>(R.id.text_edit).setText(v)
private fun pick(a: MainActivity, key: String, i: Int) { entry(a, key).findViewById<Spinner>(R.id.spinner_view).setSelection(i); idle() }
private fun apply(a: MainActivity) { overlay(a).findViewById<Button>(R.id.dialog_apply_btn).performClick(); idle() }
/**
 * Fills the Login and Password entries and applies the form.
 */
private fun login(a: MainActivity, user: String, pass: String) { fill(a, "Login", user); fill(a, "Password", pass); apply(a) }

/** Opens the signed-out service of [type]: its login form refuses a wrong password, then a reopened form signs in. */
private fun refusedThenSignedIn(a: MainActivity, type: Int) {
    openService(a, type)
    assertEquals("Login", formTitle(a))
    login(a, "demo", "wrong")
    assertEquals("Login failed", toast())
    openService(a, type)
    login(a, "demo", "demo")
}

/** Drawer → i-Service → the service of [type], as the user picks it. */
private fun openService(a: MainActivity, type: Int) {
    // Service items exist only once the Dev event is stored and Global.devIService is set, so both
    // are awaited.
    StandIn.waitUntil("the Dev event with the service list") { Util.loadSharedPreferences(a, "eventid") != null && Global.devIService != null }
    idle()      // the drawer ignores taps while a request is in flight
    a.findViewById<View>(R.id.drawerBtn).performClick()
    val menu = a.findViewById<NavigationView>(R.id.navigationView).menu
    // Picking iService swaps the drawer menu to the service list, whose ids are
    // ISERVICE_SETUP_TYPE_START plus the type; type 2 is Internet Radio, for example.
    menu.performIdentifierAction(R.id.iService, 0)
    menu.performIdentifierAction(Global.ISERVICE_SETUP_TYPE_START + type, 0)
    StandIn.waitUntil("the service screen") { StandIn.topFragment(a) is IServiceFragment }; idle()
}
/**
 * Posts an Airable Url command for a service type and returns the reply. Tests use it to read or
 * reset state such as logins, favorites and records.
 */
private fun airable(type: Int, url: String) = StandIn.post("""{"Cmd0":"Airable","Cmd1":"Url","Type":$type,"Url":"$url"}""")
/**
 * Used to read the Title and Source of the song now playing.
 */
private fun playing() = StandIn.post("""{"Cmd0":"Play","Cmd1":"SongInfo","Index":-1}""")
/**
 * The Top of each entry in the reply's Result array, in order.
 */
private fun names(o: JSONObject): List<String> = o.getJSONArray("Result").let { r -> (0 until r.length()).map { r.getJSONObject(it).getString("Top") } }

/** The Airable-type services (internet radio, podcasts, services with a login). */
@RunWith(RobolectricTestRunner::class)
class AirableServiceTest {
    @After fun tearDown() = StandIn.tearDown()

    /**
     * Internet Radio (type 2), then Genres, then Jazz.
     */
    private fun jazz(a: MainActivity) { openService(a, 2); open(a, "Genres"); open(a, "Jazz") }
    private fun signedIn(a: MainActivity, type: Int) {
        // Signs in through the command first, so openService shows the service without a login
        // form.
        StandIn.post("""{"Cmd0":"Airable","Cmd1":"Url","Type":$type,"User":"demo","Pass":"demo"}""")
        openService(a, type)
    }

    /**
     * A second launch is never connected by hand. The saved device and the last service must come
     * back by themselves, and the rows are read through the new activity.
     */
    @Test fun serviceOpensFromTheServiceMenuAndIsRestoredOnReconnect() {
        val a = StandIn.connect()
        openService(a, 2)
        assertEquals("Internet Radio", title(a))
        assertEquals(listOf("Genres", "Favorites", "Search", "Recordings"), rows(a))
        // The app starts again: it finds the saved device and reopens the last service.
        val again = StandIn.launch().get()
        StandIn.waitUntil("the service restored") { StandIn.topFragment(again) is IServiceFragment }
        assertEquals(listOf("Genres", "Favorites", "Search", "Recordings"), rows(again))
    }

    @Test fun directoriesOpenAndPagesFollowNext() {
        val a = StandIn.connect()
        jazz(a)
        assertEquals("Jazz", title(a))
        // The stand-in pages by four; the fifth station comes with the page that Next points at.
        StandIn.waitUntil("the next page") { frag(a).mAdapter.itemCount == 5 }
        assertTrue(rows(a).containsAll(listOf("Jazz 24 Stand-in", "Blue Note Radio")))
        row(a, "Bebop Central")
        assertTrue(rows(a).toString(), "Bebop Central" in rows(a))
        back(a)
        // Back returns to the Genres page.
        assertEquals(listOf("Jazz", "News"), rows(a))
    }

    @Test fun tappingAStationPlaysIt() {
        val a = StandIn.connect()
        jazz(a)
        // A plain tap on a station plays it, and Source reports the service's title.
        tap(a, "Blue Note Radio")
        assertEquals("Blue Note Radio", playing().getString("Title"))
        assertEquals("Internet Radio", playing().getString("Source"))
    }

    @Test fun itemMenuPlaysRadioAndRunsTheServersActs() {
        val a = StandIn.connect()
        jazz(a)
        // The fixed items come first. The server's own acts follow, numbered from
        // ISERVICE_ACTION_MENU_START in the order shown, so START is Add to Favorites and START +
        // 1 is Report a problem.
        assertEquals(listOf("Play Radio", "Reserve Recording", "Add to Favorites", "Report a problem"), more(a, "Swing Street", R.id.playRadio))
        assertEquals("Swing Street", playing().getString("Title"))
        more(a, "Swing Street", Global.ISERVICE_ACTION_MENU_START)
        assertEquals("Added to favorites", toast())
        assertTrue("Swing Street" in names(airable(2, "stub:/2/favorites")))
        // Removes the favorite again so the list is as before.
        airable(2, "stub:/2/fav/del/j4")
        // An act whose reply is a form: the choice and the hidden input go into the form's Url.
        more(a, "Swing Street", Global.ISERVICE_ACTION_MENU_START + 1)
        assertEquals("Report a problem", formTitle(a))
        pick(a, "reason", 1)
        apply(a)
        assertEquals("Reported Swing Street: name (from remote app)", toast())
        // A form that applied without error closes the overlay.
        assertEquals(View.GONE, overlay(a).visibility)
    }

    @Test fun topMenuPlaysTheFirstRadioOfThePage() {
        val a = StandIn.connect()
        jazz(a)
        // With no row checked, the right drawer offers only Play Radio, which plays the page's
        // first station.
        assertEquals(listOf("Play Radio"), topMenu(a, R.id.playRadio))
        assertEquals("Jazz 24 Stand-in", playing().getString("Title"))
    }

    @Test fun loginFormSignsInAndAWrongPasswordIsRefused() {
        val a = StandIn.connect()
        // Logs type 6 out first so that opening it shows the login form.
        airable(6, "stub:/6/logout")
        refusedThenSignedIn(a, 6)
        assertEquals(View.GONE, overlay(a).visibility)
        assertEquals(listOf("My Tracks", "Logout"), rows(a))
    }

    @Test fun webLoginLoadsTheServicesPageAndReloadsWhenItSucceeds() {
        val a = StandIn.connect()
        // Logs type 4 out so its login goes through the web page below.
        airable(4, "stub:/4/logout")
        openService(a, 4)
        login(a, "demo", "demo")
        // After the form is applied, exactly one WebView must be a child of the overlay; single
        // fails otherwise.
        val web = (0 until overlay(a).childCount).map { overlay(a).getChildAt(it) }.filterIsInstance<WebView>().single()
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("http://127.0.0.1:${StandIn.httpPort}/weblogin/4", url)
        // WebView's calls as the pages finish: the login page gets the credentials filled in...
        val client = shadowOf(web).webViewClient
        // Robolectric's WebView loads no page, so the test calls the client's page callbacks
        // itself, once per page.
        client.onPageStarted(web, url, null); client.onPageFinished(web, url)
        assertTrue(shadowOf(web).lastEvaluatedJavascript, "ap_email').value=\"demo\"" in shadowOf(web).lastEvaluatedJavascript)
        // ...and the page that follows shows ["success"]: the overlay closes and the service loads.
        client.onPageStarted(web, url, null); client.onPageFinished(web, url)
        // evaluateJavascript results arrive JSON-encoded, hence the inner quotes around success.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"success\"")
        idle()
        assertEquals(View.GONE, overlay(a).visibility)
        assertEquals(listOf("My Tracks", "Logout"), rows(a))
    }

    @Test fun searchFormSubmitsTheKeywordIntoTheUrl() {
        val a = StandIn.connect()
        openService(a, 2)
        open(a, "Search")
        assertEquals("Search radio", formTitle(a))
        // Applying with an empty keyword is refused with a toast, and the overlay stays open.
        apply(a)
        assertEquals("Keyword is required", toast())
        assertEquals(View.VISIBLE, overlay(a).visibility)
        fill(a, "q", "a")
        apply(a)
        assertEquals("Search: a", title(a))
        // Six stations match: the page that Next points at keeps the keyword and brings the last two.
        StandIn.waitUntil("the next page") { frag(a).mAdapter.itemCount == 6 }
        assertEquals(View.GONE, overlay(a).visibility)
        // Index 5 is the sixth and last station, which came with the second page.
        assertEquals("Talk Today", frag(a).mAdapter.getItem(5)!!.top)
    }

    @Test fun itemAndTopMenusPlayAProgram() {
        val a = StandIn.connect()
        openService(a, 2); open(a, "Genres"); open(a, "News")
        // A program row offers only Play Program, and a plain tap on a program plays it as well.
        assertEquals(listOf("Play Program"), more(a, "News at Noon", R.id.playProgram))
        assertEquals("News at Noon", playing().getString("Title"))
        tap(a, "Talk Today")
        assertEquals("Talk Today", playing().getString("Title"))
        // On this page the right drawer offers both play items, and Play Program plays the first
        // program, News at Noon.
        assertEquals(listOf("Play Radio", "Play Program"), topMenu(a, R.id.playProgram))
        assertEquals("News at Noon", playing().getString("Title"))
    }

    @Test fun reserveRecordingSavesAScheduleAndEditsIt() {
        val a = StandIn.connect()
        jazz(a)
        more(a, "Late Night Jazz", R.id.reservedRecordSet)
        assertEquals("Reserve Recording", formTitle(a))
        // A start less than five minutes away is refused and the form stays.
        val time = entry(a, "Time").findViewById<TimePicker>(R.id.timepicker_view)
        // Keeps the form's own time to put back after the refused attempt.
        val (h, m) = time.hour to time.minute
        // The current hour and minute are less than five minutes ahead, so this start is refused.
        java.util.Calendar.getInstance().let { time.hour = it.get(java.util.Calendar.HOUR_OF_DAY); time.minute = it.get(java.util.Calendar.MINUTE) }
        apply(a)
        assertEquals(a.getString(R.string.Recording_Time_Error_Msg), toast())
        assertEquals(View.VISIBLE, overlay(a).visibility)
        time.hour = h; time.minute = m
        apply(a)
        assertEquals(View.GONE, overlay(a).visibility)
        // Takes the newest record for the station, in case earlier ones exist.
        val rec = airable(2, "stub:/2/records").getJSONArray("Result").let { r -> (0 until r.length()).map { r.getJSONObject(it) } }
            .last { it.getString("Top") == "Late Night Jazz" }
        // Duration is in minutes: a new reservation gets 5, and the Length of 1 hour 30 below
        // gives 90.
        assertEquals(5, rec.getInt("Duration"))
        // Back twice leaves Jazz and Genres for the service's top page, where Recordings is
        // listed.
        back(a); back(a)
        open(a, "Recordings")
        assertEquals(listOf("Reserve Recording"), more(a, "Late Night Jazz", R.id.reservedRecordSet))
        entry(a, "Length").findViewById<TimePicker>(R.id.timepicker_view).apply { hour = 1; minute = 30 }
        apply(a)
        val edited = airable(2, "stub:/2/records").getJSONArray("Result").let { r -> (0 until r.length()).map { r.getJSONObject(it) } }
            .first { it.getInt("ID") == rec.getInt("ID") }
        assertEquals(90, edited.getInt("Duration"))
        // Deletes the record so the records list is as before.
        StandIn.post("""{"Cmd0":"Etc","Cmd1":"RecordDel","IDs":[${rec.getInt("ID")}]}""")
    }

    @Test fun logoutItemSignsOutAndReturnsToTheLibrary() {
        val a = StandIn.connect()
        signedIn(a, 6)
        // The Logout row signs the service out and the app falls back to the music library;
        // afterwards the service reports Login as true.
        tap(a, "Logout")
        StandIn.waitUntil("the library") { StandIn.topFragment(a) is MusicDBFragment }
        assertTrue(airable(6, "stub:/6").optBoolean("Login"))
    }

    @Test fun longPressSelectsTracksAndTheTopMenuPlaysOnlyThoseAndSwitchesCovers() {
        val a = StandIn.connect()
        signedIn(a, 6)
        open(a, "My Tracks")
        // The long press checks Sunrise and starts selection mode.
        row(a, "Sunrise").findViewById<View>(R.id.span1).performLongClick()
        tap(a, "Paper Boats")       // while a row is checked, a tap checks instead of playing
        assertEquals(View.VISIBLE, row(a, "Paper Boats").findViewById<View>(R.id.checkCover).visibility)
        // With rows checked, the right drawer adds the queue actions; Clear and Play queues only
        // the checked tracks, in the order checked.
        assertEquals(listOf("Small Covers", "Large Covers", "Clear and Play", "Play Now", "Play Next", "Play Last"),
            topMenu(a, R.id.clearPlay))
        assertEquals(listOf("Sunrise", "Paper Boats"), queue())
        topMenu(a, R.id.coverLarge)
        // The cover choice is stored under cover_iservice, and Large switches the list to a grid
        // with more than one column.
        assertEquals("Large", Util.loadSharedPreferences(a, "cover_iservice"))
        assertTrue((list(a).layoutManager as GridLayoutManager).spanCount > 1)
        // Only tracks and feeds can be checked: a long press on a radio does not check it.
        openService(a, 2)
        open(a, "Favorites")
        val r = row(a, "Jazz 24 Stand-in")
        r.findViewById<View>(R.id.span1).performLongClick()
        // hasCheckedItems stays false, so the long press on a radio checked nothing.
        assertTrue(!frag(a).mAdapter.hasCheckedItems())
    }
}

/** Qobuz, its menus, lists, favourites and playlists. */
@RunWith(RobolectricTestRunner::class)
class QobuzServiceTest {
    @After fun tearDown() {
        StandIn.post("""{"Cmd0":"Setup","Cmd1":"Set","ID":"INET_QOBUZ"}""")   // leaves the stand-in's account signed out, as it starts
        StandIn.tearDown()
    }

    /**
     * Builds a JSON command from key-value pairs and posts it; lists among the values become JSON
     * arrays.
     */
    private fun qobuz(vararg kv: Pair<String, Any>) = StandIn.post(JSONObject(mapOf(*kv)).toString())
    private fun openQobuz(a: MainActivity) {
        openService(a, 1)
        // Logs in only when the overlay shows the login form, since the account may already be
        // signed in.
        if (overlay(a).visibility == View.VISIBLE) login(a, "demo", "demo")
    }
    private fun search(a: MainActivity, category: Int, keyword: String) {
        tap(a, "Search")
        pick(a, "Category", category); fill(a, "Keyword", keyword)
        // The fragment count is taken before applying, so the wait can see the results screen
        // being pushed.
        val n = a.fragmentSize
        apply(a)
        StandIn.waitUntil("the results") { a.fragmentSize > n }; idle()
    }

    /**
     * The Setup command signs Qobuz out so the login form appears; a successful sign-in names the
     * user in a toast.
     */
    @Test fun openingQobuzAsksForTheLoginAndShowsItsMenu() {
        val a = StandIn.connect()
        StandIn.post("""{"Cmd0":"Setup","Cmd1":"Set","ID":"INET_QOBUZ"}""")   // signed out
        refusedThenSignedIn(a, 1)
        assertEquals("Logged in as demo", toast())
        assertEquals("Qobuz", title(a))
        assertEquals(listOf("Search", "Recommendations", "Favorites", "Playlists"), rows(a))
    }

    @Test fun searchOpensAnArtistsAlbumsAndTracksAndATapPlaysATrack() {
        val a = StandIn.connect()
        openQobuz(a)
        search(a, 0, "Harbour")
        // Category index 0 gives the artist search, as the title shows.
        assertEquals("Search Artist: Harbour", title(a))
        assertEquals(listOf("The Harbour Quartet"), rows(a))
        open(a, "The Harbour Quartet")
        assertEquals(listOf("Harbour Nights", "Fog and Brass"), rows(a))
        open(a, "Harbour Nights")
        assertEquals(listOf("Harbour Lights", "Low Tide"), rows(a))
        tap(a, "Low Tide")
        // CurrPlay indexes Data, so this reads the entry being played, which must be the tapped
        // track.
        val q = StandIn.post("""{"Cmd0":"Play","Cmd1":"List"}""")
        assertEquals("Low Tide", q.getJSONArray("Data").getJSONObject(q.getInt("CurrPlay")).getString("Top"))
        assertEquals("Qobuz", q.getString("Src"))
    }

    @Test fun aLongAlbumPagesOnByStartAndTotal() {
        val a = StandIn.connect()
        openQobuz(a)
        search(a, 1, "Miniatures")
        open(a, "Sixty Miniatures")
        // The first page stops at 50 (Start 50 of Total 60); reaching its end asks for the rest, and no more after that.
        assertEquals(50, frag(a).mAdapter.itemCount)
        // Scrolling to row 50 reaches the end of the first page.
        row(a, "Miniature 50")
        StandIn.waitUntil("the second page") { frag(a).mAdapter.itemCount == 60 }
        // Scrolling to the end again must not fetch more, because Start has reached Total.
        row(a, "Miniature 60")
        assertEquals(60, frag(a).mAdapter.itemCount)
        assertTrue(rows(a).toString(), "Miniature 60" in rows(a))
    }

    @Test fun recommendationsFollowTheGenrePath() {
        val a = StandIn.connect()
        openQobuz(a)
        open(a, "Recommendations"); open(a, "Albums")
        // Reads every adapter item rather than going through the rows helper.
        assertEquals(listOf("Genre", "Best Sellers", "Most Streamed", "New Releases", "Press Awards", "Editor Picks", "Most Recommended"),
            frag(a).mAdapter.let { ad -> (0 until ad.itemCount).map { ad.getItem(it)!!.top } })
        open(a, "Genre")
        assertEquals(listOf("Pop", "Jazz"), rows(a))
        open(a, "Jazz"); open(a, "Cool Jazz")
        // Both Most Streamed and, after back, Best Sellers list only the album that fits the genre
        // picked before.
        open(a, "Most Streamed")
        assertEquals(listOf("Fog and Brass"), rows(a))
        back(a)
        open(a, "Best Sellers")
        assertEquals(listOf("Fog and Brass"), rows(a))
        open(a, "Fog and Brass")
        assertEquals(listOf("Brass Fog"), rows(a))
    }

    @Test fun favoritesListByKindAndOneIsRemoved() {
        val a = StandIn.connect()
        openQobuz(a)
        open(a, "Favorites")
        assertEquals(listOf("Artist", "Albums", "Track"), rows(a))
        open(a, "Artist")
        assertEquals(listOf("Aurora Lane"), rows(a))
        open(a, "Aurora Lane"); open(a, "Northern Lights (Hi-Res)")
        assertEquals(listOf("First Light", "Snowfield"), rows(a))
        back(a); back(a); back(a)
        open(a, "Albums")
        assertEquals(listOf("Harbour Nights"), rows(a))
        assertTrue(more(a, "Harbour Nights", R.id.delFromFavorites).contains("Remove from Favorites"))
        StandIn.waitUntil("the list closed") { title(a) == "Favorites" }    // an empty list closes its screen
        // The Favorite query must return an empty Result after the removal; the Add below restores
        // ql2 for later tests.
        assertEquals(0, qobuz("Cmd0" to "Qobuz", "Cmd1" to "Favorite", "Type" to 0x140).getJSONArray("Result").length())
        qobuz("Cmd0" to "Qobuz", "Cmd1" to "Add", "Cmd2" to "Favorite", "Type" to 0x142, "IDs" to listOf("ql2"))
    }

    @Test fun userPlaylistsAreCreatedOpenedTrimmedPlayedAndDeleted() {
        val a = StandIn.connect()
        openQobuz(a)
        open(a, "Playlists")
        assertEquals(listOf("My Mix"), rows(a))
        // Picks New Playlist, whose form asks for a Name.
        assertEquals(listOf("Small Covers", "Large Covers", "New Playlist", "Reload"), topMenu(a, R.id.newPlaylist))
        fill(a, "Name", "Road Trip")
        apply(a)
        assertEquals(listOf("My Mix", "Road Trip"), rows(a))
        // Adds two tracks to the new playlist by command rather than through the UI.
        qobuz("Cmd0" to "Qobuz", "Cmd1" to "Add", "Cmd2" to "Track", "ID" to "qu2", "IDs" to listOf("qt1", "qt3"))
        open(a, "Road Trip")
        assertEquals(listOf("First Light", "Harbour Lights"), rows(a))
        // Deleting a track from its popup reloads the list without it.
        more(a, "First Light", R.id.delTrack)
        assertEquals(listOf("Harbour Lights"), rows(a))
        topMenu(a, R.id.clearPlay)
        assertEquals(listOf("Harbour Lights"), queue())
        back(a)
        more(a, "Road Trip", R.id.delPlaylist)
        assertEquals(listOf("My Mix"), rows(a))
        // Reload fetches the playlists again and still shows only My Mix, so the deletion reached
        // the service.
        topMenu(a, R.id.optionReload)
        assertEquals(listOf("My Mix"), rows(a))
    }

    @Test fun trackMenuAddsToFavoritesAndToAPlaylist() {
        val a = StandIn.connect()
        openQobuz(a)
        search(a, 2, "Brass")
        assertEquals(listOf("Clear and Play", "Play Now", "Play Next", "Play Last", "Add to Favorites", "Add to Playlist"),
            more(a, "Brass Fog", R.id.addToFavorites))
        assertTrue("Brass Fog" in names(qobuz("Cmd0" to "Qobuz", "Cmd1" to "Favorite", "Type" to 0x1040)))
        more(a, "Brass Fog", R.id.addToPlaylist)
        assertEquals("Select Playlist", title(a))
        val n = a.fragmentSize
        tap(a, "My Mix")
        StandIn.waitUntil("the picker closed") { a.fragmentSize < n }
        assertTrue("Brass Fog" in names(qobuz("Cmd0" to "Qobuz", "Cmd1" to "Cat", "ID" to "qu1")))
        // Removes the track from favorites and from the playlist again.
        qobuz("Cmd0" to "Qobuz", "Cmd1" to "Del", "Cmd2" to "Favorite", "IDs" to listOf("qt5"))
        qobuz("Cmd0" to "Qobuz", "Cmd1" to "Del", "Cmd2" to "Track", "ID" to "qu1", "IDs" to listOf("qt5"))
    }

    @Test fun coverViewIsKeptPerCategory() {
        val a = StandIn.connect()
        openQobuz(a)
        search(a, 1, "Harbour")
        topMenu(a, R.id.coverLarge)
        // The cover mode is stored per category, here under cover_qobuz_QAlb for album results. An
        // album's track list uses one column, and the grid comes back on back.
        assertEquals("Large", Util.loadSharedPreferences(a, "cover_qobuz_QAlb"))
        assertTrue((list(a).layoutManager as GridLayoutManager).spanCount > 1)
        // Tapping the first album's cover image opens that album too.
        list(a).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageView2).performClick()
        StandIn.waitUntil("the album's tracks") { title(a) == "Harbour Nights" }
        assertEquals(1, (list(a).layoutManager as GridLayoutManager).spanCount)
        back(a)
        assertTrue((list(a).layoutManager as GridLayoutManager).spanCount > 1)
    }
}
