package com.zalvavio.musicxandroid.common

import android.graphics.BitmapFactory

import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class ImageDownloadRunnable(private val imageURL: String, private val listener: Util.callBackImageDownload?)
    : Runnable {
    override fun run() {
        // The connection, stream and bitmap are shared in Util, where the listener reads the
        // bitmap, so one download runs at a time and the listener sees its own.
        synchronized(Util) {
            // Cleared first, so a failed download does not leave the previous one's bitmap.
            Util.imgBitmap = null
            Util.conn = null
            Util.bis = null
            try {
                val url = URL(imageURL)
                // Connection and stream are kept in Util so finally can close whatever was opened.
                Util.conn = url.openConnection() as HttpURLConnection
                Util.conn!!.connect()
                val length = Util.conn!!.contentLength
                val isStream = Util.conn!!.inputStream

                Util.bis = if (length > 0) BufferedInputStream(isStream, length) else BufferedInputStream(isStream)
                Util.imgBitmap = BitmapFactory.decodeStream(Util.bis)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (null != Util.bis) {
                    try {
                        Util.bis!!.close()
                    }
                    catch ( ignore: IOException) {

                    }
                }
                if (null != Util.conn) {
                    Util.conn!!.disconnect()
                }
                // In finally, so the listener fires after failures too, once stream and connection
                // are closed.
                listener?.callBackFinishDownload()
            }
        }
    }
}
