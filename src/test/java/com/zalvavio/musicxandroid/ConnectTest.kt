/*
 * Tests that connecting to StandIn stores its loopback URL, receives the Dev event and fills the
 * Music DB screen with the library's albums. They also test that an HTTP request to a socket that
 * accepts but never replies ends through the error callback rather than hanging.
 */
package com.zalvavio.musicxandroid

import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.MusicDBFragment
import org.junit.After
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

/** Select the device, connect with AppInfo, open the event channel. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @After fun tearDown() = StandIn.tearDown()

    @Test fun selectingTheDeviceConnectsAndShowsTheMusicLibrary() {
        val activity = StandIn.connect()
        assertEquals("http://127.0.0.1:${StandIn.httpPort}", Util.loadSharedPreferences(activity, "url"))
        StandIn.waitUntil("the Dev event") { Util.loadSharedPreferences(activity, "eventid") != null }
        val fragment = StandIn.topFragment(activity) as MusicDBFragment
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
        // The list fills asynchronously, so the test polls for children before reading the row
        // titles.
        StandIn.waitUntil("the albums of the stand-in's library") { list.childCount > 0 }
        assertTrue(StandIn.rowTitles(list).toString(), "Northern Lights" in StandIn.rowTitles(list))
    }

    @Test fun aDeviceThatTakesTheRequestButNeverAnswersEndsItAsAFailure() {
        // A ServerSocket with backlog 1 lets the connection be accepted while nothing ever reads
        // or answers, so only the read timeout can end the request.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            var failed = false
            HttpRequestPostJson("http://127.0.0.1:${silent.localPort}", HttpRequestPostJson.ENCODER_TYPE_UTF8, "{}",
                object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                    override fun httpRequestComplete(parsingJsonObj: JSONObject) {}
                    override fun httpRequestError() { failed = true }
                })
            // The wait limit is READ_TIMEOUT / 1000 plus a margin of 10, so it stays longer than
            // the request's own timeout.
            StandIn.waitUntil("the request to fail", HttpRequestPostJson.READ_TIMEOUT / 1000 + 10) { failed }
            // Once the error callback has run, no request may still count as in progress, or the
            // drawer would keep ignoring taps.
            assertFalse(HttpRequestPostJson.isAnyInProgress())
        }
    }
}
