/*
 * Defines the app's enums for menu sections, listing kinds, cover layouts, sort orders, dictionary
 * keys and audio formats, plus companion helpers that save per-listing choices as enum names
 * through Util's shared-preference calls and read them back. Each load helper turns the stored
 * string back into an enum with valueOf. It falls back to a fixed default when there is no key for
 * the listing, no stored string, or a string that matches no constant. The remaining helpers size
 * cover grids from screen and dimension values and build a Jackson mapper.
 */
package com.zalvavio.musicxandroid.common

import android.content.Context
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import kotlin.math.floor
import kotlin.math.max

@Suppress("PropertyName")
class MusicXDefs {

    /**
     * MainMenuListing
     */
    enum class MainMenuListing {
        MusicDB,
        Playlist,
        Browser,
        InternetService,
        AudioCd,
        Input,
        FmRadio,
        DAB
    }

    /**
     * Listing
     */
    enum class Listing {
        Song,
        Album,
        AlbumCD,
        AlbumArtist,
        Artist,
        Genre,
        Composer,
        Mood,
        Folder,
        Year,
        ImportTime,
        Playlist,
        Files
    }

    /**
     * CoverView
     */
    enum class CoverView {
        List,
        Small,
        Large
    }

    /**
     * Sorting
     */
    enum class Sorting(val value: Int) {
        Default(0),
        AtoZ(1),
        ZtoA(2)
    }

    /**
     * DictKeys
     */
    enum class DictKeys {
        ID,
        Top,
        Bot,
        CdNumber
    }


    /**
     * AFormats
     */
    enum class AFormats(val key: String, val longName: String) {
        CAF("caf", "CAF - Core Audio Format"),
        WAV("wav", "WAV - Waveform audio"),
        AIFF("aiff", "AIFF - Audio Interchange File Format"),
        FLAC("flac", "FLAC - Free Lossless Audio Codec"),
        M4A("m4a", "M4A - Apple Lossless Audio Codec"),
        MP3("mp3", "MP3 - MPEG Audio Layer III"),
        OGG("ogg", "OGG - Vorbis Audio Format"),
        WMA("wma", "WMA - Windows Media Audio");

        fun toPair(): Pair<String, String> {
            return Pair(this.key, this.longName)
        }
    }

