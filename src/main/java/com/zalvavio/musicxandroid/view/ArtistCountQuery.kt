/*
 * Builds a SQL count of the songs with the given artist ID and passes the count to the supplied
 * callback.
 */
package com.zalvavio.musicxandroid.view

class ArtistCountQuery(val view: PlayQueueView, private val iArtist: Int) : ((Int) -> Unit) -> Unit {

    override fun invoke(onResultHandler: (Int) -> Unit) {
        val sql = "select count(*) as cnt from Song where ArtistID=$iArtist"
        view.doQuerySongRequest(sql, ArtistCountResultListener(this, onResultHandler))
    }
}
