/*
 * Builds a SQL count of the songs with the given genre ID and passes the count to the supplied
 * callback.
 */
package com.zalvavio.musicxandroid.view

class GenreCountQuery(val view: PlayQueueView, private val iGenre: Int) : ((Int) -> Unit) -> Unit {

    override fun invoke(onResultHandler: (Int) -> Unit) {
        val sql = "select count(*) cnt from Song where GenreID=${iGenre}"
        view.doQuerySongRequest(sql, GenreCountResultListener(this, onResultHandler))
    }
}
