/*
 * Keeps at most one background thread that opens a TCP socket, sends a JSON command as a
 * hand-built HTTP POST, and then reads a stream of HTTP-style messages from it, each made of
 * header lines, a blank line and a body whose length comes from its content-length header. Each
 * body is parsed as JSON and passed to the caller's EventHandler on the main thread. connect and
 * disconnect are synchronized and always stop the running thread before anything else.
 * isDisconnectingByUser is raised during that teardown so the stopping thread does not report
 * onDisconnected.
 */
package com.zalvavio.musicxandroid

import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringReader
import java.net.Socket
import java.util.HashMap
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * class to handle listerning for musicx events.
 */
object BgEventReceiver {
    /**
     * Only read or replaced inside the synchronized connect and disconnect, which are the only
     * callers of disonnectLocked.
     */
    private var serverThread: BgEventReceiverThread? = null

    /**
     * Read by the receiver thread as it exits, so it is volatile. It stays true while an old
     * thread is being joined, so that thread skips onDisconnected.
     */
    @Volatile
    var isDisconnectingByUser = false

    /**
     * Callers must hold the object lock. Closing the socket first makes a blocked read in run
     * throw, interrupt stops the events loop, and join waits until the thread has finished before
     * the field is cleared.
     */
    private fun disonnectLocked() {
        serverThread?.closeSocket()
        serverThread?.interrupt()
        serverThread?.join()
        serverThread = null
    }

    @Synchronized
    fun connect(ipAddr: String, port: Int, jsonCmd: JSONObject, eventHandler: EventHandler): Boolean {
        this.isDisconnectingByUser = true
        if (serverThread != null) disonnectLocked()
        serverThread = BgEventReceiverThread(ipAddr, port, jsonCmd, eventHandler)
        serverThread?.start()
        this.isDisconnectingByUser = false
        // Always returns true. Connection failures arrive later through onError, because the
        // socket is opened on the new thread.
        return true
    }

    @Synchronized
    fun disconnect() {
        this.isDisconnectingByUser = true
        if (serverThread != null) disonnectLocked()
        this.isDisconnectingByUser = false
    }
    /**
     * basic interface to handle events.
     */
    interface EventHandler {
        /**
         * Every callback is posted to the main looper, so implementations run on the UI thread.
         * onError receives the exception text when setup fails.
         */
        fun onError(msg: String)
        fun onConnected()
        fun onDisconnected()
        fun onEventReceived(jsonEvent: JSONObject)
    }

