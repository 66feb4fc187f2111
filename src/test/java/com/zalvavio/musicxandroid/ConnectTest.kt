package com.zalvavio.musicxandroid

import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.MusicDBFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        StandIn.waitUntil("the albums of the stand-in's library") { list.childCount > 0 }
        assertTrue(StandIn.rowTitles(list).toString(), "Northern Lights" in StandIn.rowTitles(list))
    }
}
