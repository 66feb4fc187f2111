package com.zalvavio.musicxandroid.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView

import com.zalvavio.musicxandroid.WLog

import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class ImageLoadRunnable(private val imageURL: String, private val listener: Util.callBackListener, private val imageView: ImageView)
    : Runnable {
    override fun run() {
        var conn: HttpURLConnection? = null
        var bis: BufferedInputStream? = null
        var imgBitmap: Bitmap? = null
        try {
            val url = URL(imageURL)
            // Connection and stream are kept outside try so finally can close whatever was opened.
            conn = url.openConnection() as HttpURLConnection
            conn.connect()
            val length = conn.contentLength
            val isStream = conn.inputStream

            bis = if (length > 0) BufferedInputStream(isStream, length) else BufferedInputStream(isStream)
            imgBitmap = BitmapFactory.decodeStream(bis)
            WLog.w("getImageFromURL - imgBitmap : ${imgBitmap!!}")
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (null != bis) {
                try {
                    bis.close()
                }
                catch ( ignore: IOException) {

                }
            }
            if (null != conn) {
                conn.disconnect()
            }
            // Runs in finally, after cleanup, so the callback gets imageView and imgBitmap
            // even when loading threw, as long as imgBitmap holds a bitmap.
            imgBitmap?.let { listener.callBack(imageView, it) }
        }
    }
}
