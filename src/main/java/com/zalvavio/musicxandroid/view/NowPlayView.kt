/*
 * Drives the now-playing panel: it inflates a fixed layout, wires buttons and seek bars to JSON
 * POST commands sent to the player, and renders each now-play JSON event into titles, cover art,
 * time bars, badges and source-specific sub-views. handleJsonPlayNowEvent stores the latest event
 * in lastJsonObj, and the cover-art and song-info modes later read the cover URI and play index
 * from it. The showingSongInfo flag picks between those two modes. The top context menu toggles
 * the flag, and visibility and layout callbacks re-apply the current mode. Song details are
 * fetched from the player and cached in songInfoDict, keyed by four strings from the event that
 * asked for them. setSlidingInit must be called before the seek and volume bars send any commands.
 */
package com.zalvavio.musicxandroid.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zalvavio.musicxandroid.GlideApp
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.NavigationViewItemDecoration
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.view.FmDabRadioListView
import com.zalvavio.musicxandroid.fragment.view.FormView
import com.zalvavio.musicxandroid.fragment.view.InputView

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

/**
 * A BaseView subclass whose whole content is the include_nowplay layout. Every widget is looked up
 * by id in that layout when needed, not held in fields.
 */
class NowPlayView : BaseView {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context,
        attrs,
        defStyleAttr,
        0)

    /**
     * Every shorter constructor chains here. Property initializers such as btnClick and
     * mainActivity run before this body, so init() can use them. The layout is added before init()
     * because init() finds its buttons by id in that inflated tree.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        addView(FrameLayout.inflate(context, R.layout.include_nowplay, null))
        init()
    }

    /**
     * True while the song-info form is the chosen mode, false for cover-art mode. Setting it from
     * outside does not switch the layout by itself; updateCoverArtMode or the callbacks below
     * apply it.
     */
    var showingSongInfo: Boolean = false
    /**
     * Last successful song-info reply as a Dictionary. It is reused while the event strings it was
     * fetched for stay the same.
     */
    private var songInfoDict: Dictionary? = null
    /**
     * Resolved once at construction. The !! throws if Util.getMainActivity returns null for this
     * context.
     */
    private val mainActivity: MainActivity = Util.getMainActivity(context)!!

    /**
     * Latest now-play event. It starts empty, so before the first event the cover URI reads as
     * blank and the play index falls back to 0.
     */
    private var lastJsonObj = JSONObject()

    /**
     * These four hold the event strings as they were when songInfoDict was fetched. All four must
     * match the current event for requestSongInfo to skip a new request.
     */
    private var lastSongInfoTop: String = ""
    private var lastSongInfoAlbum: String = ""
    private var lastSongInfoBot: String = ""
    private var lastSongInfoCoverArt: String = ""

    /**
     * One listener is shared by several buttons. It tells them apart by identity against fresh
     * findViewById lookups. All four seek and tune buttons go to requestFmTuneControl, which
     * splits them again.
     */
    private val btnClick =
        View.OnClickListener { v ->
          if (v === findViewById<LinearLayout>(R.id.nowplayCloseBtn)) {
              mainActivity.closeNowPlay()
          } else if (v === findViewById<LinearLayout>(R.id.linearRepeat)) {
              // The repeat row sends the SHUFFLE remote key. The shown icon changes only when a
              // later event reports the new Repeat value.
              setHttpRequestShuffle()
          } else if (v === findViewById<ImageButton>(R.id.volumeContainerVolumeBtn)) {
              setHttpRequestMute()
          } else if (v === findViewById<ImageButton>(R.id.seekDown) ||
                  v === findViewById<ImageButton>(R.id.seekUp) ||
                  v === findViewById<ImageButton>(R.id.tuneDown) ||
                  v === findViewById<ImageButton>(R.id.tuneUp)) {
              requestFmTuneControl(v)
          }
        }

    /**
     * Builds and shows a new popup on each click. The menu shows only the item for the mode not in
     * use, and choosing it switches the mode and flips showingSongInfo.
     */
    private val topCtxMenuHandler = OnClickListener {
        val menuId = R.menu.nowplay_topmenu
        val setupMenuAtMenu = { menu: Menu, navViewDecor: NavigationViewItemDecoration ->
            setupTopContextMenu(menu, navViewDecor)
        }
        // Returns true for every item, so each selection counts as handled.
        val itemSelectHandler = { menuItem: MenuItem ->
            val id = menuItem.itemId
            when (id) {
                R.id.coverArt -> {
                  // The guard turns choosing the mode already in use into a no-op.
                  if (showingSongInfo) {
                      setCoverArtMode()
                      showingSongInfo = false
                  }
                }
                R.id.songInfo -> {
                  if (!showingSongInfo) {
                    setSongInfoMode()
                    showingSongInfo = true
                  }
                }
            }
            true
        }
        // buildItemContextPopupNavView may return null, and then nothing is shown.
        val popup = buildItemContextPopupNavView(menuId, setupMenuAtMenu, itemSelectHandler)
        popup?.showAsDropDown(findViewById<LinearLayout>(R.id.topContextMenu), 0, 0, Gravity.BOTTOM)
    }
    
    /**
     * Leaves only the switch target visible: coverArt while song info is showing, songInfo
     * otherwise. The empty int array names no items to accent.
     */
    internal fun setupTopContextMenu(menu: Menu, itemDecorator: NavigationViewItemDecoration) {
        val visibleItems = ArrayList<Int>()
        if (showingSongInfo) visibleItems.add(R.id.coverArt) else visibleItems.add(R.id.songInfo)

        setMenuVisible(visibleItems, menu)
        itemDecorator.setAccentAtMenuId(intArrayOf(), menu)
    }

    /**
     * Hooks up clicks only. The seek-bar listeners are attached by setSlidingInit, and
     * linearRepeat gets its listener on each now-play event.
     */
    private fun init() {
        findViewById<ImageButton>(R.id.seekUp).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.seekDown).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.tuneUp).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.tuneDown).setOnClickListener(btnClick)
        findViewById<LinearLayout>(R.id.nowplayCloseBtn).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.volumeContainerVolumeBtn).setOnClickListener(btnClick)
        findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener { topCtxMenuHandler.onClick(it) }
        findViewById<TextView>(R.id.nowplayTitle).isSelected = true  // Enable marquee effect.

    }

    /**
     * Re-applies the current mode in full each time the window becomes visible. The cover image is
     * reloaded, and in song-info mode song info is requested again, possibly served from the
     * cache.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == View.VISIBLE) {
            if (showingSongInfo) setSongInfoMode() else setCoverArtMode()
        }
    }

    /**
     * Public entry to re-apply the current mode. By default it only updates sizes, with no image
     * load or network request.
     */
    fun updateCoverArtMode(coverArtLayoutOnly: Boolean = true) {
        if (showingSongInfo) setSongInfoMode(coverArtLayoutOnly)
        else setCoverArtMode(coverArtLayoutOnly)
    }

    /**
     * Only a changed layout re-sizes the cover, and only in layout-only form, so changes to the
     * bounds never trigger loads.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) updateCoverArtMode(true)
    }

    
    /**
     * Clears the song-info form and stretches the form container and cover image to the scroll
     * view's size. Unless the call is layout-only, it then reloads the cover from the last event.
     * Form entries are cleared even in layout-only calls, so the next song-info display rebuilds
     * its rows.
     */
    private fun setCoverArtMode(coverArtLayoutOnly: Boolean = false) {
        findViewById<FormView>(R.id.formScrollView).removeAllFormEntries()

        // Ensure the layout parameters of cover art in the page are updated.
        if (findViewById<FormView>(R.id.formScrollView).height > 0 &&
            findViewById<FormView>(R.id.formScrollView).width > 0) {
            findViewById<LinearLayout>(R.id.formLayout).let {
                val params = it.layoutParams as FrameLayout.LayoutParams
                params.width = findViewById<FormView>(R.id.formScrollView).width
                params.height = findViewById<FormView>(R.id.formScrollView).height
                // Assigning layoutParams back is what makes the view request a new layout.
                // Changing the fields alone does not.
                findViewById<LinearLayout>(R.id.formLayout).layoutParams = params
            }
            findViewById<ImageView>(R.id.albumCover).let {
                val params = it.layoutParams as LinearLayout.LayoutParams
                params.width = findViewById<FormView>(R.id.formScrollView).width
                params.height = findViewById<FormView>(R.id.formScrollView).height
                params.gravity = Gravity.CENTER
                findViewById<ImageView>(R.id.albumCover).layoutParams = params
            }
        }

        if (!coverArtLayoutOnly) {
            // A blank or missing CoverArt leaves whatever image is already shown.
            val curCoverArt = lastJsonObj.optString("CoverArt")
            if (curCoverArt.isNotBlank()) {
                GlideApp.with(context)
                    .load(curCoverArt)
                    .signature(Global.glideSignature)
                    .apply(RequestOptions().fitCenter())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(findViewById<ImageView>(R.id.albumCover))
            }
        }
    }

    /**
     * Shrinks the cover to a centred square three fifths of the smaller display side. Unless the
     * call is layout-only, it then reloads the cover and asks for song info. For a 1080 by 1920
     * display the side is 3 * 1080 / 5 = 648 pixels; integer division drops any fraction.
     */
    private fun setSongInfoMode(coverArtLayoutOnly: Boolean = false) {
        // Ensure the layout parameters of cover art in the page are updated.
        Math.min(Global.displayWidth, Global.displayHeight).let { smallerSize ->
            (findViewById<ImageView>(R.id.albumCover).layoutParams
                as LinearLayout.LayoutParams).apply {
                width = 3 * (smallerSize) / 5
                height = 3 * (smallerSize) / 5
                gravity = Gravity.CENTER
            }
            findViewById<ImageView>(R.id.albumCover).let {
                // The same params object is reassigned so that the edits made in apply above take
                // effect on the next layout.
                it.layoutParams = it.layoutParams
            }
        }

        if (!coverArtLayoutOnly) {
            val curCoverArt = lastJsonObj.optString("CoverArt")
            if (curCoverArt.isNotBlank()) {
                GlideApp.with(context)
                    .load(curCoverArt)
                    .signature(Global.glideSignature)
                    .apply(RequestOptions().fitCenter())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(findViewById<ImageView>(R.id.albumCover))
            }

            // requestSongInfo reuses the cache when the event has not changed, so switching modes
            // back and forth does not re-fetch.
            requestSongInfo()
        }
    }

    /**
     * Posts a Remote SHUFFLE command to the saved url. A failure shows the server's msg, and a
     * transport error shows the generic request-error string. The !! throws if no url is saved.
     */
    private fun setHttpRequestShuffle() {
        val paramObj = JSONObject().apply {
            put("Cmd0", "Remote")
            put("Key", "SHUFFLE")
        }

        val url = Util.loadSharedPreferences(context, "url")!!
        HttpRequestPostJson(url, 0, paramObj,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    // A missing success key reads as false, so such replies are shown as failures
                    // too.
                    parsingJsonObj.optBoolean("success").let {
                        if (!it) parsingJsonObj.optString("msg").let {
                            Util.toast(context, it, Toast.LENGTH_LONG)
                        }
                    }
                }

                override fun httpRequestError() {
                  val msg = resources.getString(R.string.Request_Error_Msg)
                  Util.toast(context, msg, Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * Listener used with buildDefault. Any Desc, or any msg other than OK, is toasted whatever the
     * outcome. onSuccess runs only when success is boolean true or the string "true", since
     * org.json's optBoolean accepts both. A transport error shows fixed English text.
     */
    private fun newHttpResultHandler(
        onSuccess: ((JSONObject)->Unit)? = null): HttpRequestPostJson.HHttpRequestPostJsonListener {
        return object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(jsonObj: JSONObject) {
                toastMsgDesc(jsonObj)
                if (jsonObj.optBoolean("success") == true) {
                    onSuccess?.invoke(jsonObj)
                }
            }

            override fun httpRequestError() {
                Util.toast(context, "not available.", Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Desc takes precedence over msg. msg is dropped when it is blank or equals OK in any letter
     * case, so a reply with msg "ok" and no Desc shows nothing.
     */
    private fun toastMsgDesc(jsonObj: JSONObject) {
        val desc = jsonObj.optString("Desc")
        val msg = jsonObj.optString("msg")
        if (desc.isNotBlank()) {
            Util.toast(context, desc, Toast.LENGTH_LONG)
        } else if (msg.isNotBlank() && msg.uppercase() != "OK") {
            Util.toast(context, msg, Toast.LENGTH_LONG)
        }
    }

    /**
     * Posts a Remote MUTE command. The button's selected state follows the Mute field of the next
     * event, not this reply.
     */
    private fun setHttpRequestMute() {
        val cmd = JSONObject().apply {
            put("Cmd0", "Remote")
            put("Key", "MUTE")
        }

        val url = Util.loadSharedPreferences(context, "url")!!
        HttpRequestPostJson(url, 0, cmd,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    // success is read as text. A boolean true also reads as "true" here, while
                    // anything else, including a missing key, toasts msg, which may be empty.
                    val success = parsingJsonObj.optString("success")
                    if (success != "true") {
                        val msg = parsingJsonObj.optString("msg")
                        Util.toast(context, msg, Toast.LENGTH_LONG)
                    }
                }

                override fun httpRequestError() {
                  val msg = resources.getString(R.string.Request_Error_Msg)
                  Util.toast(context, msg, Toast.LENGTH_LONG)
                }
            }
        )
    }
    
    /**
     * Maps the four buttons to two actions plus a direction flag. seekUp and seekDown both send
     * SeekUp, and tuneUp and tuneDown both send TuneUp, with Up true only for the Up button. For
     * example, tuneDown sends action TuneUp with Up false. Any other view returns before a request
     * is built.
     */
    private fun requestFmTuneControl(v: View) {

        // isUp is assigned in each branch that continues. The final else returns, so the flag is
        // always set before it is used.
        val isUp: Boolean
        val action: String = if (
            v == findViewById<ImageButton>(R.id.seekUp) || v == findViewById<ImageButton>(R.id.seekDown)) {
            isUp = (v == findViewById<ImageButton>(R.id.seekUp))
            "SeekUp"

        } else if (v == findViewById<ImageButton>(R.id.tuneUp) || v == findViewById<ImageButton>(R.id.tuneDown)) {
            isUp = (v == findViewById<ImageButton>(R.id.tuneUp))
            "TuneUp"

        } else return

        // The helper builds the Cmd1 object for the FmRadio group. Replies only surface messages
        // through newHttpResultHandler; no success action is passed.
        HttpRequestPostJson.buildJsonObjectCmd1(context, "FmRadio", action).let { jsonObj ->
            jsonObj.put("Up", isUp)
            HttpRequestPostJson.buildDefault(context, jsonObj, newHttpResultHandler())
        }
    }
    
    /**
     * Sends Play SetPos with Pos exactly as passed. The seek bar's caller passes whole seconds.
     */
    private fun setHttpRequestSeek(seekValue: Int) {
        val cmd = JSONObject().apply {
            put("Cmd0", "Play")
            put("Cmd1", "SetPos")
            put("Pos", seekValue)
        }

        val url = Util.loadSharedPreferences(context, "url")!!
        HttpRequestPostJson(url, 0, cmd,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (!parsingJsonObj.optBoolean("success")) {
                        val msg = parsingJsonObj.optString("msg")
                        Util.toast(context, msg, Toast.LENGTH_LONG)
                    }
                }
                override fun httpRequestError() {
                  val msg = resources.getString(R.string.Request_Error_Msg)
                  Util.toast(context, msg, Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * Sends Play SetVol with the level as given. It is used both when the volume bar is released
     * and by the clamp at the end of handleJsonPlayNowEvent.
     */
    private fun setHttpRequestSetVolume(seekValue: Int) {
        val cmd = JSONObject().apply {
            put("Cmd0", "Play")
            put("Cmd1", "SetVol")
            put("Volume", seekValue)
        }

        val url = Util.loadSharedPreferences(context, "url")!!
        HttpRequestPostJson(url, 0, cmd,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (!parsingJsonObj.optBoolean("success")) {
                        val msg = parsingJsonObj.optString("msg")
                        Util.toast(context, msg, Toast.LENGTH_LONG)
                    }
                }
                override fun httpRequestError() {
                  val msg = resources.getString(R.string.Request_Error_Msg)
                  Util.toast(context, msg, Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * Copies every top-level key of the reply through getString, so non-string values are stored
     * as text. The reply's own success and msg keys are copied along with the song fields.
     */
    private fun getDictFromJson(jsonObj: JSONObject): Dictionary {
        val dict = Dictionary()
        jsonObj.keys().let {
            while (it.hasNext()) {
                val key = it.next()
                dict.addString(key, jsonObj.getString(key))
            }
        }
        return dict
    }

    /**
     * Serves from the cache when the four event strings equal those stored at the last successful
     * fetch and the cache is non-empty. Otherwise it requests Play SongInfo for the current
     * playlist index. The comparison values are captured now, not when the reply arrives, so a
     * reply is cached against the event that asked for it.
     */
    private fun requestSongInfo() {

        val topText = lastJsonObj.optString("Top")
        val albumText = lastJsonObj.optString("Album")
        val botText = lastJsonObj.optString("Bot")
        val coverArtUri = lastJsonObj.optString("CoverArt")

        if (lastSongInfoTop == topText && lastSongInfoAlbum == albumText &&
            lastSongInfoBot == botText && lastSongInfoCoverArt == coverArtUri &&
            songInfoDict != null && songInfoDict!!.size > 0) {
            populateSongInfoInFormView(songInfoDict!!)
            return
        }

        // A missing or negative CurrPlay falls back to index 0. For example, -1 sends 0 and 4
        // sends 4.
        val playIndex = lastJsonObj.let { jsonObj ->
            val currPlay = jsonObj.optInt("CurrPlay", -1)
            currPlay.let { if (it >= 0) it else 0 }
        }

        val cmd = HttpRequestPostJson.buildJsonObjectCmd1(context, "Play", "SongInfo")
        cmd.put("Index", playIndex)

        HttpRequestPostJson.buildDefault(context, cmd,
            object: HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    val success = parsingJsonObj.optString("success")
                    // On success the strings are stored first, then the form is filled, then the
                    // cache field is set. A failure leaves the old cache and strings untouched.
                    if (success == "true") {
                        val songInfoDict = getDictFromJson(parsingJsonObj)
                        lastSongInfoTop = topText
                        lastSongInfoAlbum = albumText
                        lastSongInfoBot = botText
                        lastSongInfoCoverArt = coverArtUri
                        
                        populateSongInfoInFormView(songInfoDict)
                        this@NowPlayView.songInfoDict = songInfoDict
                    } else {
                        val msg = parsingJsonObj.optString("msg")
                        Util.toast(context, msg, Toast.LENGTH_LONG)
                    }
                }
                
                override fun httpRequestError() {
                  val msg = resources.getString(R.string.Request_Error_Msg)
                  Util.toast(context, msg, Toast.LENGTH_LONG)
                }
            })
    }

    // Missing keys are shown as empty values.
    private fun populateSongInfoInFormView(songInfoDict: Dictionary) {
        // The form is filled once and then updated in place. If it already has entries, values are
        // set by key; if it is empty, labelled rows are added in a fixed order. setCoverArtMode
        // empties it, so the next song-info display takes the adding branch.
        val numItems = findViewById<FormView>(R.id.formScrollView).allFormEntries.size

        if (numItems > 0) {
            findViewById<FormView>(R.id.formScrollView).let {
                // Global.devScanDB decides which extra row exists: Converted when it is not true,
                // Path when it is true.
                if (Global.devScanDB != true) {
                    // Conv counts as converted only when its text is exactly "true".
                    val converted = songInfoDict.getString("Conv") == "true"
                    val status = if (converted) context.getString(R.string.Converted)
                                 else context.getString(R.string.Not_Converted)
                    it.setStringValue("Converted", status)
                }

                it.setStringValue("Title", songInfoDict.getObject("Title")?.toString() ?: "")
                it.setStringValue("Album", songInfoDict.getObject("Album")?.toString() ?: "")
                it.setStringValue("Artist", songInfoDict.getObject("Artist")?.toString() ?: "")
                it.setStringValue("Genre", songInfoDict.getObject("Genre")?.toString() ?: "")
                it.setStringValue("AlbumArtist", songInfoDict.getObject("AlbumArtist")?.toString() ?: "")
                it.setStringValue("Composer", songInfoDict.getObject("Composer")?.toString() ?: "")
                it.setStringValue("Mood", songInfoDict.getObject("Mood")?.toString() ?: "")
                it.setStringValue("Tempo", songInfoDict.getObject("Tempo")?.toString() ?: "")
                it.setStringValue("Track", songInfoDict.getObject("Track")?.toString() ?: "")
                it.setStringValue("Year", songInfoDict.getObject("Year")?.toString() ?: "")
                it.setStringValue("CdYear", songInfoDict.getObject("CdYear")?.toString() ?: "")
                it.setStringValue("CdNumber", songInfoDict.getObject("CdNumber")?.toString() ?: "")
                it.setStringValue("CdTotal", songInfoDict.getObject("CdTotal")?.toString() ?: "")
                if (Global.devScanDB==true) {
                    it.setStringValue("Path", songInfoDict.getObject("Path")?.toString() ?: "")
                }
            }

        } else {
            // Rows are added under the same keys the update branch sets by name.
            findViewById<FormView>(R.id.formScrollView).let {
                if (Global.devScanDB != true) {
                    val converted = songInfoDict.getString("Conv") == "true"
                    val status = if (converted) context.getString(R.string.Converted)
                                 else context.getString(R.string.Not_Converted)
                    it.addLabeledText(context.getString(R.string.Converted), "Converted", status)
                }

                it.addLabeledText(context.getString(R.string.Title), "Title",
                    songInfoDict.getObject("Title")?.toString() ?: "")

                it.addLabeledText(context.getString(R.string.Album), "Album",
                    songInfoDict.getObject("Album")?.toString() ?: "")

                it.addLabeledText(context.getString(R.string.Artist), "Artist",
                    songInfoDict.getObject("Artist")?.toString() ?: "")

                it.addLabeledText(context.getString(R.string.Genre), "Genre",
                    songInfoDict.getObject("Genre")?.toString() ?: "")

                it.addLabeledText(context.getString(R.string.Album_Artist), "AlbumArtist",
                    songInfoDict.getObject("AlbumArtist")?.toString() ?: "")

                it.addLabeledText(context.getString(R.string.Composer), "Composer",
                    songInfoDict.getObject("Composer")?.toString() ?: "")

                it.addLabeledText(context.getString(R.string.Mood), "Mood",
                    songInfoDict.getObject("Mood")?.toString() ?: "")

                it.addLabeledText(context.getString(R.string.Tempo), "Tempo",
                    songInfoDict.getObject("Tempo")?.toString() ?: "")

                it.addLabeledText(context.getString(R.string.Track), "Track",
                    songInfoDict.getObject("Track")?.toString() ?: "")

                it.addLabeledText(context.getString(R.string.Year), "Year",
                    songInfoDict.getObject("Year")?.toString() ?: "")

                it.addLabeledText(context.getString(R.string.CD_Year), "CdYear",
                    songInfoDict.getObject("CdYear")?.toString() ?: "")

                it.addLabeledText(context.getString(R.string.CD_Number), "CdNumber",
                    songInfoDict.getObject("CdNumber")?.toString() ?: "")

                it.addLabeledText(context.getString(R.string.CD_Total), "CdTotal",
                    songInfoDict.getObject("CdTotal")?.toString() ?: "")

                if (Global.devScanDB==true) {
                    it.addLabeledText(context.getString(R.string.Path), "Path",
                        songInfoDict.getObject("Path")?.toString() ?: "")
                }
            }
        }
    }

    // Advances the seek bar by one second on each timer tick.
    fun setPlayTimeByTimer(duration: Long, playTime: Long) {
        // With a known duration only the bar moves. The time text follows through the seek
        // listener's onProgressChanged once setSlidingInit has run. Without a duration the bar is
        // hidden, so the elapsed text is set directly from playTime.
        if (duration > 0) {
            findViewById<AppCompatSeekBar>(R.id.seekBar).apply {
                  progress += 1000
            }
        } else {
            findViewById<TextView>(R.id.time).apply {
                text = Util.getTimeFormat(playTime)
            }
        }
    }

    /**
     * Resynchronises the bar from an event. Bar max and progress use the same millisecond unit the
     * timer adds 1000 to. The bar and total time are shown only when duration is positive; a
     * duration of 0 resets the bar to 0 of 100 and hides it.
     */
    fun setPlayTimeByEvent(duration: Long, playTime: Long) {
        if (duration > 0) {
            findViewById<AppCompatSeekBar>(R.id.seekBar).apply {
                max = duration.toInt()
                progress = playTime.toInt()
                visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.totalTime).apply {
                text = Util.getTimeFormat(duration)
                visibility = View.VISIBLE
            }
        } else {
            findViewById<AppCompatSeekBar>(R.id.seekBar).apply {
                max = 100
                progress = 0
                visibility = View.GONE
            }
            findViewById<TextView>(R.id.totalTime).apply {
                visibility = View.GONE
            }
        }

        // The elapsed time is hidden while playTime is 0, so the start of a track shows no time
        // until the first positive value.
        if (playTime > 0) {
            findViewById<TextView>(R.id.time).apply {
                text = Util.getTimeFormat(playTime)
                visibility = View.VISIBLE
            }
        } else {
            findViewById<TextView>(R.id.time).apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * Applies one now-play event to every widget, then stores it as lastJsonObj and, in song-info
     * mode, refreshes song info. Missing fields take the opt defaults, so a sparse event clears
     * texts and hides badges rather than keeping old values.
     */
    fun handleJsonPlayNowEvent(jsonObj: JSONObject) {
        WLog.d("jsonObj : ${jsonObj.toString(2)}")

        val canChangeSeek = jsonObj.optBoolean("Seek")
        findViewById<AppCompatSeekBar>(R.id.seekBar).isEnabled = canChangeSeek

        val canRecord = jsonObj.optBoolean("Recordable")
        val nowrecord = jsonObj.optBoolean("Record")

        // When Record is true, the time and both cover titles use the red-check colour; otherwise
        // they are black.
        val recColor = if (!nowrecord) context.getColor(android.R.color.black)
                       else context.getColor(R.color.icon_tint_redcheck)

        findViewById<TextView>(R.id.time).setTextColor(recColor)
        findViewById<TextView>(R.id.textviewTopCoverTitle).setTextColor(recColor)
        findViewById<TextView>(R.id.textviewTopCoverSubTitle).setTextColor(recColor)

        findViewById<TextView>(R.id.textviewTopCoverTitle).text = jsonObj.optString("Top")
        findViewById<TextView>(R.id.textviewTopCoverTitle).isSelected = true  // Enable marquee effect.
        findViewById<TextView>(R.id.textviewTopCoverSubTitle).text = jsonObj.optString("Bot")
        findViewById<TextView>(R.id.textviewTopCoverSubTitle).isSelected = true  // Enable marquee effect.

        // The same URI is loaded twice. One load cross-fades into the cover, and the other decodes
        // a bitmap for Palette to colour the top gradient. Without CoverArt the image is cleared,
        // but the gradient keeps its last colours.
        if (jsonObj.has("CoverArt")) {
            val coverImgUri = jsonObj.optString("CoverArt")
            GlideApp.with(context)
                .load(coverImgUri)
                .signature(Global.glideSignature)
                .apply(RequestOptions().fitCenter())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(findViewById<ImageView>(R.id.albumCover))

            GlideApp.with(context)
                .asBitmap()
                .load(coverImgUri)
                .signature(Global.glideSignature)
                .into(object : CustomTarget<Bitmap>(){
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                      // generate with a listener runs asynchronously, so the background is set
                      // later, after this method has returned.
                      Palette.from(resource).generate(object: Palette.PaletteAsyncListener{
                            override fun onGenerated(palette: Palette?) {
                                // The colour is the vibrant swatch if there is one, else the
                                // swatch covering the most pixels, else white. The gradient runs
                                // from that colour at the top to white at the bottom.
                                val dominantColor = if (palette!!.vibrantSwatch != null) {
                                    palette.vibrantSwatch!!.rgb
                                } else if (palette.swatches.size > 0) {
                                    var maxSwatch = palette.swatches[0]
                                    for (curSwatch in palette.swatches) {
                                        if (curSwatch.population > maxSwatch.population)
                                            maxSwatch = curSwatch
                                    }
                                    maxSwatch.rgb
                                } else ContextCompat.getColor(context, android.R.color.white)

                                GradientDrawable(
                                    GradientDrawable.Orientation.TOP_BOTTOM,
                                    intArrayOf(
                                        dominantColor,
                                        ContextCompat.getColor(context, android.R.color.white)
                                    )
                                ).let {
                                    findViewById<FrameLayout>(R.id.topCover).background = it
                                }
                            }
                        })
                    }
                    // Nothing needs releasing here, because the bitmap is used only inside
                    // onResourceReady.
                    override fun onLoadCleared(placeholder: Drawable?){}
            })
        }
        else {
            findViewById<ImageView>(R.id.albumCover).setImageDrawable(null)
        }

        // Mute sets the button's selected state. The volume bar is set here and set again, after
        // clamping, at the end of this method.
        findViewById<ImageButton>(R.id.volumeContainerVolumeBtn).isSelected = jsonObj.optBoolean("Mute")
        findViewById<AppCompatSeekBar>(R.id.volumeContainerSeek).progress = jsonObj.optInt("Volume")
        // The listener is re-attached on every event, and it is the same shared listener each
        // time.
        findViewById<LinearLayout>(R.id.linearRepeat).setOnClickListener(btnClick)

        val src = jsonObj.optString("Src")
        val album = jsonObj.optString("Album")

        // The header shows the source name when there is no album or the source is GroupPlay;
        // otherwise it shows the album.
        findViewById<TextView>(R.id.nowplayTitle).text = if (album.isBlank() || src == "GroupPlay") src
                                                         else album

        // The position is shown one-based: CurrPlay 0 with Total 12 reads "1/12". A missing
        // CurrPlay (-1) or a Total of 0 blanks it.
        val currentPlay = jsonObj.optInt("CurrPlay", -1)
        val total = jsonObj.optInt("Total")
        if (total > 0 && currentPlay >= 0) {
            findViewById<TextView>(R.id.playlistPos).text = "${currentPlay+1}/${total}"
        } else
            findViewById<TextView>(R.id.playlistPos).text = ""
            

        val audioFormat = jsonObj.optString("Format")
        if (audioFormat.isNotBlank())
            findViewById<TextView>(R.id.audioFormat).text = audioFormat
        else
            findViewById<TextView>(R.id.audioFormat).text = ""

        // The Repeat string is matched against Global.REPEATARRAY to pick the icon.
        val repeatMode = jsonObj.optString("Repeat")
        repeatIcon(repeatMode)

        // Only the values Green and Blue show the MQA badge, each with its own drawable. Any other
        // value hides it.
        val mqa = jsonObj.optString("MQA")
        if (mqa == "Green" || mqa == "Blue") {
            (if (mqa == "Green") R.drawable.mqa_green else R.drawable.mqa_blue)
            .let { idImage ->
                findViewById<ImageView>(R.id.imageMqa).setImageResource(idImage)
            }
            findViewById<ImageView>(R.id.imageMqa).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.imageMqa).visibility = View.GONE
        }

        // The FLAC badge is only updated for the Deezer source. For other sources it keeps its
        // last state while the Deezer badge hides.
        if (src == "Deezer") {
          if (jsonObj.optString("Codec") == "FLAC")
              findViewById<ImageView>(R.id.imageFlac).visibility = View.VISIBLE
          else
            findViewById<ImageView>(R.id.imageFlac).visibility = View.GONE

          findViewById<ImageView>(R.id.imageDeezer).visibility = View.VISIBLE
        } else {
          findViewById<ImageView>(R.id.imageDeezer).visibility = View.GONE
        }

        // Input and Src choose which panel sits below: the input list, the FM/DAB radio list with
        // tune controls, or none. Input takes precedence over FM Radio. currSrc reads the same Src
        // key as src above.
        val inputFmDamState = jsonObj.optString("Input")
        val currSrc = jsonObj.optString("Src")

        if (inputFmDamState == "Input") {
            // The input view is reloaded only when switching to it, not on every event while it is
            // showing.
            if (findViewById<InputView>(R.id.inputViewNowPlay).visibility != View.VISIBLE) {
              findViewById<InputView>(R.id.inputViewNowPlay).reload()
              findViewById<LinearLayout>(R.id.fmTuneControl).visibility = View.GONE
              findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).visibility = View.GONE
              findViewById<InputView>(R.id.inputViewNowPlay).visibility = View.VISIBLE
            }
        } else if (currSrc == "FM Radio") {
            if (findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).visibility
                    == View.VISIBLE) {
                // When the radio list is already visible, it is reinitialised only if isDab()
                // reports true, using the same arguments as when it is first shown.
                if (findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).isDab()) {
                  findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).initialize(false, null)
                }
            } else {
                findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).initialize(false, null)
                findViewById<InputView>(R.id.inputViewNowPlay).visibility = View.GONE
                findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.fmTuneControl).visibility = View.VISIBLE
            }
        } else {
            findViewById<LinearLayout>(R.id.fmTuneControl).visibility = View.GONE
            findViewById<InputView>(R.id.inputViewNowPlay).visibility = View.GONE
            findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).visibility = View.GONE
        }

        // Stored before requestSongInfo, which reads this event's Top, Album, Bot, CoverArt and
        // CurrPlay.
        lastJsonObj = jsonObj
        if (showingSongInfo) {
          requestSongInfo()
        }

        // Volume is clamped to 0..100 and compared with the user's maximum. At or under the
        // maximum, the bar shows it; above it, a SetVol with the maximum is sent instead. For
        // example, Volume 80 with maximum 60 leaves the bar as set above and asks the player for
        // 60. A missing Volume (-1) clamps to 0.
        val curVolume = jsonObj.optInt("Volume", -1)
        val maxVolume = Global.getMaxVolume(context)
        val newVolume = min(100, max(0, curVolume))
        if (newVolume < 0 || maxVolume >= newVolume)
          findViewById<AppCompatSeekBar>(R.id.volumeContainerSeek).progress = newVolume
        else
          setHttpRequestSetVolume(maxVolume)
    }

    /**
     * Picks the drawable by position in Global.REPEATARRAY, positions 0 to 5. Any other string,
     * including an empty one, gets the normal icon. It sets the background, not the image.
     */
    private fun repeatIcon(repeatMode: String) {
        findViewById<ImageView>(R.id.repeatBtn).setBackgroundResource(
            when (repeatMode) {
                Global.REPEATARRAY[0] -> R.drawable.ic_rm_normal
                Global.REPEATARRAY[1] -> R.drawable.ic_rm_shuffle
                Global.REPEATARRAY[2] -> R.drawable.ic_rm_random
                Global.REPEATARRAY[3] -> R.drawable.ic_rm_once
                Global.REPEATARRAY[4] -> R.drawable.ic_rm_r_one
                Global.REPEATARRAY[5] -> R.drawable.ic_rm_r_all
                else -> R.drawable.ic_rm_normal
            }
        )
    }

    /**
     * Blanks the titles, resets both times to 00:00 and the bar to 0, and clears the cover with
     * resource 0. Badges, mode and lastJsonObj are left as they are.
     */
    fun setStopState() {
        findViewById<TextView>(R.id.textviewTopCoverTitle).text = ""
        findViewById<TextView>(R.id.textviewTopCoverSubTitle).text = ""
        findViewById<TextView>(R.id.time).text = "00:00"
        findViewById<TextView>(R.id.totalTime).text = "00:00"
        findViewById<AppCompatSeekBar>(R.id.seekBar).progress = 0
        findViewById<ImageView>(R.id.albumCover).setImageResource(0)
    }

    /**
     * Sizes the top cover to the display height divided by 2.1, truncated; a 1920-pixel display
     * gives 914.
     */
    fun handleGlobalLayout() {
        findViewById<FrameLayout>(R.id.topCover).let {
            val params = it.layoutParams as FrameLayout.LayoutParams
            val oldHeight = params.height
            if (Util.loadSharedPreferencesBoolean(context, "istablet")) {
                params.height = (Util.getDisplayHeight(mainActivity)/2.1).toInt()
            } else {
                params.height = (Util.getDisplayHeight(mainActivity)/2.1).toInt()
            }
            // Only a new height is set: setting the params lays the tree out again, and that
            // calls this global-layout handler again.
            if (params.height != oldHeight) findViewById<FrameLayout>(R.id.topCover).layoutParams = params
        }
    }


    /**
     * Attaches the two seek-bar listeners. Until this is called, dragging sends nothing and the
     * time text does not follow the bar. During a drag the sliding layout's touch is disabled so
     * the panel does not move, and it is re-enabled on release.
     */
    fun setSlidingInit() {
        findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener{
                // This runs for programmatic changes too, so timer ticks and events also update
                // the time text.
                override fun onProgressChanged(seekbar: SeekBar, progress: Int, fromUser: Boolean) {
                    findViewById<TextView>(R.id.time).text = Util.getTimeFormat(seekbar.progress.toLong())
                }

                override fun onStartTrackingTouch(seekbar: SeekBar) {
                  mainActivity.slidingLayoutIsTouchEnabled(false)
                }

                override fun onStopTrackingTouch(seekbar: SeekBar) {
                    // Progress is in milliseconds, and integer division sends whole seconds; a
                    // progress of 83500 sends 83.
                    setHttpRequestSeek(seekbar.progress/1000)
                    mainActivity.slidingLayoutIsTouchEnabled(true)
                }
            }
        )

        findViewById<AppCompatSeekBar>(R.id.volumeContainerSeek).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                // One Toast is created per listener and reused on every limit hit.
                val maxVolToast = Toast.makeText(context, context.getString(R.string.Max_Volume),
                                                 Toast.LENGTH_SHORT)
                override fun onProgressChanged(seekbar: SeekBar, progress: Int, fromUser: Boolean) {
                    val curMaxVol = Global.getMaxVolume(context)
                    // The maximum is re-read on every change. Moving past it snaps the bar back; a
                    // maximum of 60 with progress 75 sets the bar to 60. Setting progress
                    // re-enters this callback with 60, which passes the check.
                    if (curMaxVol < progress) {
                        seekbar.progress = curMaxVol
                        maxVolToast.setText(R.string.Max_Volume)
                        maxVolToast.show()
                    }
                }
                override fun onStartTrackingTouch(seekbar: SeekBar) {
                    mainActivity.slidingLayoutIsTouchEnabled(false)
                }
                override fun onStopTrackingTouch(seekbar: SeekBar) {
                    // The volume is sent only on release, using the bar's value after any
                    // clamping.
                    setHttpRequestSetVolume(findViewById<AppCompatSeekBar>(R.id.volumeContainerSeek).progress)
                    mainActivity.slidingLayoutIsTouchEnabled(true)
                }
            }
        )
    }

}
