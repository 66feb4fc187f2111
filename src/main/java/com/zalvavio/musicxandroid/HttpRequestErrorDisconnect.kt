package com.zalvavio.musicxandroid

// Disconnects the background event receiver when the main HTTP request fails.
internal object HttpRequestErrorDisconnect: Runnable
{
    // Closes the receiver without any retry of the request.
    override fun run() {
        BgEventReceiver.disconnect()
    }
}
