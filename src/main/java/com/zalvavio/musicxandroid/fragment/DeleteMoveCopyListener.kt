/*
 * After a delete (dstPath null) or a move completes, reloads the browser and scrolls back near the
 * old position; a copy changes nothing here.
 */
package com.zalvavio.musicxandroid.fragment

import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.dialog.ProgressDialogResultListener
import org.json.JSONObject
import kotlin.math.min

class DeleteMoveCopyListener(private val fragment: BrowserFragment, private val dstPath : String?, private val bMove : Boolean) : ProgressDialogResultListener {
    override fun onComplete(jsonObject: JSONObject?) {
        if(dstPath == null || bMove) {
            // This is read before reload, while the old list is still shown.
            val lastPos = fragment.gridLayoutManager.findFirstVisibleItemPosition()

            fragment.reload {
                fragment.requireView().findViewById<RecyclerView>(R.id.mRecyclerView).post {
                    // Clamps to the new last index. For example, lastPos 40 with 30 items scrolls
                    // to 29.
                    val min = min(fragment.arrayList.size - 1, lastPos)
                    fragment.requireView().findViewById<RecyclerView>(R.id.mRecyclerView).scrollToPosition(min)
                }
            }
        }
    }
}
