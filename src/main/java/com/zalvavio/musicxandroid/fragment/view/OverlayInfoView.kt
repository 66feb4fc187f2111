/*
 * Shows an info overlay for one song, album, browser file, play-queue entry or audio CD track, and
 * lets the user edit its tags. A start* method sets the buttons' listeners, stores what to look up
 * (infoKind plus an ID, CD number, path or track) and sends a JSON info command. A successful
 * reply becomes currentInfo, and setupInfo turns it into FormView rows by walking one of the two
 * keyword setting maps. The Edit/Save button toggles edit mode. Saving keeps only the entries
 * whose values changed, then sends them as a song tag command or an album update command. The
 * close handler must be set before any close can happen.
 */
package com.zalvavio.musicxandroid.fragment.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.data.cmd.common.Category
import com.zalvavio.musicxandroid.dialog.ProgressDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialogResultListener
import com.zalvavio.musicxandroid.fragment.view.FormView.FormEntryHolder
import com.zalvavio.musicxandroid.fragment.view.FormView.FormEntryType
import org.json.JSONObject
import java.text.DecimalFormat

/**
 * Assumes the inflated layout has the dialog_title, dialog_cancel_btn, dialog_apply_btn and
 * formScrollView views, because every method looks them up with findViewById on each use.
 */
class OverlayInfoView : LinearLayout {

    /**
     * The info_* constants are the possible values of infoKind. requestInfo, setupInfo,
     * saveChanges and setSongTags compare against them to choose a command shape or a settings
     * map.
     */
    companion object {
        private const val info_song: String = "Song"
        private const val info_album: String = "Album"
        private const val info_cd_track: String = "CdTrack"
        private const val info_browser_song: String = "BrowserSong"
        private const val info_playqueue: String = "PlayQueue"

        // 타입 값 0: 텍스트, 1: 숫자, 3: 카테고리, 4: 커버아트
        val keywordToSettingsMap = linkedMapOf(
            "Title"      to InfoItemSetting.editable(R.string.Title, InfoItemSetting.typeString),
            "Album" to InfoItemSetting.categoryWithID(R.string.Album, Category.Album, "AlbumID"),
            "Artist"     to InfoItemSetting.category(R.string.Artist, Category.Artist),
            "Genre"      to InfoItemSetting.category(R.string.Genre, Category.Genre),
            "AlbumArtist" to InfoItemSetting.category(R.string.Album_Artist, Category.AlbumArtist),
            "Composer"   to InfoItemSetting.category(R.string.Composer, Category.Composer),
            "Mood"       to InfoItemSetting.category(R.string.Mood, Category.Mood),
            "Tempo"      to InfoItemSetting.editable(R.string.Tempo, InfoItemSetting.typeString),
            "Track"      to InfoItemSetting.editable(R.string.Track, InfoItemSetting.typeNum),
            "Year"       to InfoItemSetting.editable(R.string.Year, InfoItemSetting.typeNum),
            "CdYear"     to InfoItemSetting.editable(R.string.CD_Year, InfoItemSetting.typeNum),
            "CdNumber"   to InfoItemSetting.editable(R.string.CD_Number, InfoItemSetting.typeNum),
            "CdTotal"    to InfoItemSetting.editable(R.string.CD_Total, InfoItemSetting.typeNum),
            "CoverArt" to InfoItemSetting.editable(R.string.Coverart, InfoItemSetting.typeImage),
            "Duration"   to InfoItemSetting.readonly(R.string.Duration, InfoItemSetting.typeNum) { value -> value.toIntOrNull()?.let { Util.formatDuration(it) } ?: value },
            "BitRate"    to InfoItemSetting.readonly(R.string.Bit_Rate, InfoItemSetting.typeNum) { value -> "$value Kbps" },
            "SampleRate" to InfoItemSetting.readonly(R.string.Sample_Rate, InfoItemSetting.typeNum) { value ->
                value.toIntOrNull()?.let {
                    // Only numeric values are scaled, with at most two decimals. For example,
                    // 44100 becomes "44.1 Khz", 2822400 becomes "2.82 Mhz" and 500 becomes "500
                    // Hz". A value that does not parse as an Int is shown unchanged.
                    if (it >= 1_000_000) DecimalFormat("#.##").format(it / 1_000_000f) + " Mhz" else if (it >= 1000) DecimalFormat("#.##").format(it / 1000f) + " Khz" else "$value Hz"
                } ?: value
            },
            "Channel"    to InfoItemSetting.readonly(R.string.Channels, InfoItemSetting.typeNum) { value -> "$value Ch" },
            "Format"     to InfoItemSetting.readonly(R.string.Format, InfoItemSetting.typeString),
            "Replaygain" to InfoItemSetting.readonly(R.string.Replaygain, InfoItemSetting.typeString),
            "Path"       to InfoItemSetting.readonly(R.string.Path, InfoItemSetting.typeString)
        )
        /**
         * Used instead of keywordToSettingsMap when infoKind is info_cd_track. The linked map
         * keeps insertion order, so rows appear in this order. Here Album is built with category
         * rather than categoryWithID, so no ID key is attached to it.
         */
        val keywordToSettingsMapCdTrack = linkedMapOf(
            "Title"      to InfoItemSetting.editable(R.string.Title, InfoItemSetting.typeString),
            "Album"      to InfoItemSetting.category(R.string.Album, Category.Album),
            "AlbumArtist"   to InfoItemSetting.category(R.string.Album_Artist, Category.AlbumArtist),
            "Artist"     to InfoItemSetting.category(R.string.Artist, Category.Artist),
            "Genre"      to InfoItemSetting.category(R.string.Genre, Category.Genre),
            "Mood"       to InfoItemSetting.category(R.string.Mood, Category.Mood),
            "Tempo"      to InfoItemSetting.editable(R.string.Tempo, InfoItemSetting.typeString),
            "CoverArt" to InfoItemSetting.editable(R.string.Coverart, InfoItemSetting.typeImage),
            "CdYear"     to InfoItemSetting.editable(R.string.CD_Year, InfoItemSetting.typeNum),
            "CdNumber"   to InfoItemSetting.editable(R.string.CD_Number, InfoItemSetting.typeNum),
            "Duration"   to InfoItemSetting.readonly(R.string.Duration, InfoItemSetting.typeNum) { value -> value.toIntOrNull()?.let { Util.formatDuration(it) } ?: value },
            "Track"      to InfoItemSetting.editable(R.string.Track, InfoItemSetting.typeNum),
            "Source"     to InfoItemSetting.editable(R.string.Title, InfoItemSetting.typeString),
        )
    }

