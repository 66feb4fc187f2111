/*
 * Runnable that asks the handler's activity to request a fresh task list when run.
 */
package com.zalvavio.musicxandroid

internal class  OnEventReceivedRunnable(private val handler : BgEventHandler) : Runnable
{
    override fun run() {
        handler.activity.requestTaskList()
    }
}
