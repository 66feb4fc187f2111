package com.zalvavio.musicxandroid.common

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
        try {
            val url = URL(imageURL)
            // Connection and stream are kept in Util so finally can close whatever was opened.
            Util.conn = url.openConnection() as HttpURLConnection
            Util.conn!!.connect()
            val length = Util.conn!!.contentLength
            val isStream = Util.conn!!.inputStream

            Util.bis = BufferedInputStream(isStream, length)
            Util.imgBitmap = BitmapFactory.decodeStream(Util.bis)
            WLog.w("getImageFromURL - imgBitmap : ${Util.imgBitmap!!}")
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
            // Runs in finally, after cleanup, so the callback gets imageView and Util.imgBitmap
            // even when loading threw, as long as Util.imgBitmap holds a bitmap.
            Util.imgBitmap?.let { listener.callBack(imageView, it) }
        }
    }
}
