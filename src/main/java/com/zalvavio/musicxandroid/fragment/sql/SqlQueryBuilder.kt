/*
 * Builds SQLite query strings for the music library browser, each centred on the Song table joined
 * to its lookup tables. Each public builder assembles select, where, order by and limit pieces by
 * string interpolation and returns the text for a caller to run; none of them opens a database.
 * Filter lists, a CD number and a song-name search all pass through buildFilter, which turns them
 * into one and-joined condition, so the listings narrow songs the same way. Search text has its
 * single quotes doubled before it is placed inside a quoted like pattern.
 */
package com.zalvavio.musicxandroid.fragment.sql

import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.data.cmd.common.BaseFilter
import com.zalvavio.musicxandroid.data.cmd.common.CatFilter
import com.zalvavio.musicxandroid.data.cmd.common.Category
import com.zalvavio.musicxandroid.data.cmd.common.FilterUtil
import com.zalvavio.musicxandroid.data.cmd.common.SongIDFilter
import com.zalvavio.musicxandroid.data.cmd.common.TimeFilter
import com.zalvavio.musicxandroid.data.cmd.common.YearFilter

/**
 * Holds no state; every call builds a fresh string from its arguments alone.
 */
object SqlQueryBuilder {
    /**
     * Returns an empty string when nothing applies, and callers test for blank to decide whether
     * to write a where keyword. Each filter adds one condition, then the CD number and the song
     * search are appended, in that order.
     */
    private fun buildFilter(filters: ArrayList<out BaseFilter>?, cdNum: String?, songSearch: String?): String {
        val conditions = mutableListOf<String>()
        
        // Dispatch compares the exact runtime class name, so a subclass of one of these filters
        // does not reach its parent's branch.
        filters?.forEach { filter ->
            when (filter::class.java.name) {
                TimeFilter::class.java.name -> {
                    filter as TimeFilter
                    // The start bound is exclusive and the end bound inclusive: start 100 and end
                    // 200 give "Song.ImportTime > 100 and Song.ImportTime <= 200", and a null
                    // bound is simply left out.
                    conditions.add(listOfNotNull(
                        filter.start?.let { "Song.ImportTime > $it" },
                        filter.end?.let { "Song.ImportTime <= $it" }
                    ).joinToString(" and "))
                }
                CatFilter::class.java.name -> {
                    filter as CatFilter
                    // This when is an expression without else, so the compiler requires these
                    // branches to cover every Category value; a new category needs its Song column
                    // added here.
                    conditions.add(when (filter.cat) {
                        Category.Album -> "Song.AlbumID=${filter.ID}"
                        Category.AlbumArtist -> "Song.AlbumArtistID=${filter.ID}"
                        Category.Artist -> "Song.ArtistID=${filter.ID}"
                        Category.Genre -> "Song.GenreID=${filter.ID}"
                        Category.Composer -> "Song.ComposerID=${filter.ID}"
                        Category.Mood -> "Song.MoodID=${filter.ID}"
                        Category.Folder -> "Song.FolderID=${filter.ID}"
                    })
                }
                YearFilter::class.java.name -> {
                    filter as YearFilter
                    conditions.add("Song.Year=${filter.year}")
                }
                SongIDFilter::class.java.name -> {
                    filter as SongIDFilter
                    conditions.add("Song.rowid=${filter.songID}")
                }
                else -> TODO("unknown filter class")
            }
        }
        
        // Only a positive integer adds a condition; null, "0", "-1" or "abc" leave the conditions
        // unchanged.
        cdNum?.let { cd ->
            cd.toIntOrNull()?.let { cdInt ->
                if (cdInt > 0) conditions.add("Song.CdNumber=$cdInt")
            }
        }
        
        if (!songSearch.isNullOrEmpty()) {
            // Doubling quotes keeps the text inside the SQL literal: O'Brien becomes '%O''Brien%'.
            conditions.add("Song.Name like '%${songSearch.replace("'", "''")}%'")
        }
        
        return conditions.joinToString(" and ")
    }

    fun buildCategoryQuery(
        listing: MusicXDefs.Listing,
        sorting: MusicXDefs.Sorting,
        filters: ArrayList<out BaseFilter>?,
        searchKeyword: String?,
        limitFrom: Int,
        limitMaxRow: Int
    ): String {
        when (listing) {
            MusicXDefs.Listing.Album,
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> {
                // The enum name serves as the table name and as the prefix of the Song foreign-key
                // column, so Album yields a join on Song.AlbumID=Album.rowid; a listing whose name
                // differs from its table gives an invalid query.
                val tableName = listing.name
                // Any sorting other than the two alphabetical ones falls back to rowid order.
                val orderByClause = when (sorting) {
                    MusicXDefs.Sorting.AtoZ -> "$tableName.Name COLLATE NOCASE ASC"
                    MusicXDefs.Sorting.ZtoA -> "$tableName.Name COLLATE NOCASE DESC"
                    else -> "$tableName.rowid"
                }
                // Category listings ignore the CD number and song search, so only the filters are
                // passed.
                val whereClause = buildFilter(filters, null, null)
                val searchClause = if (!searchKeyword.isNullOrBlank()) "$tableName.Name like '%${searchKeyword.replace("'", "''")}%'" else ""
                // SQLite reads "limit a,b" as offset a and count b: limitFrom 40 with limitMaxRow
                // 20 skips 40 rows and returns the next 20. A limitMaxRow of zero or less returns
                // all rows and ignores limitFrom.
                val limitClause = if (limitMaxRow > 0) "limit $limitFrom,$limitMaxRow" else ""
                
                // distinct is needed because the join repeats each category row once per matching
                // song.
                return """
            select distinct
                $tableName.rowid as ID,
                $tableName.Name as Top
            from Song inner join $tableName on Song.${tableName}ID=$tableName.rowid
            ${if (whereClause.isBlank() && searchClause.isEmpty()) "" else "where " + listOf(whereClause, searchClause).filter { it.isNotBlank() }.joinToString(" and ")}
            order by $orderByClause
            $limitClause
        """.trimIndent()
            }
            else -> TODO("BUG: unknown listing category specified ${listing.name}")
        }
    }

    fun buildAlbumCdsQuery(filters: ArrayList<out BaseFilter>?): String {
        val whereClause = buildFilter(filters, null, null)
        // Yields one row per album and CD number, with distinct counts and comma-joined names of
        // album artists and artists. AlbumArtist row 1 is excluded inside the join condition, so
        // its songs keep their row but contribute a null that count and group_concat skip. The
        // left joins keep songs whose artist rows are missing.
        return """
            select
                Album.rowid as ID,
                Album.Name as Top,
                Song.CdNumber as CdNumber,
                count(distinct Song.AlbumArtistID) as AlbumArtistCnt,
                group_concat(distinct AlbumArtist.Name) as AlbumArtistNames,
                count(distinct Song.ArtistID) as ArtistCnt,
                group_concat(distinct Artist.Name) as ArtistNames
            from Song
            inner join Album on Song.AlbumID = Album.ROWID
            left outer join AlbumArtist on Song.AlbumArtistID = AlbumArtist.ROWID and AlbumArtist.ROWID <> 1
            left outer join Artist on Song.ArtistID = Artist.ROWID
            ${if (whereClause.isNotBlank()) "where $whereClause" else ""}
            group by
                Album.rowid,
                Album.Name,
                Song.CdNumber
            order by
                Song.CdNumber
        """.trimIndent()
    }

    fun buildSongsQuery(
        sorting: MusicXDefs.Sorting,
        filters: ArrayList<out BaseFilter>?,
        cdNum: String?,
        songSearch: String?,
        limitFrom: Int,
        limitMaxRow: Int
    ): String {
        // Alphabetical sorts break ties by track; the default orders by artist name, then album,
        // disc and track, with rowid last so that no two rows tie.
        val orderByClause = when (sorting) {
            MusicXDefs.Sorting.AtoZ -> "Song.Name COLLATE NOCASE ASC,Song.Track"
            MusicXDefs.Sorting.ZtoA -> "Song.Name COLLATE NOCASE DESC,Song.Track"
            else -> "Artist.Name COLLATE NOCASE ASC,Song.AlbumID,Song.CdNumber,Song.Track,Song.rowid"
        }
        
        // Unlike category listings, songs also honour the CD number and the name search.
        val whereClause = buildFilter(filters, cdNum, songSearch)
        val limitClause = if (limitMaxRow > 0) "limit $limitFrom,$limitMaxRow" else ""
        
        // The inner join on Artist drops any song whose ArtistID has no Artist row.
        return """
            select
                Song.rowid as ID,
                Song.Name as Top,
                Artist.Name as Bot
            from Song
            inner join Artist on Song.ArtistID=Artist.rowid
            ${if (whereClause.isNotBlank()) "where $whereClause" else ""}
            order by $orderByClause
            $limitClause
        """.trimIndent()
    }

    fun buildYearsQuery(searchKeyword: String?, limitFrom: Int, limitMaxRow: Int): String {
        // Year is matched as text, so a keyword of 19 matches any year whose digits contain 19,
        // not only one exact year.
        val searchClause = if (!searchKeyword.isNullOrBlank()) "where Year like '%${searchKeyword.replace("'", "''")}%'" else ""
        val limitClause = if (limitMaxRow > 0) "limit $limitFrom,$limitMaxRow" else ""
        
        return """
            select distinct Year as Top
            from Song
            $searchClause
            order by Year
            $limitClause
        """.trimIndent()
    }

    // Counts songs per import-time bucket (1 day, 3 days, 1 week, 1 month, 3 months, 1 year, older)
    fun buildImportTimeQuery(): String {
        // The boundaries are read by index 0 to 5, and each bucket's end reuses the previous
        // bucket's start.
        val importTimeFilters = FilterUtil.getCurrentAllImportTimeArray()
        // Each bucket includes its start and excludes its end. The left join with count of s.rowid
        // gives 0 for a bucket with no songs instead of dropping that row.
        return """
            select tt.ID, tt.TOP, tt.start, tt.end, count(s.rowid) as SongCnt
            from
                (
                    select 1 as ID, '1D' as TOP, ${importTimeFilters[0]} as start, 99999999999 as end
                    UNION ALL
                    select 2 as ID, '3D' as TOP, ${importTimeFilters[1]} as start, ${importTimeFilters[0]} as end
                    UNION ALL
                    select 3 as ID, '1W' as TOP, ${importTimeFilters[2]} as start, ${importTimeFilters[1]} as end
                    UNION ALL
                    select 4 as ID, '1M' as TOP, ${importTimeFilters[3]} as start, ${importTimeFilters[2]} as end
                    UNION ALL
                    select 5 as ID, '3M' as TOP, ${importTimeFilters[4]} as start, ${importTimeFilters[3]} as end
                    UNION ALL
                    select 6 as ID, '1Y' as TOP, ${importTimeFilters[5]} as start, ${importTimeFilters[4]} as end
                    UNION ALL
                    select 7 as ID, 'OLD' as TOP, 0 as start, ${importTimeFilters[5]} as end
                ) tt
            LEFT OUTER JOIN Song s ON tt.start <= s.ImportTime and s.ImportTime < tt.end
            GROUP BY
                tt.ID,
                tt.TOP,
                tt.start,
                tt.end
        """.trimIndent()
    }

    /**
     * Lists the songs of one playlist in stored sequence order. Because Seq is selected, a song
     * placed at two positions appears twice despite distinct.
     */
    fun buildPlsSongListQuery(plsId: Int): String {
        return """
            select distinct
                Song.rowid as ID,
                Song.Name as Top,
                Artist.Name as Bot,
                PlsSong.Seq as Seq
            from Song
            inner join PlsSong on Song.rowid=PlsSong.SongID
            inner join Artist on Song.ArtistID=Artist.rowid
            where
                PlsSong.PlsID=$plsId
            order by
                PlsSong.Seq
        """.trimIndent()
    }
}