    /**
     * setupInfo fills these holders for the matching keywords when a row is built. The cover-art
     * click reads the album, title, album artist and artist holders to build its search text.
     * Holders stay null for keywords missing from the reply.
     */
    private var titleHolder: FormEntryHolder? = null
    private var artistHolder: FormEntryHolder? = null
    private var albumArtistHolder: FormEntryHolder? = null
    private var albumHolder: FormEntryHolder? = null
    private var coverArtHolder: FormEntryHolder? = null

    private var cdNumHolder: FormEntryHolder? = null
    private var cdTotalNumHolder: FormEntryHolder? = null


    /**
     * This is lateinit, so it must be set before any close path runs. false is passed on a plain
     * close, and true after a successful song save or when the album save progress dialog
     * completes.
     */
    private lateinit var closeHandler: (Boolean) -> Unit
    fun setCloseHandler(handler: (Boolean) -> Unit) { closeHandler = handler }
    /**
     * The handler receives this view, so the caller can deliver the chosen artwork later through
     * setNewCoverArt.
     */
    private lateinit var covarArtSearchRequestHandler: (callBacker: OverlayInfoView, albumName: String, albumArtist: String) -> Unit
    fun setCovarArtSearchRequestHandler(handler: (OverlayInfoView, String, String) -> Unit) { covarArtSearchRequestHandler = handler }

