package com.zalvavio.musicxandroid

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.zalvavio.musicxandroid.ConnJobs.text
import com.zalvavio.musicxandroid.common.Global
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Transport buttons and the now-playing panel, driven by the stand-in's NowPlaying events. */
@RunWith(RobolectricTestRunner::class)
class TransportTest {
    @After fun tearDown() = ConnJobs.tearDown()

    /**
     * The play button's selected state is how the app shows "playing". The expected title is
     * passed in because only the caller knows which id plays first.
     */
    private fun playing(vararg ids: Int, title: String): MainActivity {
        val a = ConnJobs.connect()
        ConnJobs.queue(*ids)
        StandIn.waitUntil("$title playing") { text(a, R.id.bottomMusicBarTitle) == title && a.findViewById<View>(R.id.bottomPlayBtn).isSelected }
        return a
    }

    private fun click(a: MainActivity, id: Int) = a.findViewById<View>(id).performClick()

    /**
     * Sets the panel's state directly instead of dragging it. ConnJobs.settle then runs on the
     * panel before any view inside it is touched.
     */
    private fun expand(a: MainActivity) {
        val panel = a.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
        panel.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        ConnJobs.settle(panel)
    }

    @Test fun playButtonPausesAndResumes() {
        val a = playing(1, 2, 3, title = "First Light")
        click(a, R.id.bottomPlayBtn)
        // The bar's and the panel's play buttons share one state, so pausing from the bar must
        // deselect the panel's button as well.
        StandIn.waitUntil("paused") { a.playStateManager.playState == "Pause" && !a.findViewById<View>(R.id.slidingBottomPlayBtn).isSelected }
        click(a, R.id.slidingBottomPlayBtn)
        StandIn.waitUntil("playing again") { a.playStateManager.playState == "Play" && a.findViewById<View>(R.id.bottomPlayBtn).isSelected }
    }

