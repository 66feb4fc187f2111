/*
 * Adapts a query result to a single-row callback: only the first row reaches onUpdate, an empty
 * list is ignored, and failures are dropped.
 */
package com.zalvavio.musicxandroid.fragment

import com.zalvavio.musicxandroid.common.Dictionary

class SingleListingResultListener1(
    private val onUpdate: (dic: Dictionary) -> Unit
): BaseFragment.QuerySongResultListener {
    override fun onResult(listDic: ArrayList<Dictionary>) {
        // There should be only one item
        if (listDic.size > 0) {
            onUpdate(listDic[0])
        }
    }

    override fun onFail(msg: String) {
        //nothing
    }
}
