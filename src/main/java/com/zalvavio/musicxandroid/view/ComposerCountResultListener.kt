/*
 * Unpacks the one-row result of a composer song count and hands its cnt column, read as an Int, to
 * the caller's callback. A failure is shown as a long toast instead.
 */
package com.zalvavio.musicxandroid.view

import android.widget.Toast
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.BaseFragment

class ComposerCountResultListener(private val query: ComposerCountQuery,
                                  private val onResultHandler: (Int) -> Unit)
    : BaseFragment.QuerySongResultListener {

    override fun onResult(listDic: ArrayList<Dictionary>) {
        // An empty result list never calls the callback.
        if( 0 < listDic.size ) {
            val dict = listDic.get(0)
            onResultHandler( dict.getStringToInt("cnt") )
        }
    }

    override fun onFail(msg: String) {
        Util.toast(query.view.context, msg, Toast.LENGTH_LONG)
    }
}
