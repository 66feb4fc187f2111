/*
 * Runnable that pushes the manager's current play state to every observer in the given list, in
 * list order.
 */
package com.zalvavio.musicxandroid

import java.util.ArrayList

internal class PlayStateNotifier(private val manager: MainActivity.PlayStateManager, private val obs: ArrayList<MainActivity.PlayStateObserver>) :
    Runnable {
    override fun run() {
        for (observer in obs)
            observer.onStateChange(manager.currentState)
    }
}
