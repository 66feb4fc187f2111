/*
 * Forwards each invocation, as a no-argument function, to mainActivity.closeNowPlay().
 */
package com.zalvavio.musicxandroid.view

import com.zalvavio.musicxandroid.MainActivity

internal class CloseNowPlayAction(private  val mainActivity: MainActivity): () -> Unit {
    override fun invoke() {
        mainActivity.closeNowPlay()
    }
}