    /**
     * This is shared by both info request paths. Success re-enables both buttons, stores the reply
     * as currentInfo and builds the form. On failure or a network error, only cancel is
     * re-enabled, so no form is built and apply stays disabled.
     */
    private fun sendRequestInfoCmd(jsonParam: JSONObject) {

        HttpRequestPostJson.buildDefault(context.applicationContext, jsonParam, object: HttpRequestPostJson.HHttpRequestPostJsonListener {

            override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                // The success flag is read as a string, so a JSON boolean true and the string
                // "true" both pass.
                if (parsingJsonObj.optString("success") == "true") {
                    // 데이터 대입
                    findViewById<Button>(R.id.dialog_cancel_btn).isEnabled = true
                    findViewById<Button>(R.id.dialog_apply_btn).isEnabled = true

                    currentInfo = parsingJsonObj
                    setupInfo()
                } else {
                    Util.toast(context.applicationContext, parsingJsonObj.optString("msg", "unknown error"), Toast.LENGTH_LONG)
                    findViewById<Button>(R.id.dialog_cancel_btn).isEnabled = true
                }
            }

            override fun httpRequestError() {
                Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                findViewById<Button>(R.id.dialog_cancel_btn).isEnabled = true

            }
        })
    }

    /**
     * The meaning of itemId depends on infoKind: it is a song ID, an album ID, or the play-queue
     * index for info_playqueue. cdNo is only sent when it is 1 or more, path is used only for
     * browser files, and track only for CD tracks.
     */
    private var itemId: Int = -1
    private lateinit var infoKind: String
    private lateinit var currentInfo: JSONObject
    private var cdNo: Int = -1
    private var path: String = ""
    private var track: Int = -1
    /**
     * infoKind에 맞는 정보 요청 명령을 만들어 보내는 함수.
     * @see startSong
     * @see startAlbum
     * @see startBrowserSong
     * @see startAudioCdTrack
     */
    private fun requestInfo() {

        // Both buttons stay disabled until sendRequestInfoCmd gets an answer, so the user cannot
        // edit or close mid-request.
        findViewById<Button>(R.id.dialog_cancel_btn).isEnabled = false
        findViewById<Button>(R.id.dialog_apply_btn).isEnabled = false

        val jsonCmd = JSONObject().apply {
            // Song and album share the MusicDB/Info command and differ only in Cmd2. An album adds
            // CdNo only for 1 or above; for example, startAlbum(7, 0) sends ID 7 with no CdNo.
            // info_playqueue has no branch here because it goes through requestInfoPlayQueue
            // instead.
            when (infoKind) {
                info_song, info_album -> {
                    put("Cmd0", "MusicDB")
                    put("Cmd1", "Info")
                    put("ID", itemId)
                    if (infoKind == info_album) {
                        put("Cmd2", "Album")
                        if(cdNo >= 1)
                            put("CdNo", cdNo)
                    }
                    else
                        put("Cmd2", "Song")
                }
                info_browser_song -> {
                    put("Cmd0", "Browser")
                    put("Cmd1", "Info")
                    put("Cmd2", "Song")
                    put("Path", path)
                }
                info_cd_track -> {
                    put("Cmd0", "AudioCd")
                    put("Cmd1", "Info")
                    put("Track", track)
                }
            }
        }
        WLog.i("requesting album info $id")
        sendRequestInfoCmd(jsonCmd)
    }

    /**
     * A play-queue entry is looked up by its queue position (Index) with Play/SongInfo, not by a
     * database ID.
     */
    private fun requestInfoPlayQueue() {

        findViewById<Button>(R.id.dialog_cancel_btn).isEnabled = false
        findViewById<Button>(R.id.dialog_apply_btn).isEnabled = false

        val jsonCmd = JSONObject().apply {
            put("Cmd0", "Play")
            put("Cmd1", "SongInfo")
            put("Index", itemId)
        }

        sendRequestInfoCmd(jsonCmd)
    }

    /**
     * infoKind and itemId must be stored before requestInfo, which reads them to build the
     * command. The same btnClick listener is attached to both buttons.
     */
    fun startSong (itemId: Int) {

        findViewById<Button>(R.id.dialog_cancel_btn).setOnClickListener(btnClick)
        findViewById<Button>(R.id.dialog_apply_btn).setOnClickListener(btnClick)
        infoKind = info_song
        this.itemId = itemId
        findViewById<TextView>(R.id.dialog_title).text = context.resources.getString(R.string.Song_Info)
        requestInfo()
    }

    /**
     * This is the same setup as startSong, but it tags the view as info_playqueue. Later saves
     * therefore go out as Play/SetTag keyed by queue index.
     */
    fun startSongPlayQueue (itemId: Int) {

        findViewById<Button>(R.id.dialog_cancel_btn).setOnClickListener(btnClick)
        findViewById<Button>(R.id.dialog_apply_btn).setOnClickListener(btnClick)
        infoKind = info_playqueue
        this.itemId = itemId
        findViewById<TextView>(R.id.dialog_title).text = context.resources.getString(R.string.Song_Info)
        requestInfoPlayQueue()
    }

    /**
     * cdNo is kept for the later SetAlbum command as well as for the info request.
     */
    fun startAlbum (itemId: Int, cdNo: Int) {
        findViewById<Button>(R.id.dialog_cancel_btn).setOnClickListener(btnClick)
        findViewById<Button>(R.id.dialog_apply_btn).setOnClickListener(btnClick)
        infoKind = info_album
        this.itemId = itemId
        this.cdNo = cdNo
        findViewById<TextView>(R.id.dialog_title).text = context.resources.getString(R.string.Album_Info)
        requestInfo()
    }

    /**
     * A browser file is identified only by its path, and itemId is left as it was.
     */
    fun startBrowserSong (path: String) {
        findViewById<Button>(R.id.dialog_cancel_btn).setOnClickListener(btnClick)
        findViewById<Button>(R.id.dialog_apply_btn).setOnClickListener(btnClick)
        infoKind = info_browser_song
        this.path = path
        findViewById<TextView>(R.id.dialog_title).text = context.resources.getString(R.string.Song_Info)
        requestInfo()
    }

    /**
     * CD tracks are view-only. Apply is hidden and cancel is relabelled Close with its own
     * listener that calls closeHandler(false), so btnClick and edit mode are never used for this
     * kind.
     */
    fun startAudioCdTrack (track: Int) {
        findViewById<Button>(R.id.dialog_apply_btn).visibility = GONE
        findViewById<Button>(R.id.dialog_cancel_btn).apply {
            text = Util.getMainActivity(context!!)!!.getString(R.string.Close)
        }
        findViewById<Button>(R.id.dialog_cancel_btn).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                closeHandler(false)
            }
        })
        infoKind = info_cd_track
        this.track = track
        findViewById<TextView>(R.id.dialog_title).text = context.resources.getString(R.string.Track_Info)
        requestInfo()
    }

    /**
     * requestInfo함수들이 Success라고 발행한 경우. 서버에서 받은 정보를 통해 뷰 컨트롤들을 동적으로 만들어내는 함수.
     */
    fun setupInfo() {
        // CD tracks use the shorter map. Every other kind, including the play queue, uses the full
        // map.
        val infoSettingsMap = if (infoKind == info_cd_track) keywordToSettingsMapCdTrack else keywordToSettingsMap

        // Rows are added in map insertion order, not in the order of the reply's keys.
        infoSettingsMap.entries.forEach inForEach@{
            val keyword = it.key
            val resId = it.value.stringResId

            val labelStr = context.resources.getString(resId)
            // When Global.devSigma is true, the Replaygain row is never built.
            if (Global.devSigma == true && keyword == "Replaygain") {
                return@inForEach
            }

            var cFormEntryHolder: FormEntryHolder? = null
            // Only keywords present in the reply get a row. The one exception is CoverArt, which
            // is handled in the else branch below.
            if (currentInfo.has(keyword)) {
                // DB에서 읽어온 정보를 문자열 데이터 타입으로 구함.
                val values = it.value.displayFormatter?.invoke(currentInfo[keyword].toString()) ?: currentInfo[keyword].toString()
                // 각종 컨트롤들의 레이아웃 진행 슬롯
                val formScrollView = findViewById<FormView>(R.id.formScrollView)
                // Editable string and number settings become text inputs with Normal or Digits
                // input, and read-only ones become labelled text. A category setting needs a
                // non-null category and passes its ID key to the selector. An image becomes an
                // image row with no click action here.
                when (it.value.type) {
                    InfoItemSetting.typeString -> {
                        cFormEntryHolder =  if (it.value.editable) {
                            formScrollView.addTextInput(labelStr, keyword, values, FormView.TextInputType.Normal)
                        } else {
                            formScrollView.addLabeledText(labelStr, keyword, values)
                        }
                    }
                    InfoItemSetting.typeNum -> {
                        cFormEntryHolder =  if (it.value.editable) {
                            formScrollView.addTextInput(labelStr, keyword, values, FormView.TextInputType.Digits)
                        } else {
                            formScrollView.addLabeledText(labelStr, keyword, values)
                        }
                    }
                    InfoItemSetting.typeSelectCategory -> {
                        cFormEntryHolder =  formScrollView.addCategorySelector(labelStr, keyword, values, it.value.category!!, it.value.keyWithID)
                    }
                    InfoItemSetting.typeImage -> {
                        cFormEntryHolder =  formScrollView.addImage(labelStr, keyword, values)
                    }
                }

                // Only these keywords are kept for later use; rows for other keywords are
                // reachable only through the FormView's entry list.
                if (keyword == "Album") {
                    albumHolder = cFormEntryHolder
                } else if (keyword == "Title") {
                    titleHolder = cFormEntryHolder
                } else if(keyword == "AlbumArtist") {
                    albumArtistHolder = cFormEntryHolder
                } else if(keyword == "Artist") {
                    artistHolder = cFormEntryHolder
                } else if (keyword == "CdNumber") {
                    cdNumHolder = cFormEntryHolder
                } else if (keyword == "CdTotal") {
                    cdTotalNumHolder = cFormEntryHolder
                }
            } else {
                // CoverArt는 특별한 예외....
                if (keyword == "CoverArt") {
                    // When the reply has no CoverArt key, the reply's "Art" value is used if it is
                    // not blank. Otherwise a URL is built from the saved "urlimg" preference: for
                    // example, song 42 gives "<urlimg>/Song/42", and a browser file gives
                    // "<urlimg>/File/<path>". Other kinds get null, and no cover row is added.
                    val imgUrl = currentInfo.optString("Art").let { resultStr ->
                        if (resultStr.isNotBlank())
                            currentInfo.optString("Art")
                        else {
                            when (infoKind) {
                                info_song -> {
                                    Util.loadSharedPreferences(context, "urlimg") + "/Song/" + itemId
                                }
                                info_browser_song -> {
                                    Util.loadSharedPreferences(context, "urlimg") + "/File/" + path
                                }
                                else -> null
                            }
                        }
                    }

                    // The click callback only does something in edit mode. It stores the row in
                    // coverArtHolder so setNewCoverArt can update it.
                    imgUrl?.let { _imageUrl ->
                        coverArtHolder = findViewById<FormView>(R.id.formScrollView).addImage(labelStr, keyword, _imageUrl) {
                            if (editMode) {
                                // The search album name prefers the Album row, falling back to the
                                // Title row, then to an empty string. Within each row, an edited
                                // value wins over the original.
                                val albumName = albumHolder?.let {
                                     it.strValue?:it.strOrgValue
                                } ?: titleHolder?.let {
                                    it.strValue?:it.strOrgValue
                                } ?: ""

                                // An album artist that is blank or equal to "UNKNOWN" in any
                                // letter case is replaced by the Artist row's value, or by an
                                // empty string.
                                val albumArtist = (albumArtistHolder?.let {
                                    it.strValue ?: it.strOrgValue
                                } ?: "").let {
                                    if (it.isBlank() || it.uppercase() == "UNKNOWN")
                                        (artistHolder?.let { it2 ->
                                            it2.strValue?:it2.strOrgValue
                                        } ?: "")
                                    else it
                                }
                                covarArtSearchRequestHandler(this,  albumName, albumArtist)
                            }
                        }
                    }
                }
            }
        }
        // All rows start read-only and are only made editable when the user presses Edit. Labels
        // are aligned once, after every row has been added.
        findViewById<FormView>(R.id.formScrollView).setAllFormEntriesEditable(false)
        findViewById<FormView>(R.id.formScrollView).alignLabels()
    }

    /**
     * Toggled by the apply button. When it is true, that button reads Save; otherwise it reads
     * Edit.
     */
    private var editMode = false
    /**
     * A single listener serves both buttons and tells them apart by comparing the clicked view
     * with the looked-up buttons.
     */
    private val btnClick = object : OnClickListener {
        override fun onClick(v: View?) {
            if (v == findViewById<Button>(R.id.dialog_cancel_btn)) {
                // In edit mode, cancel discards edits through resetAllFormEntries and returns to
                // view mode without closing. Outside edit mode, it closes with false.
                if (editMode) {
                    editMode = false
                    findViewById<Button>(R.id.dialog_apply_btn).apply {
                        text = context.resources.getString(R.string.Edit)
                    }
                    findViewById<FormView>(R.id.formScrollView).setAllFormEntriesEditable(
                        false
                    )
                    findViewById<FormView>(R.id.formScrollView).resetAllFormEntries()
                } else {
                    closeHandler(false)
                }
            } else if (v == findViewById<Button>(R.id.dialog_apply_btn)) {
                // The view leaves edit mode as soon as the save request is sent, whatever its
                // result. On success, the save path closes the overlay through closeHandler.
                if (editMode) {
                    saveChanges()
                    editMode = false
                    findViewById<Button>(R.id.dialog_apply_btn).apply {
                        text = context.resources.getString(R.string.Edit)
                    }
                    findViewById<FormView>(R.id.formScrollView).setAllFormEntriesEditable(
                        false
                    )
                } else {
                    editMode = true
                    findViewById<Button>(R.id.dialog_apply_btn).apply {
                        text = context.resources.getString(R.string.Save)
                    }
                    findViewById<FormView>(R.id.formScrollView).setAllFormEntriesEditable(true)
                }

            }
        }
    }

    /**
     * Song, browser and play-queue kinds save tags per song. Any other kind takes the album path;
     * CD tracks never reach this, because their apply button is hidden.
     */
    private fun saveChanges() {
        if (infoKind == info_song || infoKind == info_browser_song || infoKind == info_playqueue) {
            saveSongChanges()
        } else {
            saveAlbumChanges()
        }
    }

    /**
     * Builds one JSON object from every entry that changed, keyed by entry key, and sends it only
     * if at least one field made it in.
     */
    private fun saveSongChanges() {
        val formEntries = findViewById<FormView>(R.id.formScrollView).allFormEntries
        val jsonCmd = JSONObject()
        formEntries.forEach {
            // Read-only entries, entries with no value and entries equal to their original value
            // are skipped, so unchanged fields are never sent.
            if (it.readOnly || (it.strValue == null && it.intValue == null)) return@forEach
            if (it.strValue != null && it.strOrgValue == it.strValue) return@forEach
            if (it.intValue != null && it.intOrgValue == it.intValue) return@forEach

            when (it.type) {
                FormEntryType.TextInput -> {
                    val edittext = it.childView!!.findViewById<EditText>(R.id.text_edit)

                    // A numeric input is recognised by the TYPE_CLASS_NUMBER bit of the EditText.
                    // Text that does not parse is dropped silently; for example, "12" is sent as
                    // 12, while "" or "1a" sends nothing.
                    if ((edittext.inputType and InputType.TYPE_CLASS_NUMBER) != 0) {
                        it.strValue!!.toIntOrNull()?.let {
                                value -> jsonCmd.put(it.key, value)
                        }

                    } else {
                        // Text is trimmed, and a blank result is not sent, so clearing a text
                        // field here leaves that tag out of the request.
                        val value = it.strValue!!.trim()
                        if (value.isNotBlank()) {
                            jsonCmd.put(it.key, value)
                        }
                    }
                }
                FormEntryType.SeekBar -> {
                    jsonCmd.put(it.key, it.intValue!!)
                }
                FormEntryType.IpAddress, FormEntryType.TimePicker, FormEntryType.DatePicker, FormEntryType.Switch -> {
                    val value = it.strValue!!.trim()
                    if (value.isNotBlank()) {
                        jsonCmd.put(it.key, value)
                    }
                }
                FormEntryType.Category -> {
                    // For Album, an intValue means an existing album was picked, and it is sent as
                    // AlbumID. Otherwise the typed album name is sent under "Album".
                    if (it.key == "Album") {
                        if (it.intValue == null) {
                            val value = it.strValue!!.trim()
                            if (value.isNotBlank()) {
                                jsonCmd.put(it.key, value)
                            }
                        }
                        else
                            jsonCmd.put("AlbumID", it.intValue!!)
                    } else
                        jsonCmd.put(it.key, it.strValue!!)
                }
                // The cover-art value holds the thumbnail URL on its first line and the full image
                // URL on its second. For example, "t\ni" sends ThumUrl t and ImageUrl i, while a
                // single line sends an empty ImageUrl.
                FormEntryType.Coverart -> {
                    if (it.strValue != null) {
                        val urlLines = it.strValue!!.lines()
                        val results = JSONObject().apply {
                            if (urlLines.isNotEmpty()) {
                                put("ThumUrl", urlLines[0])
                                if (urlLines.size > 1) {
                                    put("ImageUrl", urlLines[1])
                                } else {
                                    put("ImageUrl", "")
                                }
                            }
                        }
                        jsonCmd.put(it.key, results)
                    }
                }
                else -> TODO("${it.type.name} 아직 이런 타입은 본적이 없..어서 데이터 형태를 알 수 없다.")
            }
        }
        // If no field changed, no request is made and the entries are reset to their originals.
        if (jsonCmd.length() > 0) {
            // 곡정보 변경 시도
            setSongTags(jsonCmd)
        } else {
            findViewById<FormView>(R.id.formScrollView).resetAllFormEntries()
        }
    }

    /**
     * Uses the same change filter as saveSongChanges. changeCount grows only for entries that
     * actually put a value, because every return@forEach skips the increment at the end.
     */
    private fun saveAlbumChanges() {
        val formEntries = findViewById<FormView>(R.id.formScrollView).allFormEntries
        val jsonCmd = JSONObject()
        var changeCount = 0

        formEntries.forEach {
            if (it.readOnly || (it.strValue == null && it.intValue == null)) return@forEach
            if (it.strValue != null && it.strOrgValue == it.strValue) return@forEach
            if (it.intValue != null && it.intOrgValue == it.intValue) return@forEach

            when (it.type) {
                FormEntryType.TextInput -> {
                    val edittext = it.childView!!.findViewById<EditText>(R.id.text_edit)

                    if ((edittext.inputType and InputType.TYPE_CLASS_NUMBER) != 0) {
                        val value = it.strValue!!.toIntOrNull()
                        if (value != null)
                            jsonCmd.put(it.key, value)
                        else
                            return@forEach

                    } else {
                        val value = it.strValue!!.trim()
                        if (value.isNotBlank()) {
                            jsonCmd.put(it.key, value)
                        } else
                            return@forEach
                    }
                }
                FormEntryType.SeekBar -> {
                    jsonCmd.put(it.key, it.intValue!!)
                }
                FormEntryType.IpAddress, FormEntryType.TimePicker, FormEntryType.DatePicker, FormEntryType.Switch -> {
                    val value = it.strValue!!.trim()
                    if (value.isNotBlank())
                        jsonCmd.put(it.key, value)
                    else
                        return@forEach
                }
                FormEntryType.Category -> {
                    // A category row with both a picked ID and an ID key (such as "AlbumID" from
                    // categoryWithID) sends the ID under that key instead of the name.
                    if (it.intValue != null && it.keyWithID != null) {
                        jsonCmd.put(it.keyWithID!!, it.intValue!!)
                    }
                    else {
                        val value = it.strValue!!.trim()
                        if (value.isNotBlank())
                            jsonCmd.put(it.key, value)
                        else
                            return@forEach
                    }
                }
                else -> TODO("${it.type.name} 아직 이런 타입은 본적이 없..어서 데이터 형태를 알 수 없다.")
            }
            changeCount++
        }
        if (changeCount > 0) {
            // 기존 앨범 아이템으로만 변경된경우. 새로 만들어 졌다면 CdNumber와 AlbumArtist를 적절히 보낸다.
            // 기존 앨범 아이템으로만 변경된경우 CdNumber 수정불가
            if (jsonCmd.has("AlbumID")) {
                // If the CD number was not edited, the current one from the reply is added, so the
                // check below can compare against it.
                if (!jsonCmd.has("CdNumber")) {
                    jsonCmd.put("CdNumber", currentInfo.getInt("CdNumber"))
                }

                // The AlbumID and CdNumber pair is kept only when a different album is picked and
                // the CD number is above 0. In that case, AlbumArtist is also taken from the reply
                // unless it was edited. For example, with itemId 10, picking album 12 on CD 1
                // sends all three, while picking 10 again removes both keys.
                if (itemId != jsonCmd.optInt("AlbumID", -1) && jsonCmd.optInt("CdNumber", -1) > 0) {
                    if (!jsonCmd.has("AlbumArtist")) {
                        jsonCmd.put("AlbumArtist", currentInfo.getString("AlbumArtist"))
                    }
                } else { // 기존 앨범으로만 변경인 경우. 서버로는 AlbumID와 CdNumber는 보내지 않는다.
                    jsonCmd.remove("AlbumID")
                    jsonCmd.remove("CdNumber")
                }
            }
            // Only these five keys cause a SetAlbum request. For example, if only Genre changed on
            // an album, nothing is sent and the form is reset.
            if (!jsonCmd.has("AlbumID") && !jsonCmd.has("Album") && !jsonCmd.has("AlbumArtist") && !jsonCmd.has("CdYear") && !jsonCmd.has(
                    "CdNumber")) {
                findViewById<FormView>(R.id.formScrollView).resetAllFormEntries() // 버튼 모드만 수정
            } else {
                // The command header, EventID, the album ID and the optional CdNo are added to the
                // same object that holds the changed fields.
                jsonCmd.apply{
                    put("Cmd0", "MusicDB")
                    put("Cmd1", "Info")
                    put("Cmd2", "SetAlbum")
                    put("EventID", Global.getEventId(context))
                    put("ID", itemId)

                    if (cdNo >= 1)
                        put("CdNo", cdNo)
                }
                setAlbumTags(jsonCmd)
            }

        } else {
            // 모드만 수정...
            findViewById<FormView>(R.id.formScrollView).resetAllFormEntries()
        }

    }
    /**
     * Adds the command header for the current kind onto the collected changes. A success reply
     * closes with true. A failure shows the server message (or "unknown error") and leaves the
     * overlay open in view mode.
     */
    private fun setSongTags(jsonCmd: JSONObject) {
        if (infoKind == info_song) {
            jsonCmd.apply {
                put("Cmd0", "MusicDB")
                put("Cmd1", "Info")
                put("Cmd2", "SetTag")
                put("ID", itemId)
            }
        } else if (infoKind == info_browser_song) {
            jsonCmd.apply {
                put("Cmd0", "Browser")
                put("Cmd1", "Info")
                put("Cmd2", "SetTag")
                put("Path", path)
            }
        } else if (infoKind == info_playqueue) {
            jsonCmd.apply {
                put("Cmd0", "Play")
                put("Cmd1", "SetTag")
                put("EventID", Global.getEventId(context))
                put("Index", itemId)
            }
        } else TODO("BUG!!")

        HttpRequestPostJson.buildLoadingNow(context, jsonCmd,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                    if (parsingJsonObj.optBoolean("success")) {
                        closeHandler(true)
                    }
                    else {
                        Util.toast(context.applicationContext,
                            parsingJsonObj.optString("msg", "unknown error"),
                            Toast.LENGTH_LONG
                        )
                    }
                }
                override fun httpRequestError() {
                    Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }).start()
    }

    /**
     * The progress dialog is shown before the request starts. A failure or a network error
     * dismisses it and shows a toast. A success reply does nothing in this listener, so the only
     * close path in this method is the dialog's onComplete callback.
     */
    private fun setAlbumTags(jsonCmd: JSONObject) {
        val pd = ProgressDialog(context, object :ProgressDialogResultListener {
            override fun onComplete(jsonObject: JSONObject?) {
                closeHandler(true)
            }
        })
        pd.show()

        HttpRequestPostJson.buildDefault(context, jsonCmd,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                    if (!parsingJsonObj.optBoolean("success")) {
                        pd.dismiss()
                        Util.toast(context.applicationContext,
                            parsingJsonObj.optString("msg", "unknown error"),
                            Toast.LENGTH_LONG
                        )
                    }
                }
                override fun httpRequestError() {
                    pd.dismiss()
                    Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            })
    }

    /**
     * Called with the result of the cover-art search. It does nothing when no cover row was built
     * or when the row has no setter.
     */
    fun setNewCoverArt(thumbUrl: String, imageUrl: String) {
        coverArtHolder?.setModifiedValueFn?.invoke(Pair(thumbUrl, imageUrl))
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyle,
        defStyleRes
    ) {
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.scrollViewStyle) : this(
        context,
        attrs,
        defStyle,
        0
    ) {
    }
}
