/*
 * Holds app-wide mutable state and shared constants in one object: device and display flags,
 * per-device JSON settings, feature toggles, preference keys, intent action names and repeat-mode
 * names. Feature flags live in a map that defaults to false, so any name never set reads as
 * disabled. Max volume is loaded once from shared preferences, kept within 0..100 with 30 as
 * fallback, and cached; saveMaxVolume updates the cache and the stored value together. Glide loads
 * share one time-stamped signature key, and getNewGlideSignature swaps in a new one so later loads
 * get new cache keys.
 */
package com.zalvavio.musicxandroid.common

import android.content.Context
import android.content.res.Configuration
import com.bumptech.glide.load.Key
import java.nio.ByteBuffer
import java.security.MessageDigest
import org.json.JSONArray

object Global {
    var isTablet = false
    var playQueueEnabled = false

    var displayWidth: Int = 0
    var displayHeight: Int = 0

    var devSetup: JSONArray? = null
    var devInput: JSONArray? = null
    var devIService: JSONArray? = null
    var devScanDB: Boolean? = null
    var devSigma: Boolean? = null
    var devAudioCd: Boolean? = null

    // features not set explicitly are disabled
    private val featuresEnabled: MutableMap<String, Boolean> = mutableMapOf<String, Boolean>().withDefault{ false }

    /**
     * Feature names used as keys for isFeatureEnabled and setFeatureEnabled.
     */
    const val featureFmRadio = "FmRadio"
    const val featureInput   = "Input"
    const val featureGroupPlay  = "GroupPlay"

    const val PLAYNOW   = 0
    const val PLAYLAST  = 1
    const val PLAYNEXT  = 2
    const val CLEARPLAY = 3

    /**
     * Starting values for generated ids; each range begins at a different high byte (0x77, 0x78,
     * 0x79), which keeps the three kinds of id apart.
     */
    const val ISERVICE_SETUP_TYPE_START    = 0x77000000
    const val ISERVICE_ACTION_MENU_START   = 0x78000000

    // Popup menu item id
    const val POPUPMENU_ITEMID_START       = 0x79000000

    const val ROWCOUNT = 1000
    const val INDEX_THRESHOLD = 100

    // browser prefs
    const val PREF_SORT_FOLDER = "sort_folder"
    const val PREF_SORT_TITLE = "sort_title"
    const val PREF_SORT_ALBUM = "sort_album"
    const val PREF_SORT_ARTIST = "sort_artist"
    const val PREF_SORT_ALBUMARTIST = "sort_albumartist"
    const val PREF_SORT_COMPOSER = "sort_composer"
    const val PREF_SORT_GENRE = "sort_genre"
    const val PREF_SORT_MOOD = "sort_mood"

    const val PREF_LOADCOUNT_FOLDER = "loadcount_folder"
    const val PREF_LOADCOUNT_SONG = "loadcount_song"
    const val PREF_LOADCOUNT_ALBUM = "loadcount_album"
    const val PREF_LOADCOUNT_ARTIST = "loadcount_artist"
    const val PREF_LOADCOUNT_ALBUMARTIST = "loadcount_albumartist"
    const val PREF_LOADCOUNT_COMPOSER = "loadcount_composer"
    const val PREF_LOADCOUNT_YEAR = "loadcount_year"
    const val PREF_LOADCOUNT_GENRE = "loadcount_genre"
    const val PREF_LOADCOUNT_MOOD = "loadcount_mood"
    const val PREF_LOADCOUNT_PLAYQUEUE = "loadcount_playqueue"

    // cover view
    const val PREF_COVERVIEW_SONG = "cover_song"
    const val PREF_COVERVIEW_ALBUM = "cover_album"
    const val PREF_COVERVIEW_ALBUMCD = "cover_albumcd"
    const val PREF_COVERVIEW_AUDIOCD = "cover_audiocd"
    const val PREF_COVERVIEW_ARTIST = "cover_artist"
    const val PREF_COVERVIEW_ALBUMARTIST = "cover_albumartist"
    const val PREF_COVERVIEW_FOLDER = "cover_folder"
    const val PREF_COVERVIEW_COMPOSER = "cover_composer"
    const val PREF_COVERVIEW_GENRE = "cover_genre"
    const val PREF_COVERVIEW_MOOD = "cover_mood"
    const val PREF_COVERVIEW_FILES = "cover_files"
    const val PREF_COVERVIEW_SEARCHCOVER = "cover_searchcover"
    const val PREF_COVERVIEW_PLAYQUEUE = "cover_playqueue"
    const val PREF_COVERVIEW_ISERVICE = "cover_iservice"
    const val PREF_COVERVIEW_PLAYLIST = "cover_playlist"
    const val PREF_COVERVIEW_QOBUZ_PREFIX = "cover_qobuz_"

    const val PREF_BROWSER_OVERWRITE = "browser_overwrite"
    const val PREF_BROWSER_PLAYSUBFOLDER = "browser_playsubfolder"
    const val PREF_MUSICDB_LISTING = "musicdb_listing"

    var orientation: Int = Configuration.ORIENTATION_PORTRAIT