    @Test fun nextPreviousAndStopButtons() {
        val a = playing(1, 2, 3, title = "First Light")
        // With the first of three songs playing, the bar has no previous button. It must show once
        // the second song plays.
        assertEquals(View.GONE, a.findViewById<View>(R.id.bottomMusicBarPrev).visibility)
        click(a, R.id.slidingBottomNextBtn)
        StandIn.waitUntil("the next song") { text(a, R.id.bottomMusicBarTitle) == "Snowfield" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bottomMusicBarPrev).visibility)
        click(a, R.id.bottomMusicBarPrev)
        StandIn.waitUntil("the previous song") { text(a, R.id.bottomMusicBarTitle) == "First Light" }
        click(a, R.id.slidingBottomStopBtn)
        StandIn.waitUntil("stopped") { text(a, R.id.bottomMusicBarTitle) == "" && a.playStateManager.playState == "Stop" }
        // isPlayingOrPaused must be false once the device reports Stop.
        assertTrue(!a.isPlayingOrPaused)
    }

    @Test fun nowPlayingEventFillsBarAndPanel() {
        val a = playing(1, 2, 3, title = "First Light")
        assertEquals("Aurora Lane", text(a, R.id.bottomMusicBarSubTitle))
        assertEquals("First Light", text(a, R.id.textviewTopCoverTitle))
        assertEquals("Northern Lights", text(a, R.id.nowplayTitle))
        assertEquals("1/3", text(a, R.id.playlistPos))
        assertEquals("FLAC", text(a, R.id.audioFormat))
        // 215_000 is the duration in milliseconds: 215 s is 3 min 35 s, shown by totalTime as
        // 03:35.
        assertEquals(215_000, a.findViewById<ProgressBar>(R.id.progressBar).max)
        assertEquals("03:35", text(a, R.id.totalTime))
        assertEquals(30, a.findViewById<SeekBar>(R.id.volumeContainerSeek).progress)
        assertEquals(R.drawable.ic_rm_normal, shadowOf(a.findViewById<ImageView>(R.id.repeatBtn).background).createdFromResId)
        assertTrue(a.findViewById<View>(R.id.slidingLayout).isEnabled)
    }

    @Test fun seekBarReleaseSetsThePosition() {
        val a = playing(2, title = "Snowfield")
        val seek = a.findViewById<SeekBar>(R.id.seekBar)
        // The listener is called by hand around the progress change, as a drag would call it, so
        // that only the stop call sends the position.
        val listener = shadowOf(seek).onSeekBarChangeListener
        listener.onStartTrackingTouch(seek)
        seek.progress = 100_500
        listener.onStopTrackingTouch(seek)
        // 100_500 ms is 1 min 40.5 s, so the time text starts with "01:4". seek.max 242_000 ties
        // the check to song 2's length.
        StandIn.waitUntil("the device's position at 1:40") { text(a, R.id.time).startsWith("01:4") && seek.max == 242_000 }
        assertTrue(seek.progress >= 100_000)
    }

    /**
     * Reads the volume the device holds for its AUDIO group, not the app's slider.
     */
    private fun deviceVolume() = StandIn.post("""{"Cmd0":"Setup","Cmd1":"Group","ID":"AUDIO"}""").getJSONArray("Result").getJSONObject(0).getInt("Volume")

    @Test fun volumeIsClampedToTheMaxVolumeSetting() {
        val a = playing(1, title = "First Light")
        Global.saveMaxVolume(a, 60)
        try {
            val vol = a.findViewById<SeekBar>(R.id.volumeContainerSeek)
            val listener = shadowOf(vol).onSeekBarChangeListener
            listener.onStartTrackingTouch(vol)
            vol.progress = 80
            // The clamp to 60 happens as soon as progress is set, before any request, together
            // with the Max_Volume toast.
            assertEquals(60, vol.progress)
            assertEquals(a.getString(R.string.Max_Volume), ShadowToast.getTextOfLatestToast())
            listener.onStopTrackingTouch(vol)
            StandIn.waitUntil("the clamped volume sent") { deviceVolume() == 60 }
            // Sets 90 on the device behind the app's back. The app must bring both the device and
            // its slider back to 60.
            StandIn.post("""{"Cmd0":"Play","Cmd1":"SetVol","Volume":90}""")
            // The device reports more than the maximum: the app sets it back to 60.
            StandIn.waitUntil("the volume set back to 60") { deviceVolume() == 60 && vol.progress == 60 }
            listener.onStartTrackingTouch(vol)
            vol.progress = 45
            listener.onStopTrackingTouch(vol)
            // 45 is below the cap, so it must pass through unchanged.
            StandIn.waitUntil("volume 45") { vol.progress == 45 }
        } finally {
            // Restores a maximum of 30 and a device volume of 30, the volume
            // nowPlayingEventFillsBarAndPanel asserts.
            Global.saveMaxVolume(a, 30)
            StandIn.post("""{"Cmd0":"Play","Cmd1":"SetVol","Volume":30}""")
        }
    }

    @Test fun muteButtonTogglesMute() {
        val a = playing(1, title = "First Light")
        val mute = a.findViewById<View>(R.id.volumeContainerVolumeBtn)
        mute.performClick()
        StandIn.waitUntil("muted") { mute.isSelected }
        mute.performClick()
        StandIn.waitUntil("unmuted") { !mute.isSelected }
    }

    @Test fun repeatButtonStepsTheRepeatMode() {
        val a = playing(1, title = "First Light")
        // Reads the drawable resource the repeat button's background was created from, through
        // Robolectric's shadow.
        val icon = { shadowOf(a.findViewById<ImageView>(R.id.repeatBtn).background).createdFromResId }
        click(a, R.id.linearRepeat)
        StandIn.waitUntil("the shuffle icon") { icon() == R.drawable.ic_rm_shuffle }
        click(a, R.id.linearRepeat)
        StandIn.waitUntil("the random icon") { icon() == R.drawable.ic_rm_random }
        // The device's own key steps the mode here, not the app's button. Counted from normal, 2
        // clicks plus 4 keys is 6 steps, and the icon must be back to normal.
        repeat(4) { StandIn.post("""{"Cmd0":"Remote","Key":"SHUFFLE"}""") }
        StandIn.waitUntil("the normal icon again") { icon() == R.drawable.ic_rm_normal }
    }

    @Test fun recordButtonRecordsTheRadio() {
        val a = ConnJobs.connect()
        StandIn.post("""{"Cmd0":"Play","Cmd1":"FmRadio","Index":0}""")
        val rec = a.findViewById<View>(R.id.slidingBottomRecBtn)
        // The record button is visible for the radio, and the wait needs both the title and the
        // button.
        StandIn.waitUntil("the radio with its record button") { text(a, R.id.bottomMusicBarTitle) == "Classic FM" && rec.visibility == View.VISIBLE }
        rec.performClick()
        StandIn.waitUntil("recording") { rec.visibility == View.GONE }
        // While recording, the record button is gone and the panel's title turns to the red check
        // color.
        assertEquals(a.getColor(R.color.icon_tint_redcheck), a.findViewById<android.widget.TextView>(R.id.textviewTopCoverTitle).currentTextColor)
    }

    @Test fun fmSeekAndTuneButtonsAndThePresetList() {
        val a = ConnJobs.connect()
        StandIn.post("""{"Cmd0":"Play","Cmd1":"FmRadio","Index":0}""")
        StandIn.waitUntil("the radio") { text(a, R.id.bottomMusicBarTitle) == "Classic FM" }
        expand(a)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fmTuneControl).visibility)
        click(a, R.id.seekUp)
        StandIn.waitUntil("the next station up") { text(a, R.id.textviewTopCoverTitle) == "City Jazz" }
        click(a, R.id.tuneDown)
        // One tune-down step moves the frequency shown in the subtitle 0.1 MHz lower.
        StandIn.waitUntil("tuned 0.1 MHz down") { text(a, R.id.textviewTopCoverSubTitle) == "95.2 MHz" }
        val presets = a.findViewById<RecyclerView>(R.id.fmDabRadioViewNowPlay)
        StandIn.waitUntil("the presets") { presets.adapter?.itemCount == 3 }
        presets.scrollToPosition(2) // the panel may have room for two rows only, as a user scrolls
        StandIn.waitUntil("the third preset's row") { "Morning Talk" in StandIn.rowTitles(presets) }
        row(presets, "Morning Talk").findViewById<View>(R.id.span1).performClick()
        StandIn.waitUntil("the third preset") { text(a, R.id.textviewTopCoverTitle) == "Morning Talk" }
    }

    @Test fun inputListInThePanelSelectsAnInput() {
        val a = ConnJobs.connect()
        StandIn.post("""{"Cmd0":"Play","Cmd1":"Input","Index":0}""")
        StandIn.waitUntil("the input") { text(a, R.id.bottomMusicBarTitle) == "Optical 1" }
        expand(a)
        val inputs = a.findViewById<RecyclerView>(R.id.inputViewNowPlay)
        // The input list fills after the panel expands, so the test waits for a view holder at
        // position 1 before clicking it.
        StandIn.waitUntil("the input list") { inputs.findViewHolderForAdapterPosition(1) != null }
        inputs.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        StandIn.waitUntil("the second input") { text(a, R.id.bottomMusicBarTitle) == "Coaxial" }
    }

    @Test fun songInfoOfTheCurrentTrackAndClosingThePanel() {
        val a = playing(4, title = "Blue Hour")
        expand(a)
        a.findViewById<View>(R.id.includeNowplay).findViewById<View>(R.id.topContextMenu).performClick()
        ConnJobs.tapPopup(R.id.songInfo)
        // findText needs an exact, shown TextView, so a hidden copy of the text elsewhere in the
        // panel does not satisfy the wait.
        StandIn.waitUntil("the song's info") { a.findViewById<View>(R.id.includeNowplay).let { v -> findText(v, "Midnight Sessions") && findText(v, "WAV") } }
        click(a, R.id.nowplayCloseBtn)
        ConnJobs.settle(a.findViewById(R.id.slidingLayout))
        // The close button must collapse the panel and bring the bottom bar back.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, a.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bottomMusicBarContainer).visibility)
    }

    /**
     * Recursive search over the view tree. Views that are neither TextView nor ViewGroup never
     * match.
     */
    private fun findText(v: View, s: String): Boolean = when (v) {
        is android.widget.TextView -> v.text.toString() == s && v.isShown
        is android.view.ViewGroup -> (0 until v.childCount).any { findText(v.getChildAt(it), s) }
        else -> false
    }
}
