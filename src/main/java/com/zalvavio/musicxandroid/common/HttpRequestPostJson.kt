/*
 * Sends one POST request on a background thread and hands the reply, parsed as a JSON object, back
 * to a listener through a Handler. start() adds to a shared counter and runs run(), which
 * schedules a delayed SHOW_LOADING message, writes the body and reads the whole reply in the
 * chosen charset. run() then posts HTTP_OK carrying the JSONObject, or HTTP_FAIL. The handler
 * cancels any pending SHOW_LOADING, dismisses a shown dialog, decrements the counter and calls the
 * listener. The dialog appears only when the context is an Activity that is not finishing and no
 * reply has arrived within the delay.
 */
package com.zalvavio.musicxandroid.common

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Message
import android.view.WindowManager
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * The primary constructor does not start the request; of the secondary constructors only the two
 * without a context call start() themselves.
 */
class HttpRequestPostJson constructor(
    context: Context?,
    private val strUrl: String,
    encoderType: Int,
    private val requestBody: String,
    private val listener: HHttpRequestPostJsonListener,
    private val loadingDelay : Long = SHOW_LOADING_DELAY
) : Runnable {

    /**
     * Charset name looked up from encoderTypes; an index outside 0 to 2 throws in init.
     */
    private val encoderType: String
    /**
     * Handler() binds to the Looper of the constructing thread, so the listener and dialog run
     * there, and a thread without a Looper cannot construct this class.
     */
    private val handler: HttpResultHandler
    private var thread: Thread? = null

    /**
     * Does not start; the caller must call start(), or nothing is sent.
     */
    constructor(context: Context?, strUrl: String, encoderType: Int, jsonObj: JSONObject,
        listener: HHttpRequestPostJsonListener) :
        this(context, strUrl, encoderType, jsonObj.toString(), listener)

    /**
     * Starts at once and passes no context, so no loading dialog can ever appear.
     */
    constructor(strUrl: String, encoderType: Int, jsonObj: JSONObject, listener: HHttpRequestPostJsonListener) :
        this(null, strUrl, encoderType, jsonObj.toString(), listener) {
        start()

    }

    constructor(strUrl: String, encoderType: Int, requestBody: String, listener: HHttpRequestPostJsonListener) :
        this(null, strUrl, encoderType, requestBody, listener) {
        start()

    }

    init {
        // For example, encoderType 1 gives "euc-kr", used for both the body and the reply.
        this.encoderType = encoderTypes[encoderType]
        this.handler = HttpResultHandler(context,listener)
    }

    /**
     * The counter rises before the thread runs, so isAnyInProgress() is true as soon as start()
     * returns; each call creates a new thread and sends another request.
     */
    fun start() {
        synchronized(this) {
            inProgressCount.incrementAndGet()
            thread = Thread(this)
            thread!!.start()
        }
    }

    /**
     * join() blocks the caller until run() returns; with no thread running, thread!! throws.
     */
    fun stop() {
        synchronized(this) {
            thread!!.interrupt()
            thread!!.join()
            thread = null
        }
    }

    class HttpResultHandler(private val context:Context?, private val listener: HHttpRequestPostJsonListener) : Handler() {
        var dlg: Dialog? = null
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                HTTP_OK -> {
                    // If the reply beats the delay, removing SHOW_LOADING keeps the dialog from
                    // popping up after the result.
                    removeMessages(SHOW_LOADING)

                    if (dlg != null) {
                        if (dlg!!.isShowing()) {
                            dlg!!.dismiss()
                        }
                    }
                    dlg = null

                    // Pairs with the increment in start(), so each finished request lowers the
                    // count by one.
                    HttpRequestPostJson.inProgressCount.decrementAndGet()
                    listener.httpRequestComplete(msg.obj as JSONObject)
                }
                HTTP_FAIL -> {
                    removeMessages(SHOW_LOADING)

                    if (dlg != null) {
                        if (dlg!!.isShowing()) {
                            dlg!!.dismiss()
                        }
                    }
                    dlg = null

                    HttpRequestPostJson.inProgressCount.decrementAndGet()
                    listener.httpRequestError()
                }
                // Reached only once the delay passes while the request is still pending.
                SHOW_LOADING ->
                {
                    if(context != null) {
                        if (context is Activity && context.isFinishing() == false) {
                            dlg = Dialog(context)
                            dlg!!.setCanceledOnTouchOutside(false)
                            dlg!!.setContentView(R.layout.dialog_loading)
                            dlg!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            // Stretches the transparent dialog window over the whole screen so it
                            // covers the Activity while loading.
                            val lp: WindowManager.LayoutParams = WindowManager.LayoutParams()
                            lp.copyFrom(dlg!!.getWindow()!!.getAttributes())
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT
                            lp.height = WindowManager.LayoutParams.MATCH_PARENT
                            dlg!!.getWindow()!!.setAttributes(lp)
                            dlg!!.show()
                        }
                    }
                }
            }
        }
    }

    override fun run() {
        var httpCnn: HttpURLConnection? = null
        var `in`: InputStream
        var out: PrintWriter

        try {

            // Scheduled first, so the delay counts from the start of run(); with 500 ms, a reply
            // at 300 ms cancels it, while one at 800 ms dismisses a dialog already shown.
            handler.sendEmptyMessageDelayed(SHOW_LOADING,loadingDelay)

            httpCnn = URL(strUrl).openConnection() as HttpURLConnection
            httpCnn.setDefaultUseCaches(false)
            httpCnn.connectTimeout = CONNECT_TIMEOUT
            httpCnn.readTimeout = READ_TIMEOUT
            httpCnn.setDoOutput(true)
            httpCnn.setDoInput(true)
            httpCnn.requestMethod = "POST"
            httpCnn.setRequestProperty("Connection", "Keep-Alive")
            httpCnn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            httpCnn.setRequestProperty("charset", "utf-8")

            // Written exactly as given, encoded with the chosen charset; no form encoding is
            // applied despite the Content-Type header.
            out = PrintWriter(OutputStreamWriter(httpCnn.outputStream, Charset.forName(encoderType)))

            out.write(requestBody)
            out.flush()

            // HttpURLConnection throws here for HTTP error statuses, so those replies end in the
            // catch as HTTP_FAIL.
            `in` = httpCnn.inputStream
            val inReader = BufferedReader(InputStreamReader(`in`, Charset.forName(encoderType)), 8192)
            val respText = inReader.readText()
            val jsonObj: JSONObject? = parsingData(respText)
            // A reply that is not a JSON object, including an empty one, gives null and is
            // reported as a failure.
            if (jsonObj != null) {
                val msg = handler.obtainMessage()
                msg.what = HTTP_OK
                msg.obj = jsonObj
                handler.sendMessage(msg)
            } else {
                handler.sendEmptyMessage(HTTP_FAIL)
            }

        } catch (ex: Exception) {
            handler.sendEmptyMessage(HTTP_FAIL)
            ex.printStackTrace()
        } finally {
            if (httpCnn != null) {
                // Runs on success and failure alike, releasing the connection.
                httpCnn.disconnect()
            }
        }
    }

    /**
     * Logs the raw reply, then returns null instead of throwing when it is not a JSON object.
     */
    private fun parsingData(resp: String): JSONObject? {
        try {

            WLog.e("builder.toString()  :  " + resp)
            return JSONObject(resp)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    companion object {
        /**
         * Shared by every instance, so it counts all requests started and not yet delivered.
         */
        private val inProgressCount: AtomicInteger = AtomicInteger(0)

        fun isAnyInProgress() : Boolean {return inProgressCount.get() > 0}

        private val encoderTypes = arrayOf<String>("utf-8", "euc-kr", "ms949")
        /**
         * Message codes for handleMessage; run() posts the first two, SHOW_LOADING is scheduled
         * with the delay.
         */
        private val HTTP_OK = 1
        private val HTTP_FAIL = 2
        private val SHOW_LOADING = 3

        // A device that stops answering ends the request as a failure, in milliseconds.
        const val CONNECT_TIMEOUT = 10000
        /**
         * HttpSyncRequestPostJson also reads both timeouts from here.
         */
        const val READ_TIMEOUT = 20000

        private val SHOW_LOADING_DELAY = 500L	//$$ 0.5초 이내 응답이면 로딩을 보여주지 않는다.

        /**
         * Indexes into encoderTypes, passed as the constructor's encoderType.
         */
        const val ENCODER_TYPE_UTF8 = 0
        const val ENCODER_TYPE_EUCKR = 1
        const val ENCODER_TYPE_MS949 = 2


        /**
         * The URL comes from the "url" preference. If it is missing, !! throws. Encoder ENCODER_TYPE_UTF8 means
         * UTF-8. This overload starts the request immediately.
         */
        fun buildDefault(context: Context, requestBody: String, listener: HHttpRequestPostJsonListener) : HttpRequestPostJson
        {
            var strUrl = Util.loadSharedPreferences(context,"url")!!
            return HttpRequestPostJson(strUrl,ENCODER_TYPE_UTF8,requestBody,listener)
        }
        fun buildDefault(context:Context, jsonParam:JSONObject, listener: HHttpRequestPostJsonListener) : HttpRequestPostJson
        {
            var strUrl = Util.loadSharedPreferences(context,"url")!!
            return HttpRequestPostJson(strUrl,ENCODER_TYPE_UTF8,jsonParam,listener)
        }
        /**
         * Passes the context so a dialog can show, but this constructor does not start the
         * request; the caller must call start().
         */
        fun buildLoading(context:Context, jsonParam:JSONObject, listener: HHttpRequestPostJsonListener) : HttpRequestPostJson
        {
            var strUrl = Util.loadSharedPreferences(context,"url")!!
            return HttpRequestPostJson(context,strUrl,ENCODER_TYPE_UTF8,jsonParam,listener)
        }
        /**
         * Same as buildLoading but the dialog appears after only 100 ms; it is also returned
         * unstarted.
         */
        fun buildLoadingNow(context:Context, jsonParam:JSONObject, listener: HHttpRequestPostJsonListener) : HttpRequestPostJson
        {
            var strUrl = Util.loadSharedPreferences(context,"url")!!
            return HttpRequestPostJson(context,strUrl,ENCODER_TYPE_UTF8,jsonParam.toString(),listener,100L)
        }
        /**
         * Every command object carries EventID from Global.getEventId next to Cmd0 and Cmd1.
         */
        fun buildJsonObjectCmd1(context: Context, cmd0 : String, cmd1 : String): JSONObject {
            val jsonObject: JSONObject = JSONObject()
            jsonObject.put("Cmd0", cmd0)
            jsonObject.put("Cmd1", cmd1)
            jsonObject.put("EventID", Global.getEventId(context))
            return jsonObject
        }
        /**
         * Adds Cmd2 to the object built by buildJsonObjectCmd1.
         */
        fun buildJsonObjectCmd2(context: Context, cmd0 : String, cmd1 : String, cmd2 : String): JSONObject {
            val jsonObject: JSONObject = buildJsonObjectCmd1(context,cmd0,cmd1)
            jsonObject.put("Cmd2", cmd2)
            return jsonObject
        }
    }

    interface HHttpRequestPostJsonListener {
        fun httpRequestComplete(parsingJsonObj: JSONObject)
        fun httpRequestError()
    }
}