    /**
     * Returns the stored event id parsed as an Int, or -1 when the stored string is null or not an
     * integer, e.g. "abc" gives -1.
     */
    fun getEventId(applicationContext: Context): Int {
        return Util.loadSharedPreferences(applicationContext, Global.PREF_EVENTID)?.toIntOrNull() ?: -1
    }

    fun isFeatureEnabled(feature: String): Boolean {
        // getValue on a map built with withDefault returns false for an absent key instead of
        // throwing NoSuchElementException.
        return featuresEnabled.getValue(feature)
    }

    fun setFeatureEnabled(feature: String, enabled: Boolean) {
        featuresEnabled[feature] = enabled
    }

    /**
     * One signature is shared by all loads until getNewGlideSignature replaces it.
     */
    private var glideTimeBasedSignature: TimeBasedSignature = TimeBasedSignature()
    val glideSignature: TimeBasedSignature get() {
        return glideTimeBasedSignature
    }

    /**
     * The new instance carries the current time, so it differs from the old one unless both were
     * made in the same millisecond.
     */
    fun getNewGlideSignature(): TimeBasedSignature {
        glideTimeBasedSignature = TimeBasedSignature()
        return glideTimeBasedSignature
    }

    /**
     * -1 marks that the value has not been loaded yet, because a valid volume is never negative.
     */
    private var maxVol = -1
    fun getMaxVolume(context: Context): Int {
        // Runs only on the first call; after that the cached value is returned without reading
        // preferences.
        if (maxVol < 0) {
            maxVol = Util.loadSharedPreferencesInt(context, Global.PREF_MAXVOL, 30)

            // A stored value outside 0..100 falls back to 30, e.g. a stored 150 gives 30.
            if (maxVol < 0 || maxVol > 100)
                maxVol = 30
        }
        return maxVol
    }

    fun saveMaxVolume(context: Context, mVol: Int) {
        // The same range rule as getMaxVolume, so saving -5 stores and caches 30.
        maxVol = if (mVol < 0 || mVol > 100)
            30
        else
            mVol

        Util.saveSharedPreferences_int(context, Global.PREF_MAXVOL, maxVol)
    }

    /**
     * A Glide Key whose identity is its creation time in milliseconds; two instances made in the
     * same millisecond compare equal.
     */
    class TimeBasedSignature : Key {
        private var versionData = System.currentTimeMillis()

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            // ByteBuffer is big-endian by default, so the disk cache key takes the 8 bytes of the
            // timestamp with the most significant byte first.
            messageDigest.update(ByteBuffer.allocate(8).putLong(versionData).array())
        }

        override fun hashCode(): Int {
            // Keeps only the low 32 bits of the timestamp; equal timestamps still give equal
            // hashes, which keeps hashCode consistent with equals.
            return versionData.toInt()
        }

        override fun equals(other: Any?): Boolean {
            return if (other is TimeBasedSignature) {
                versionData == other.versionData
            } else return false
        }
    }

    // intent actions
    private const val intentPrefix :String = "com.zalvavio.musicxandroid."
    /**
     * Intent action names are built from the package prefix and can be read anywhere, but only
     * code inside Global can change them.
     */
    var REWIND = intentPrefix + "rewind"
        private set

    var TOGGLEPLAY = intentPrefix + "toggleplay"
        private set

    var FORWARD = intentPrefix + "forward"
        private set

    var CLOSE = intentPrefix + "close"
        private set

    var NOTINOWPLAYVIEW = intentPrefix + "notinowplayview"
        private set

    var NOTIEXIT = intentPrefix + "notiexit"
        private set

    var NOTIEXITIN = intentPrefix + "notiexitin"
        private set

    var INTENT_BGEVENT_JSONOBJ = intentPrefix + "bgevent.jsonobj"
        private set

    var INTENT_BGEVENT_DISCONNECTED = intentPrefix + "bgevent.disconnected"
        private set

    // repeat modes
    val REPEATARRAY = arrayOf("RM_NORMAL", "RM_SHUFFLE", "RM_RANDOM", "RM_ONCE", "RM_R_ONE", "RM_R_ALL")

    /**
     * Key names for device connection and layout values.
     */
    const val IP = "ip"
    const val PORT = "port"
    const val ISTABLET = "istablet"
    const val CONTROLVIEW = "controlview"
    const val DEV_URL = "url"
    const val DEV_CANAME = "dev_caname"
    const val DEV_MACADDR = "dev_macaddr"
    const val DEV_URLCHECK = "urlcheck"
    const val DEV_URLIMG = "urlimg"

    const val LAST_ISERVICE_TYPE = "last_iservice_type"
    const val LAST_ISERVICE_NAME = "last_iservice_name"

    const val PREF_EVENTID = "eventid"
    const val PREF_WOL = "wol"
    const val PREF_MAXVOL = "maxvol"

    const val PREF_SETCOVERART_ALBUMONLY = "setcover_albumonly"

    const val PREF_IMPORTDB_MOVE = "browser_importmove"
    const val PREF_IMPORTDB_DIRNAMEALBUM = "browser_importdirname"

    const val PREF_PLAYQUEUE_TIMESTAMP = "ts"
}
