/*
 * Runnable that disconnects the BgEventReceiver singleton when run.
 */
package com.zalvavio.musicxandroid

internal object PauseDisconnectTask : Runnable
{
    override fun run() {
        BgEventReceiver.disconnect()
    }
}
