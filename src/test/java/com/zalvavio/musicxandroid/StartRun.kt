package com.zalvavio.musicxandroid

import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start run (README): the stand-in and the app in its host; the app discovers the device and
 * a screenshot of what shows is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    @After fun tearDown() = StandIn.tearDown()

    @Test fun start() {
        val activity = StandIn.launch().get()
        val dialog = ShadowDialog.getLatestDialog()

        val list = dialog.findViewById<RecyclerView>(R.id.avail_device_list)
        StandIn.waitUntil("the stand-in in the device list") { (list.adapter?.itemCount ?: 0) > 0 }
        val png = StandIn.screenshot(activity, dialog, "start")
        println("device list shown: ${png.absolutePath}")
        assertTrue(activity.isTaskRoot)
    }
}
