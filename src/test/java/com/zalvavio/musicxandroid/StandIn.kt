package com.zalvavio.musicxandroid

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.adapter.ViewHolderDeviceList
import com.bumptech.glide.Glide
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.TaskManager
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.CoverArtConfirmDialog
import com.zalvavio.musicxandroid.dialog.SimpleInputDialog
import com.zalvavio.musicxandroid.fragment.CoverArtSearchFragment
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The device stand-in (stubs/device) as a separate process on 127.0.0.1, started once per test
 * JVM, and the app's host: MainActivity on Robolectric, with Wi-Fi on and the two settings that
 * point discovery and Wake-on-LAN at the stand-in.
 */
object StandIn {
    val httpPort: Int
    val ssdpPort: Int
    val wolPort: Int

    init {
        // Each Robolectric sandbox loads this object anew; the process is shared through a system property.
        val ready = System.getProperty("standin.ready") ?: run {
            val jar = System.getProperty("standin.jar", "stubs/device/target/device-standin.jar")
            val process = ProcessBuilder("java", "-jar", jar, "--http=0", "--ssdp=0", "--wol=0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); process.waitFor(5, TimeUnit.SECONDS) })
            (process.inputStream.bufferedReader().readLine() ?: error("stand-in did not start"))
                .also { System.setProperty("standin.ready", it) }
        }
        val ports = ready.split(" ")
        check(ports[0] == "READY") { ready }
        httpPort = ports[1].toInt(); ssdpPort = ports[2].toInt(); wolPort = ports[3].toInt()
    }

    /** Sends one command to the stand-in, as a test's own look at its state. */
    fun post(json: String): JSONObject {
        val c = URL("http://127.0.0.1:$httpPort").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(json.toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** Starts MainActivity the way Android would on a phone with Wi-Fi on, pointed at the stand-in. */
    fun launch(): ActivityController<MainActivity> {
        freshProcess()
        val app = RuntimeEnvironment.getApplication()
        // A phone has been up for a while: the SSDP threads time their queries by elapsedRealtime.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        Util.saveSharedPreferences_string(app, "ssdp_target", "127.0.0.1:$ssdpPort")
        Util.saveSharedPreferences_string(app, "wol_target", "127.0.0.1:$wolPort")
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setWifiEnabled(true)
        val service = Robolectric.buildService(DiscoveryService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DiscoveryService::class.java), service.onBind(Intent()))
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION))
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { launched.add(it) }
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Has the stand-in play a device with or without ScanDB and waits for the app to take its Dev event. */
    fun scanDB(on: Boolean) {
        post("""{"Cmd0":"StandIn","Cmd1":"Dev","ScanDB":$on}""")
        waitUntil("the Dev event") { Global.devScanDB == on }
    }

    /** Launches, picks the stand-in in the device list and waits for the first screen of the connection. */
    fun connect(): MainActivity {
        val activity = launch().get()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.avail_device_list)
        waitUntil("the stand-in in the device list") { list.findViewHolderForAdapterPosition(0) != null }
        (list.findViewHolderForAdapterPosition(0) as ViewHolderDeviceList).deviceName.performClick()
        waitUntil("the first screen") { topFragment(activity) != null }
        return activity
    }

