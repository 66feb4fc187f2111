/*
 * Blocking variant: doRequest() sends the POST on the calling thread and returns the reply parsed
 * as a JSONObject, or null on any failure. It shares its timeouts with HttpRequestPostJson. On
 * Android's main thread the network call throws NetworkOnMainThreadException, which the catch
 * turns into null, so it is meant for a worker thread.
 */
package com.zalvavio.musicxandroid.common

import android.content.Context
import com.zalvavio.musicxandroid.WLog
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONObject

/**
 * Constructing sends nothing; each doRequest() call opens a new connection and posts the same body
 * again.
 */
class HttpSyncRequestPostJson constructor(private val strUrl: String, encoderType: Int, private val requestBody: String) {

    private val encoderType: String

    init {
        // Index 0 to 2 selects the charset, e.g. 2 gives "ms949"; other values throw.
        this.encoderType = encoderTypes[encoderType]
    }

    private fun parsingData(resp: String): JSONObject? {
        try {

            WLog.e("builder.toString()  :  " + resp)
            return JSONObject(resp)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Returns null both for network errors and for replies that are not a JSON object, so callers
     * cannot tell the two apart.
     */
    fun doRequest(): JSONObject? {
        var httpCnn: HttpURLConnection? = null
        var `in`: InputStream
        var out: PrintWriter

        try {

            httpCnn = URL(strUrl).openConnection() as HttpURLConnection
            httpCnn.setDefaultUseCaches(false)
            httpCnn.connectTimeout = HttpRequestPostJson.CONNECT_TIMEOUT
            httpCnn.readTimeout = HttpRequestPostJson.READ_TIMEOUT
            httpCnn.setDoOutput(true)
            httpCnn.setDoInput(true)
            httpCnn.requestMethod = "POST"
            httpCnn.setRequestProperty("Connection", "Keep-Alive")
            httpCnn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            httpCnn.setRequestProperty("charset", "utf-8")

            // The body is written unchanged in the chosen charset.
            out = PrintWriter(OutputStreamWriter(httpCnn.outputStream, Charset.forName(encoderType)))

            out.write(requestBody)
            out.flush()

            `in` = httpCnn.inputStream
            val inReader = BufferedReader(InputStreamReader(`in`, Charset.forName(encoderType)), 8192)
            val respText = inReader.readText()
            // The finally block still disconnects after this value is returned.
            return parsingData(respText)

        } catch (ex: Exception) {
            // Swallows the exception without logging, unlike the parse failure path.
            return null
        } finally {
            if (httpCnn != null) {
                httpCnn.disconnect()
            }
        }
    }


    companion object {
        private val encoderTypes = arrayOf<String>("utf-8", "euc-kr", "ms949")
        private val HTTP_OK = 1
        private val HTTP_FAIL = 2
        private val SHOW_LOADING = 3

        private val SHOW_LOADING_DELAY = 500L

        /**
         * Indexes into encoderTypes for the constructor.
         */
        const val ENCODER_TYPE_UTF8 = 0
        const val ENCODER_TYPE_EUCKR = 1
        const val ENCODER_TYPE_MS949 = 2

        /**
         * Uses encoder index ENCODER_TYPE_UTF8, UTF-8, for both the body and the reply.
         */
        fun build(strUtl: String, requestBody: String) : HttpSyncRequestPostJson
        {
            return HttpSyncRequestPostJson(strUtl,ENCODER_TYPE_UTF8,requestBody)
        }
        /**
         * Sends the object's toString() form as the body.
         */
        fun build(strUrl: String, jsonCmd: JSONObject) : HttpSyncRequestPostJson
        {
            return HttpSyncRequestPostJson(strUrl,ENCODER_TYPE_UTF8,jsonCmd.toString())
        }
        /**
         * Adds EventID from Global.getEventId to every command, the same as HttpRequestPostJson's
         * helper.
         */
        fun buildJsonObjectCmd1(context: Context, cmd0 : String, cmd1 : String): JSONObject {
            val jsonObject: JSONObject = JSONObject()
            jsonObject.put("Cmd0", cmd0)
            jsonObject.put("Cmd1", cmd1)
            jsonObject.put("EventID", Global.getEventId(context))
            return jsonObject
        }
        fun buildJsonObjectCmd2(context: Context, cmd0 : String, cmd1 : String, cmd2 : String): JSONObject {
            val jsonObject: JSONObject = buildJsonObjectCmd1(context,cmd0,cmd1)
            jsonObject.put("Cmd2", cmd2)
            return jsonObject
        }
    }
}