    class BgEventReceiverThread(private val ipAddr: String, private val port: Int, private val jsonCmd: JSONObject, private val eventHandler: EventHandler)
        : Thread("BgEventReceiverThread") {

        /**
         * Bound to the main looper so that callbacks are delivered on the UI thread rather than on
         * this thread.
         */
        private val mHandler = Handler(Looper.getMainLooper())

        /**
         * Volatile because closeSocket is called from the thread that runs disonnectLocked while
         * run is using the socket.
         */
        @Volatile
        private var socket : Socket?=null

        @Throws(IOException::class)
        private fun setupConnection() {
            this.socket = Socket(ipAddr, port)
            val outStream = BufferedWriter(OutputStreamWriter(socket!!.getOutputStream()))
            val outWriter = PrintWriter(outStream, false)

            // write headers
            outWriter.write("POST / HTTP/1.1\r\n")
            // The length counts UTF-8 bytes, not characters, so a body containing "é" is one byte
            // longer than its character count.
            outWriter.write("content-length:" + jsonCmd.toString().toByteArray(Charsets.UTF_8).size + "\r\n\r\n")
            outWriter.write(jsonCmd.toString())
            // The PrintWriter has no auto-flush, so this flush is what sends the request. The
            // writer is left open so the socket stays usable for reading.
            outWriter.flush()
        }

        fun closeSocket(){
            socket?.close()
        }


        /**
         * Splits each line at its first colon and trims both sides, so "content-length: 12" maps
         * to "12". Lines without a colon, such as a status line, are skipped. A repeated key keeps
         * its last value. Keys keep their case, so run finds the length only under the lowercase
         * name.
         */
        private fun readResponseHeaders(response: String): HashMap<String, String> {
            val finalResult = HashMap<String, String>()

            val pattern = Pattern.compile("([^:]*):(.*)")
            val reader = BufferedReader(StringReader(response))
            do {
                val line = reader.readLine() ?: break
                val m = pattern.matcher(line)
                if (m.matches()) {
                    val key= m.group(1)?.trim()
                    val value= m.group(2)?.trim()
                    if (key!=null && value!=null){
                        finalResult[key]=value
                    }
                }
            } while (true)

            return finalResult
        }


        /**
         * Returns the first index at or after startIndex where pattern occurs within the first
         * srcLen bytes of src, or -1. It checks the first byte, then compares from the last byte
         * back to the second. For "ab\r\n\r\nxy" with srcLen 8, maxEnd is 5 and the result is 2.
         * The pattern needs at least two bytes to ever match.
         */
        private fun searchPattern(src: ByteArray, srcLen: Int, pattern: ByteArray, startIndex: Int): Int {
            val maxEnd = srcLen - pattern.size + 1
            for (i in startIndex until maxEnd) {
                if (src[i] == pattern[0]) {
                    var j = pattern.size - 1
                    while (j >= 1) {
                        if (src[i + j] != pattern[j]) {
                            break
                        }
                        if (j == 1) {
                            return i
                        }
                        --j
                    }
                }
            }
            return -1
        }

        override fun run() {
            try {
                setupConnection()
            } catch (e: Exception) {
                mHandler.post {
                    WLog.a(e, "error setting up connection.")
                    eventHandler.onError(e.toString())
                }
                // A null socket tells the code below to skip reading entirely.
                if (socket!=null){
                    socket!!.close()
                    socket=null
                }
              }

            if (socket!=null) {
                mHandler.post {
                    eventHandler.onConnected()
                }
                // Holds the bytes of the current header. Bytes belonging to the next message are
                // moved to its start, and holdBytesCount says how many.
                val readBuffer = ByteArray(4096)
                val inStream = socket!!.getInputStream()
                val headerBytes = ByteArrayOutputStream(readBuffer.size)
                val bodyBytes = ByteArrayOutputStream(readBuffer.size)
                // CR LF CR LF, the blank line that ends a header block.
                val searchPattern = byteArrayOf(0x0D, 0x0A, 0x0D, 0x0A)
                var bodyReadBytes = 0 // body bytes currently held in bodyBytes
                var holdBytesCount = 0 // bytes currently held in readBuffer
                headerBytes.reset()
                bodyBytes.reset()
                // Each pass reads one header block and its body.
                eventsLoop@ while (!this.isInterrupted) {
                    var countReadBytes = 0
                    try {
                        // Reads until the header terminator is found, or until read returns -1 at
                        // end of stream, which leaves countReadBytes negative.
                        while (countReadBytes >= 0) {
                            if (countReadBytes == 0 && holdBytesCount > 0) {
                                // first look at the bytes left over from the previous event
                                countReadBytes = holdBytesCount
                                holdBytesCount = 0
                            } else {
                                countReadBytes = inStream.read(readBuffer, holdBytesCount, readBuffer.size - holdBytesCount)
                            }
                            // the header terminator may straddle the previous chunk
                            val searchStart = Math.max(0, holdBytesCount - searchPattern.size)
                            if (countReadBytes <= 0) continue
                            holdBytesCount += countReadBytes
                            var headerEnd = searchPattern(readBuffer, holdBytesCount, searchPattern, searchStart)
                            if (headerEnd <= 0) continue
                            // The terminator must lie inside readBuffer, so the whole header
                            // block, from offset 0, is taken here at once.
                            headerBytes.write(readBuffer, 0, headerEnd)
                            headerEnd += searchPattern.size
                            // Bytes already read past the terminator become the start of the body
                            // and may run into the next message.
                            bodyBytes.write(readBuffer, headerEnd, holdBytesCount - headerEnd)
                            bodyReadBytes = holdBytesCount - headerEnd // actual body bytes currently in stream.
                            break
                        }
                        // A negative count means the stream ended before a header was complete.
                        if (countReadBytes >= 0) {
                            val headerString = headerBytes.toString("UTF-8")
                            val headers = readResponseHeaders(headerString)
                            // A non-numeric value throws and ends the loop through the catch. A
                            // negative value is treated as missing.
                            val totalBodyLength: Int? = headers["content-length"]?.toInt()?.takeIf { it >= 0 }

                            if (totalBodyLength!=null){
                                // read the remaining bytes from stream
                                while (bodyReadBytes < totalBodyLength) {
                                    // Reads no more than the bytes still needed, so any overrun
                                    // can only come from the first chunk.
                                    val readBufferSize = inStream.read(readBuffer, 0, Math.min(totalBodyLength - bodyReadBytes, readBuffer.size))
                                    if (readBufferSize < 0) {
                                        WLog.w("socket closed while reading.")
                                        break@eventsLoop
                                    }
                                    bodyBytes.write(readBuffer, 0, readBufferSize)
                                    bodyReadBytes += readBufferSize
                                }
                                // Example: 100 held bytes with the header ending at 40 leave 60
                                // body bytes. With a length of 50, the first 50 are kept and the
                                // extra 10 are copied to the front of readBuffer for the next
                                // pass.
                                if (bodyReadBytes > totalBodyLength) {
                                    val bodyCopy = bodyBytes.toByteArray()
                                    bodyBytes.reset()
                                    bodyBytes.write(bodyCopy, 0, totalBodyLength) // get only body length bytes without spill over from next chunk
                                    // read spill over data from next chunk if any.
                                    ByteArrayInputStream(bodyCopy, totalBodyLength, bodyReadBytes - totalBodyLength).read(readBuffer)
                                    holdBytesCount = bodyReadBytes - totalBodyLength
                                } else {
                                    holdBytesCount = 0
                                }
                                // Invalid JSON throws, which ends the loop and closes the
                                // connection.
                                val jsonObj = JSONObject(bodyBytes.toString("UTF-8"))
                                mHandler.post {
                                    eventHandler.onEventReceived(jsonObj)
                                }
                                headerBytes.reset()
                            }else{
                                // Without a usable length, the header, any held bytes and the
                                // partial body are all dropped, and reading restarts with fresh
                                // data.
                                WLog.e("error reading events.. no content length?")
                                headerBytes.reset()
                                holdBytesCount = 0
                            }
                            bodyBytes.reset()
                            bodyReadBytes = 0
                            continue@eventsLoop
                        }
                        // Reached only when the stream ended while waiting for a header.
                        WLog.w("socket closed while reading.")
                    } catch (e: Exception) {
                        // Also catches the IOException raised when closeSocket is called during a
                        // blocked read.
                        WLog.a(e, "exception in receiver thread")
                    }
                    break@eventsLoop
                }

                socket!!.close()
                socket = null

                // Reports onDisconnected only when the server or an error ended the stream, not
                // when connect or disconnect stopped this thread.
                if (!BgEventReceiver.isDisconnectingByUser) {
                    mHandler.post {
                        eventHandler.onDisconnected()
                    }
                }
            }
        }
    }
}
