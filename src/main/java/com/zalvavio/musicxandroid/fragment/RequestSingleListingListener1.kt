/*
 * Passes only the first row of a query result to the callback, and does nothing for an empty
 * result or a failed query.
 */
package com.zalvavio.musicxandroid.fragment

import com.zalvavio.musicxandroid.common.Dictionary

class RequestSingleListingListener1 (private val onUpdate: (Dictionary)->Unit): BaseFragment.QuerySongResultListener {
    override fun onResult(listDic: ArrayList<Dictionary>) {
        if (listDic.size > 0){
            onUpdate.invoke(listDic[0])
        }
    }

    override fun onFail(msg: String) {
    }
}
