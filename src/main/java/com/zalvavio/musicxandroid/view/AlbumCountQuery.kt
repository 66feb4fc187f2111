/*
 * Builds a SQL count of the songs with the given album ID and passes the count to the supplied
 * callback.
 */
package com.zalvavio.musicxandroid.view

class AlbumCountQuery(val view: PlayQueueView, private val iAlbum: Int) : ((Int) -> Unit) -> Unit {

    override fun invoke(onResultHandler: (Int) -> Unit) {
        val sql = "select count(*) cnt from Song where AlbumID=$iAlbum"
        view.doQuerySongRequest(sql, AlbumCountResultListener(this, onResultHandler))
    }
}