    companion object {

        /**
         * Only these eight listings have a sort key; for AlbumCD, Year, ImportTime, Playlist and
         * Files the sorting load returns Default and the save does nothing.
         */
        private val listingToSortingPrefKey = mapOf(
            Listing.Song to "sort_title",
            Listing.Album to "sort_album",
            Listing.AlbumArtist to "sort_albumartist",
            Listing.Artist to "sort_artist",
            Listing.Genre to "sort_genre",
            Listing.Composer to "sort_composer",
            Listing.Mood to "sort_mood",
            Listing.Folder to "sort_folder"
        )

        /**
         * Year and ImportTime have no cover key, so their cover view always loads as List and is
         * never saved.
         */
        private val listingToCoverPrefKey = mapOf(
            Listing.Song to "cover_song",
            Listing.Album to "cover_album",
            Listing.AlbumCD to "cover_albumcd",
            Listing.AlbumArtist to "cover_albumartist",
            Listing.Artist to "cover_artist",
            Listing.Genre to "cover_genre",
            Listing.Composer to "cover_composer",
            Listing.Mood to "cover_mood",
            Listing.Folder to "cover_folder",
            Listing.Playlist to "cover_playlist",
            Listing.Files to "cover_files"
        )

        // Listing AP Helpers

        fun loadListingPreference(applicationContext: Context, key: String): Listing {
            // Unlike the sorting and cover helpers, the caller passes the preference key directly;
            // a null or unparsable stored value yields Album.
            val prefStr = Util.loadSharedPreferences(applicationContext, key)
            if (prefStr != null) {
                // valueOf throws IllegalArgumentException for any string that is not exactly a
                // Listing constant name (case included), so a stored "album" becomes null here and
                // the method returns Album.
                val listing = try {
                    Listing.valueOf(prefStr)
                } catch (e: Exception) {
                    null
                }
                if (listing != null) {
                    return listing
                }
            }
            return Listing.Album
        }

        fun saveListingPreference(applicationContext: Context, key: String, listing: Listing) {
            // Writes listing.name, the exact form that loadListingPreference parses back with
            // valueOf.
            Util.saveSharedPreferences_string(applicationContext, key, listing.name)
        }

        // Sorting AP Helpers

        fun loadSortingPreference(applicationContext: Context, listing: Listing): Sorting {
            // A null key means the listing has no sort preference, so the method goes straight to
            // Default.
            val key = listingToSortingPrefKey[listing]
            if (key != null) {
                val prefStr = Util.loadSharedPreferences(applicationContext, key)
                if (prefStr != null) {
                    // A stored string that is not a Sorting name maps to Default in the catch
                    // branch instead of throwing.
                    val sorting = try {
                        Sorting.valueOf(prefStr)
                    } catch (e: Exception) {
                        Sorting.Default
                    }
                    if (sorting != null) {
                        return sorting
                    }
                }
            }
            return Sorting.Default
        }

        fun saveSortingPreference(applicationContext: Context, listing: Listing, sorting: Sorting) {
            // Listings without a mapped key are skipped, so nothing is written for them.
            listingToSortingPrefKey[listing]?.let { key ->
                Util.saveSharedPreferences_string(applicationContext, key, sorting.name)
            }
        }

        // Cover AP Helpers

        fun loadCoverViewPreference(applicationContext: Context, listing: Listing): CoverView {
            // The return inside let exits the whole method; a missing key, a null stored string or
            // a bad name all end at List.
            listingToCoverPrefKey[listing]?.let { key ->
                val prefStr = Util.loadSharedPreferences(applicationContext, key)
                if (prefStr != null) {
                    val coverView = try {
                        CoverView.valueOf(prefStr)
                    } catch (e: Exception) {
                        CoverView.List
                    }
                    if (coverView != null) {
                        return coverView
                    }
                }
            }
            return CoverView.List
        }

        fun saveCoverViewPreference(applicationContext: Context, listing: Listing, coverView: CoverView) {
            listingToCoverPrefKey[listing]?.let { key ->
                Util.saveSharedPreferences_string(applicationContext, key, coverView.name)
            }
        }

        /**
         * List keeps one column; Small and Large divide the pixel screen width by the pixel
         * dimension and take at least 3 or 2 columns. E.g. width 1080 with a 300 px small cell
         * gives floor(3.6) = 3, and with a 500 px large cell gives floor(2.16) = 2; a 400 px small
         * cell gives 2, raised to 3.
         */
        fun calculateSpanCount(applicationContext: Context, coverView: CoverView): Int {
            // screenWidth is in pixels
            val screenWidth = applicationContext.resources.displayMetrics.widthPixels
            val smallCellWidth = applicationContext.resources.getDimension(R.dimen.small_cover_view_size)
            val largeCellWidth = applicationContext.resources.getDimension(R.dimen.large_cover_view_size)
            var spanCount = 1
            when (coverView) {
                CoverView.Small  -> spanCount = max(3, floor(screenWidth / smallCellWidth).toInt())
                CoverView.Large  -> spanCount = max(2, floor(screenWidth / largeCellWidth).toInt())
                else -> {}
            }
            WLog.e("calculateCoverSpanCount count : " + spanCount)
            return spanCount
        }

        fun getCoverViewSpanWidth(spanCount: Int): Int {
            // Integer division then 8 px off, e.g. displayWidth 1080 and spanCount 3 give 352;
            // spanCount 0 throws ArithmeticException.
            return (Global.displayWidth / spanCount) - 8
        }

        /**
         * Each call builds a new mapper that ignores JSON fields missing from the target class
         * instead of failing, and that leaves null properties out when serializing.
         */
        fun getNewJacksonObjectMapper(): ObjectMapper {
            return ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).setSerializationInclusion(
                JsonInclude.Include.NON_NULL)
        }
    }
}
