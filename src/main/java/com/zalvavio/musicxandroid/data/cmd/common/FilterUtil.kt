/*
 * Builds filter values for commands: getCatFilters keeps only category filters, and
 * initImportTimes turns six offsets into cut-off Unix timestamps. getCurrentAllImportTimeFilters
 * then chains those timestamps into seven adjacent import-time ranges. initImportTimes has to run
 * first, otherwise every bound is 0.
 */
package com.zalvavio.musicxandroid.data.cmd.common

import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

object FilterUtil {
    // first three are day offsets, the rest are month offsets
    private val importTimeOffsets = arrayOf(-1, -3, -7, -1, -3, -12)
    /**
     * Cut-offs in seconds since the epoch, each at the same index as its offset; an entry whose
     * date fails to parse keeps its previous value, which is 0 at start.
     */
    private val unixTime = longArrayOf(0, 0, 0, 0, 0, 0)

    fun getCatFilters(filters: ArrayList<out BaseFilter>?): ArrayList<BaseFilter> {
        return if (filters != null) {
            // Keeps the input order and drops everything that is not a CatFilter; a null input
            // gives an empty list.
            ArrayList<BaseFilter>(filters.size).also { catFilters ->
                for (filter in filters) {
                    if (filter is CatFilter) {
                        catFilters.add(filter)
                    }
                }
            }
        } else ArrayList()
    }

    fun initImportTimes() {
        WLog.e("importTimeArray")
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        for (i in 0 until importTimeOffsets.size) {
            var day = 0 ; var month = 0
            // Exactly one of day and month is nonzero; for example, i = 4 gives month = -3 and day
            // = 0, which means three months back.
            if (i < 3) {
                day = importTimeOffsets[i]
            } else {
                month = importTimeOffsets[i]
            }


            val date: Date
    // try-catch block because parse() method can throw ParseException
            try {
                WLog.e("Util.getCurrentDatePlus(\"yyyy-MM-dd\", day,month) : ${Util.getCurrentDatePlus("yyyy-MM-dd HH:mm:ss", day,month)}")
                // The date string is parsed with the same pattern it is formatted in, in the local
                // time zone, so any fraction of a second is lost.
                date = sdf.parse(Util.getCurrentDatePlus("yyyy-MM-dd HH:mm:ss", day,month))!!

    //  getTime() returns the number of milliseconds since January 1, 1970, 00:00:00 GMT
                val millis: Long = date.getTime()
                // Integer division turns milliseconds into whole seconds, for example 1500 ms
                // becomes 1 s.
                unixTime[i] = millis / 1000
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Returns the live array rather than a copy, so writes by the caller change the values that
     * later filters use.
     */
    fun getCurrentAllImportTimeArray(): LongArray {
        return unixTime
    }

    fun getCurrentAllImportTimeFilters(): ArrayList<TimeFilter> {
        // Each range runs from an older bound (Start) to a newer one (End), with null meaning
        // open; the first covers the last day up to now, and the last covers everything older than
        // twelve months.
        return arrayListOf(
                TimeFilter(unixTime[0], null),
                TimeFilter(unixTime[1], unixTime[0]),
                TimeFilter(unixTime[2], unixTime[1]),
                TimeFilter(unixTime[3], unixTime[2]),
                TimeFilter(unixTime[4], unixTime[3]),
                TimeFilter(unixTime[5], unixTime[4]),
                TimeFilter(null, unixTime[5]))
    }

}
