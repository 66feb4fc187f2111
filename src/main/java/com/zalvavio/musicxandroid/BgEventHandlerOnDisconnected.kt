/*
 * Runnable that disconnects the BgEventReceiver singleton when run.
 */
package com.zalvavio.musicxandroid

internal object OnDisconnectedRunnable : Runnable
{
    override fun run() {
        BgEventReceiver.disconnect()
    }
}
