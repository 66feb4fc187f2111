/*
 * Turns JSON events from a background connection into updates on MainActivity's views, its fields
 * and shared Global settings, and reacts when the connection drops or fails. onEventReceived is
 * the entry point for events. It first stores any TS value, then dispatches on the "Cmd0" field,
 * and finally calls every listener registered in activity.bgEventListenerMap for that Cmd0.
 * Playback events drive the bottom bar, the sliding panel, the progress bar and a repeating timer
 * held in activity.nowPlaytimer. That timer is cancelled before each new now-playing update, so at
 * most one timer runs from this code.
 */
package com.zalvavio.musicxandroid

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.BaseDialog
import com.zalvavio.musicxandroid.fragment.FmDabRadioFragment
import com.zalvavio.musicxandroid.fragment.GroupPlayFragment
import com.zalvavio.musicxandroid.fragment.InputFragment
import com.zalvavio.musicxandroid.view.NowPlayView
import com.zalvavio.musicxandroid.view.PlayQueueView
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.util.Timer

import org.json.JSONObject

/**
 * Lets other code refer to the handler by the shorter name BgEventHandler.
 */
typealias BgEventHandler = BgEventHandlerImpl

/**
 * Receives connection and event callbacks and applies them to the given activity. It keeps no
 * state of its own, so all effects land on the activity or Global.
 */
