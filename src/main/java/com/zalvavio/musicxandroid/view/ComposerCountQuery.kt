/*
 * Builds a SQL count of the songs with the given composer ID and passes the count to the supplied
 * callback.
 */
package com.zalvavio.musicxandroid.view

class ComposerCountQuery(val view: PlayQueueView, private val iComposer: Int) : ((Int) -> Unit) -> Unit {

    override fun invoke(onResultHandler: (Int) -> Unit) {
        val sql = "select count(*) cnt from Song where ComposerID=$iComposer"
        view.doQuerySongRequest(sql, ComposerCountResultListener(this, onResultHandler))
    }
}
