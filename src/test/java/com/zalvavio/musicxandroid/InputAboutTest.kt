/*
 * Robolectric tests that open screens from MainActivity's drawer with Area.drawer and find the
 * shown fragment with Area.screen. The input test waits for rows that arrive asynchronously, then
 * taps one and waits for the play bar to show it. The About test reads the screen's texts
 * directly. Area.finish runs after every test.
 */
package com.zalvavio.musicxandroid

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.fragment.AboutFragment
import com.zalvavio.musicxandroid.fragment.InputFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Choosing an input, and the About screen from the drawer. */
@RunWith(RobolectricTestRunner::class)
class InputAboutTest {
    @After fun tearDown() = Area.finish()

    @Test fun inputsFromTheDevEventAreListedAndATapSelectsOne() {
        val activity = StandIn.connect()
        Area.drawer(activity, R.id.Input)
        val list = Area.screen<InputFragment>(activity).requireView().findViewById<RecyclerView>(R.id.inputView)
        // The rows are filled asynchronously, so the test polls until exactly four inputs are
        // bound before reading their labels.
        StandIn.waitUntil("the inputs") { list.childCount == 4 }
        val left = (0 until 4).map { list.getChildAt(it).findViewById<TextView>(R.id.text_left).text.toString() }
        assertEquals(listOf("Optical 1", "Coaxial", "Analog In", "Bluetooth"), left)
        assertEquals("RCA", list.getChildAt(2).findViewById<TextView>(R.id.text_right).text.toString())

        // Tapping the second row, "Coaxial", must put that name on the bottom play bar, which the
        // next wait polls for.
        list.getChildAt(1).performClick()
        StandIn.waitUntil("the input on the play bar") { activity.findViewById<TextView>(R.id.bottomMusicBarTitle).text == "Coaxial" }
        // This is sent only after the play bar shows the new input, so the selection has already
        // reached the device.
        StandIn.post("""{"Cmd0":"Play","Cmd1":"Play","Play":"Stop"}""")
    }

    @Test fun aboutScreenShowsTheAppName() {
        val activity = StandIn.connect()
        Area.drawer(activity, R.id.AboutMusicXNeo)
        val about = Area.screen<AboutFragment>(activity)
        // Every direct child of the About root is cast to TextView, so any other child type fails
        // the test with a ClassCastException.
        val texts = about.requireView().let { v -> (0 until (v as android.view.ViewGroup).childCount).map { (v.getChildAt(it) as TextView).text.toString() } }
        assertTrue(texts.toString(), activity.getString(R.string.app_name) in texts)
    }
}