class BgEventHandlerImpl(
    internal val activity: MainActivity
) : BgEventReceiver.EventHandler {
    /**
     * Only logs; the UI is updated once events arrive.
     */
    override fun onConnected() {
        WLog.e("BgEventReceiver.EventHandler.onConnected() ---")
    }

    /**
     * OnDisconnectedRunnable runs on a new thread, while the rest of this method resets the UI in
     * place: it closes both navigation drawers, collapses the panel and dismisses every dialog. It
     * then sets autoConnect and reopens the device list so the user can reconnect.
     */
    override fun onDisconnected() {
        WLog.e("BgEventReceiver.EventHandler.onDisconnected() ---")
        Thread(OnDisconnectedRunnable).start()
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(activity.findViewById<NavigationView>(R.id.navigationView))
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(activity.findViewById<NavigationView>(R.id.navigationViewRight))
        val sliding_layout = activity.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
        sliding_layout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        BaseDialog.dismissAll(true)
        // 실패했으니 저장된 URL 확인 리셋
        Util.saveSharedPreferences_string(activity.applicationContext, "urlcheck", "false")
        activity.autoConnect = true
        activity.openDeviceListDialog()
    }

    /**
     * Unlike onDisconnected, this leaves the drawers and panel alone. Instead it removes all
     * fragments before reopening the device list, and it clears "urlcheck" and sets autoConnect in
     * the same way.
     */
    override fun onError(msg: String) {
        WLog.e("BgEventReceiver.EventHandler.onError() ---")

        Thread(OnErrorRunnable).start()
        Util.saveSharedPreferences_string(activity.applicationContext, "urlcheck", "false")
        activity.autoConnect = true
        activity.cleanAllFragments() // error 발생시 다 날림
        activity.openDeviceListDialog()
    }

    /**
     * Applies a full now-playing event to the bottom bar and the sliding panel. A stopped state
     * goes to handleStopEvents and returns early. Play and Pause update the buttons, the progress
     * bar, the cover art and the queue highlight, and pass the event on to NowPlayView.
     */
    private fun nowPlaySetData(jsonObj: JSONObject) {
        // Any value other than "Play" or "Pause" counts as "Stop", including a missing key, where
        // optString gives an empty string.
        val playState = when (jsonObj.optString("PlayState")) {
            "Play" -> "Play"
            "Pause" -> "Pause"
            else -> "Stop"
        }
        activity.playStateManager.setPlayState(playState)
        val playing = playState == "Play"
        if (playState == "Stop") {
            handleStopEvents(jsonObj)
            return
        }
        activity.findViewById<ImageButton>(R.id.bottomPlayBtn).isSelected = playing
        activity.findViewById<ImageButton>(R.id.slidingBottomPlayBtn).isSelected = playing
        activity.findViewById<ImageButton>(R.id.bottomPlayBtn).visibility = View.VISIBLE
        if (playState == "Play" || playState == "Pause") {
            activity.isPlayingOrPaused = true
            val sliding_layout = activity.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
            sliding_layout.isEnabled = true
        }
        // prgress bar
        val duration = jsonObj.optLong("Duration", 0)
        val playTime = jsonObj.optLong("PlayTime", 0)
        if (playState == "Play") {
            // A timer starts only in the Play state. Its NowPlaySetDataTask first runs after 400
            // ms and then every 1000 ms, starting from the event's duration and playTime. In the
            // Pause state no timer is started, and the caller has already cancelled the previous
            // one, so the display stays frozen.
            activity.nowPlaytimer = Timer()
            activity.nowPlaytimer!!.schedule(
                NowPlaySetDataTask(
                    this,
                    duration,
                    playTime
                ), 400, 1000
            )
        }
        // A positive duration sizes the bar directly: duration 240 with playTime 30 gives max 240
        // and progress 30. A zero or missing duration resets the bar to 0 of 100 and hides it.
        if (duration > 0) {
            activity.findViewById<ProgressBar>(R.id.progressBar).max = duration.toInt()
            activity.findViewById<ProgressBar>(R.id.progressBar).progress = playTime.toInt()
            activity.findViewById<ProgressBar>(R.id.progressBar).visibility =
                View.VISIBLE
        } else {
            activity.findViewById<ProgressBar>(R.id.progressBar).max = 100
            activity.findViewById<ProgressBar>(R.id.progressBar).progress = 0
            activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
        activity.findViewById<NowPlayView>(R.id.includeNowplay).setPlayTimeByEvent(duration, playTime)
        // Each button flag below defaults to false when absent, so its button is hidden unless the
        // event sets the flag to true.
        var visible = View.GONE
        if (jsonObj.optBoolean("Next")) visible = View.VISIBLE
        activity.findViewById<ImageButton>(R.id.slidingBottomNextBtn).visibility = visible
        activity.findViewById<ImageButton>(R.id.bottomMusicBarNext).visibility = visible
        visible = View.GONE
        if (jsonObj.optBoolean("Prev")) visible = View.VISIBLE
        activity.findViewById<ImageButton>(R.id.slidingBottomPreviousBtn).visibility = visible
        activity.findViewById<ImageButton>(R.id.bottomMusicBarPrev).visibility = visible
        visible = View.GONE
        val tsListOn = jsonObj.optBoolean("List")
        if (tsListOn) visible = View.VISIBLE
        activity.findViewById<ImageButton>(R.id.slidingPlaylistBtn).visibility = visible
        // The queue button and Global.playQueueEnabled both follow the "List" flag.
        Global.playQueueEnabled = tsListOn
        visible = View.GONE
        if (jsonObj.optBoolean("PlayPause")) visible = View.VISIBLE
        activity.findViewById<ImageButton>(R.id.bottomPlayBtn).visibility = visible
        activity.findViewById<ImageButton>(R.id.slidingBottomPlayBtn).visibility = visible
        visible = View.GONE
        // The record button shows only when recording is possible and not already under way.
        // Whether a recording is running also sets the tint below: glow green when not recording,
        // red while recording.
        val Recordable = jsonObj.optBoolean("Recordable")
        val Record = jsonObj.optBoolean("Record")
        if (Recordable && !Record) visible = View.VISIBLE
        activity.findViewById<ImageButton>(R.id.slidingBottomRecBtn).visibility = visible
        // 녹화 버튼 상태에 따른 색상 처리
        val buttonColor = if (!Record) {
            activity.getColor(R.color.icon_tint_glowgreen)
        } else {
            activity.getColor(R.color.icon_tint_redcheck)
        }
        // 재생, 일시정지 버튼에 적용
        activity.findViewById<ImageButton>(R.id.slidingBottomPlayBtn).backgroundTintList = ColorStateList.valueOf(buttonColor)
        // 정지 버튼에도 녹화 상태에 따른 색상 적용
        activity.findViewById<ImageButton>(R.id.slidingBottomStopBtn).backgroundTintList = ColorStateList.valueOf(buttonColor)
        activity.findViewById<TextView>(R.id.bottomMusicBarTitle).text = jsonObj.optString("Top")
        activity.findViewById<TextView>(R.id.bottomMusicBarSubTitle).text = jsonObj.optString("Bot")
        // Cover art is loaded when the key exists, even with an empty value. The Glide signature
        // is part of the cache key, so changing Global.glideSignature makes images load again
        // instead of coming from the cache.
        if (jsonObj.has("CoverArt")) {
            val factory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
            val coverArt = jsonObj.optString("CoverArt")
            GlideApp.with(activity.applicationContext)
                .load(coverArt)
                .signature(Global.glideSignature)
                .apply(RequestOptions().fitCenter())
                .transition(DrawableTransitionOptions.withCrossFade(factory))
                .placeholder(android.R.color.transparent)
                .into(activity.findViewById<ImageView>(R.id.playbar_coverart))
            activity.findViewById<ImageView>(R.id.playbar_coverart).visibility = View.VISIBLE
            activity.findViewById<ImageView>(R.id.playbar_menuicon).visibility = View.GONE
            activity.currentCoverArt = coverArt
        }
        else {
            activity.findViewById<ImageView>(R.id.playbar_coverart).setImageDrawable(null)
            activity.findViewById<ImageView>(R.id.playbar_coverart).visibility = View.GONE
            activity.findViewById<ImageView>(R.id.playbar_menuicon).visibility = View.VISIBLE
            activity.currentCoverArt = ""
        }
        // The click listeners are attached again on every now-playing event, all to the activity's
        // shared btnClick.
        activity.findViewById<ImageButton>(R.id.slidingBottomStopBtn).setOnClickListener(activity.btnClick)
        activity.findViewById<ImageButton>(R.id.slidingBottomRecBtn).setOnClickListener(activity.btnClick)
        activity.findViewById<ImageButton>(R.id.slidingBottomNextBtn).setOnClickListener(activity.btnClick)
        activity.findViewById<ImageButton>(R.id.slidingBottomPreviousBtn).setOnClickListener(activity.btnClick)
        activity.findViewById<ImageButton>(R.id.bottomMusicBarPrev).setOnClickListener(activity.btnClick)
        activity.findViewById<ImageButton>(R.id.bottomPlayBtn).setOnClickListener(activity.btnClick)
        activity.findViewById<ImageButton>(R.id.bottomMusicBarNext).setOnClickListener(activity.btnClick)

        // A missing CurrPlay gives -1, which leaves the queue highlight unchanged; only an index
        // of 0 or more is marked.
        val currPlay = jsonObj.optInt("CurrPlay", -1)
        if (currPlay >= 0) activity.findViewById<PlayQueueView>(R.id.includePlayList).setNowPlaying(currPlay)
        activity.findViewById<NowPlayView>(R.id.includeNowplay).handleJsonPlayNowEvent(jsonObj)
    }

    /**
     * Resets the bottom bar to its idle look: buttons deselected, panel collapsed, titles and
     * cover art cleared, progress hidden. It does not cancel nowPlaytimer; both callers in this
     * class cancel the timer before the reset. Its argument is not read.
     */
    fun handleStopEvents(jsonObj: JSONObject) {
        activity.findViewById<ImageButton>(R.id.bottomPlayBtn).isSelected = false
        activity.findViewById<ImageButton>(R.id.slidingBottomPlayBtn).isSelected = false

        activity.isPlayingOrPaused = false
        val sliding_layout =
            activity.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
        sliding_layout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        activity.findViewById<TextView>(R.id.bottomMusicBarTitle).text =
            ""
        activity.findViewById<TextView>(R.id.bottomMusicBarSubTitle).text =
            ""
        activity.findViewById<ImageView>(R.id.playbar_coverart).setImageDrawable(null)
        activity.findViewById<ImageView>(R.id.playbar_coverart).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.playbar_menuicon).visibility = View.VISIBLE
        activity.findViewById<ProgressBar>(R.id.progressBar).progress = 0
        activity.findViewById<ProgressBar>(R.id.progressBar).visibility =
            View.GONE
        activity.findViewById<ImageButton>(R.id.bottomMusicBarPrev).visibility =
            View.GONE
        activity.findViewById<ImageButton>(R.id.bottomPlayBtn).visibility =
            View.GONE
        activity.findViewById<ImageButton>(R.id.bottomMusicBarNext).visibility =
            View.GONE
        activity.currentCoverArt = ""
    }


    /**
     * Reloads the group play screen only when the event carries "DevListUpdated" and a
     * GroupPlayFragment is the fragment being shown.
     */
    fun handleGroupPlayEvents(jsonObj: JSONObject) {
        if (jsonObj.has("DevListUpdated")) {
            val showingFragment = activity.showingFragment
            showingFragment?.let {
                if (it is GroupPlayFragment) {
                    it.reload()
                }
            }
        }
    }

    override fun onEventReceived(jsonEvent: JSONObject) {
        WLog.d("Recv JsonEvent")
        // The play queue gets TS as an Int, with -1 when it is not numeric, for example "abc". The
        // raw string is saved to preferences unchanged.
        if (jsonEvent.has("TS")) {
            val newTs = jsonEvent.optString("TS")
            activity.findViewById<PlayQueueView>(R.id.includePlayList).newTs(newTs.toIntOrNull() ?: -1)
            Util.saveSharedPreferences_string(activity.applicationContext, "ts", newTs)
        }
        // A Cmd0 value that matches none of the branches does nothing here, but its registered
        // listeners still run below.
        when (jsonEvent.optString("Cmd0")) {
            "NowPlay" -> {
                // "NowPlay" only records the play state. In the stop case it also cancels the
                // timer and resets the bar; the full view update comes from "NowPlaying".
                when (jsonEvent.optString("PlayState")) {
                    "Play" -> activity.playStateManager.setPlayState(
                        "Play"
                    )

                    "Pause" -> activity.playStateManager.setPlayState(
                        "Pause"
                    )

                    else -> {
                        activity.playStateManager.setPlayState("Stop")
                        if (activity.nowPlaytimer != null) { //nowPlaytimer task cancel
                            activity.nowPlaytimer!!.cancel()
                            activity.nowPlaytimer!!.purge()
                            activity.nowPlaytimer = null
                        }
                        handleStopEvents(jsonEvent)
                    }
                }
            }
            "NowPlaying" -> {
                // The old timer is cancelled before nowPlaySetData may start a new one. Without
                // this step, each Play event would add another task updating the same views.
                if (activity.nowPlaytimer != null) { //nowPlaytimer task cancel
                    activity.nowPlaytimer!!.cancel()
                    activity.nowPlaytimer!!.purge()
                    activity.nowPlaytimer = null
                }
                nowPlaySetData(jsonEvent)
            }
            "Progress" -> {
                // "Progress" and "Task" events both go to the same activity handler.
                activity.processTaskEvent(jsonEvent)
            }
            "Task" -> {
                activity.processTaskEvent(jsonEvent)
            }
            "Dev" -> {
                // An event with EventID carries a full device description. It saves the id and
                // refreshes the Global device capabilities. An event without EventID only updates
                // the audio CD state.
                if (jsonEvent.has("EventID")) {
                    Util.saveSharedPreferences_string(activity, "eventid", jsonEvent.optString("EventID"))
                    Global.devSigma = jsonEvent.optBoolean("Sigma", false)

                    // When the device is not a Sigma device and both a saved name and a MAC
                    // address exist, the device is added to the stored wake-on-LAN list, which is
                    // then saved again.
                    if (Global.devSigma != true) {
                        val ca_name = Util.loadSharedPreferences(activity, "dev_caname")
                        val mac_addr = Util.loadSharedPreferences(activity, "dev_macaddr")
                        if (ca_name != null && mac_addr != null) {
                            val list = activity.loadWolDevices()
                            activity.wolDevicesAdd(list, mac_addr, ca_name, false)
                            activity.saveWolDevices(list)
                        }
                    }

                    Global.devScanDB = jsonEvent.optBoolean("ScanDB", false)
                    Global.devIService = jsonEvent.optJSONArray("IService")
                    Global.devSetup = jsonEvent.optJSONArray("Setup")
                    Global.devInput = jsonEvent.optJSONArray("Input")
                    if (jsonEvent.has("AudioCd")) {
                        // The signature is renewed only when AudioCd changes to true from false or
                        // unset. Repeated true values keep cached images.
                        val prev : Boolean? = Global.devAudioCd
                        Global.devAudioCd = jsonEvent.optBoolean("AudioCd")
                        if (Global.devAudioCd == true && prev != true) {
                            Global.getNewGlideSignature() //true로 바뀐 시점에만 시그니쳐를 갱신한다.
                        }
                    }

                    // The runnable is queued to the UI thread after the Global device fields above
                    // are assigned, so it reads the new values.
                    activity.runOnUiThread(OnEventReceivedRunnable(this))
                    //현재 프레그먼트가 InputFragment 리로드
                    val nowFragment = activity.showingFragment
                    if (nowFragment is InputFragment) {
                        nowFragment.reload()
                    }
                } else {
                    if (jsonEvent.has("AudioCd")) {
                        // On this path the signature is renewed whenever AudioCd is present.
                        // setupAudioCd runs only when the value differs from the stored one.
                        Global.getNewGlideSignature()
                        val audioCd = jsonEvent.optBoolean("AudioCd")
                        if (audioCd != Global.devAudioCd) {
                            Global.devAudioCd = audioCd //audioCd 이벤트 왔을때 시그니쳐 바꾸기
                            activity.setupAudioCd()
                        }
                    }
                }
            }
            "FmRadio" -> {
                val fragment = activity.showingFragment
                // FM and DAB share one fragment class. isDab routes each event to the matching
                // mode only.
                if (fragment is FmDabRadioFragment && !fragment.isDab) {
                    fragment.processEvent(jsonEvent)
                }
            }
            "Dab" -> {
                val fragment = activity.showingFragment
                if (fragment is FmDabRadioFragment && fragment.isDab) {
                    fragment.processEvent(jsonEvent)
                }
            }
            "List" -> TODO("are these events event exist?")
            "Swap" -> {}
            "Play" -> TODO("are these events event exist?")
            "GroupPlay" -> handleGroupPlayEvents(jsonEvent)
        }
        // Listeners registered for this Cmd0 run after the built-in handling, in list order, and
        // receive the same JSON object.
        if (activity.bgEventListenerMap.containsKey(jsonEvent.optString("Cmd0"))) {
            val list = activity.bgEventListenerMap[jsonEvent.optString("Cmd0")]!!

            for (listener in list) {
                listener(jsonEvent)
            }
        }
    }
}