    /** The screen on top of MainActivity's fragment stack. */
    fun topFragment(activity: MainActivity): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment)
            .childFragmentManager.fragments.lastOrNull()

    /** The texts of a listing's rows, as they show. */
    fun rowTitles(list: RecyclerView): List<String> =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }

    /** The number of entries in the stand-in's folder [path]. */
    fun files(path: String) = post("""{"Cmd0":"Browser","Cmd1":"Folder","Path":"$path"}""").getJSONArray("Result").length()

    /** Runs [start] with an empty folder HDD1/[folder] on the stand-in to export into, and removes it after. */
    fun exportInto(folder: String, start: () -> Unit) {
        post("""{"Cmd0":"Browser","Cmd1":"CreateFolder","Path":"HDD1/$folder"}""")
        try { start() } finally { post("""{"Cmd0":"Browser","Cmd1":"Copy","Delete":true,"SrcPath":"HDD1","SrcPaths":["$folder"]}""") }
    }

    /** Picks the web search in [f]'s cover-art overlay, searches the keyword it offers and confirms the first image; returns the keyword. */
    fun coverArtFromTheWeb(a: MainActivity, f: Fragment): String {
        val suppliers = f.requireView().findViewById<LinearLayout>(R.id.coverArtSupplierLayout)
        (0 until suppliers.childCount).map { suppliers.getChildAt(it) }.first { it is TextView && it.text == "Google" }.performClick()
        val input = ShadowDialog.getLatestDialog() as SimpleInputDialog
        val keyword = input.getInputText()
        input.applyBtn.performClick()
        waitUntil("the search grid") { topFragment(a) is CoverArtSearchFragment && list(topFragment(a)!!).childCount > 0 }
        list(topFragment(a)!!).getChildAt(0).findViewById<View>(R.id.coverartView).performClick()
        waitUntil("the confirm dialog") { ShadowDialog.getLatestDialog() is CoverArtConfirmDialog }
        (ShadowDialog.getLatestDialog() as CoverArtConfirmDialog).applyBtn.performClick()
        return keyword
    }

    /** Walks the folder picker that [from] opened into the folders [names] and selects the last one from its drawer. */
    fun pickFolder(a: MainActivity, from: Fragment, vararg names: String) {
        var at = from
        for (name in names) {
            waitUntil("folder $name") { topFragment(a).let { it !== at && name in rowTitles(list(it!!)) } }
            at = topFragment(a)!!
            row(at, name).findViewById<View>(R.id.span1).performClick()
            waitUntil("into $name") { topFragment(a) !== at }
        }
        drawer(a, topFragment(a)!!, R.id.menu_itemctx_select)
    }

    /** Lets the main looper run what the app's threads post, until [done] or about [seconds]. */
    fun waitUntil(what: String, seconds: Int = 10, done: () -> Boolean) {
        repeat(seconds * 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Saves what the activity's window shows, with a dialog's window centred on top, as a PNG in target/. */
    fun screenshot(activity: MainActivity, dialog: android.app.Dialog?, name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        dialog?.window?.decorView?.let {
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((view.width - it.width) / 2f, (view.height - it.height) / 2f)
            it.draw(canvas)
        }
        val file = File(System.getProperty("screenshot.dir", "target"), "$name.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Ends a test with no request in flight: the app's in-progress count is shared by every test
     * of the JVM, and a reply dropped with the test's looper would hold back later tests.
     */
    fun tearDown() {
        // The stand-in back to an empty, stopped queue, as it starts.
        val total = post("""{"Cmd0":"Play","Cmd1":"List","Index":0}""").optInt("Total")
        if (total > 0) post("""{"Cmd0":"Play","Cmd1":"Del","Indexes":${(0 until total).toList()}}""")
        post("""{"Cmd0":"Play","Cmd1":"Play","Play":"Stop"}""")
        // The test's activities go to the background, as when the user leaves the app: the event
        // channel closes and their image loads pause; their now-playing ticks end.
        launched.forEach { c -> runCatching { c.pause() }; runCatching { c.stop() }; c.get().nowPlaytimer?.cancel() }
        launched.clear()
        BgEventReceiver.disconnect()
        post("""{"Cmd0":"StandIn","Cmd1":"Dev","ScanDB":true}""")
        // What the app's threads (events, row info) already posted runs while Glide still works.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        try { waitUntil("the requests to end") { !HttpRequestPostJson.isAnyInProgress() } } finally { Glide.tearDown() }
    }

    /**
     * HttpRequestPostJson's in-progress count and TaskManager's tasks are process-wide, and this JVM
     * outlives a test: a request still in flight when a test ends never counts down (its result is
     * dropped with that test's looper) and would keep the drawer ignoring taps. A new app process
     * starts with neither, nor with the discovery threads of earlier tests' app instances (they would
     * reconnect those instances when the device leaves and comes back).
     */
    private fun freshProcess() {
        Thread.getAllStackTraces().keys.filterIsInstance<SsdpListenerThread>().onEach { it.interrupt() }.forEach { it.join(3000) }
        (HttpRequestPostJson::class.java.getDeclaredField("inProgressCount").apply { isAccessible = true }.get(null) as java.util.concurrent.atomic.AtomicInteger).set(0)
        TaskManager.getAllTask().forEach { TaskManager.removeTask(it.getTaskID()) }
    }
}

// Listing helpers shared by the library and playlist tests.

/** A screen's listing. */
fun list(f: Fragment): RecyclerView = f.requireView().findViewById(R.id.mRecyclerView)

/** The row of [f]'s listing, or of [list], showing [title]. */
fun row(f: Fragment, title: String): View = row(list(f), title)
fun row(list: RecyclerView, title: String): View = list.getChildAt(StandIn.rowTitles(list).indexOf(title))

/** The menu of the row popup shown last. */
fun popupMenu(): Menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    .findViewById<NavigationView>(R.id.popupNavigationView).menu

/** Once no request runs, opens the "more" popup of the row [title] and picks [id], which must show. */
fun more(f: Fragment, title: String, id: Int) {
    StandIn.waitUntil("no request running") { !HttpRequestPostJson.isAnyInProgress() }
    row(f, title).findViewById<View>(R.id.more_o).performClick()
    assertTrue("popup item visible", popupMenu().findItem(id).isVisible)
    popupMenu().performIdentifierAction(id, 0)
}

/** Once no request runs, opens [f]'s right drawer and picks [id], which must show. */
fun drawer(a: MainActivity, f: Fragment, id: Int) {
    StandIn.waitUntil("no request running") { !HttpRequestPostJson.isAnyInProgress() }
    f.requireView().findViewById<View>(R.id.topContextMenu).performClick()
    val menu = a.findViewById<NavigationView>(R.id.navigationViewRight).menu
    assertTrue("drawer item visible", menu.findItem(id).isVisible)
    menu.performIdentifierAction(id, 0)
    StandIn.waitUntil("idle") { true }
}
