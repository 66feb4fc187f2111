/*
 * Runnable whose only action is disconnecting the BgEventReceiver singleton when run.
 */
package com.zalvavio.musicxandroid

internal object OnErrorRunnable : Runnable
{
    override fun run() {
        BgEventReceiver.disconnect()
    }
}
