package com.zalvavio.musicxandroid

import android.util.Log

/**
 * Wrapper over android.util.Log that drops every message below a minimum priority.
 * The tag is the caller's file name; each message starts with the caller's method and line, so
 * d() or e() with no message just marks that a place was reached.
 */
object WLog {
    private var minPriority = Log.VERBOSE

    fun SetPriority(priority: Int) {
        minPriority = priority
    }

    fun v(msg: String? = null) = log(Log.VERBOSE, msg, null)

    fun d(msg: String? = null) = log(Log.DEBUG, msg, null)

    fun i(msg: String? = null) = log(Log.INFO, msg, null)

    fun w(msg: String? = null) = log(Log.WARN, msg, null)

    fun e(msg: String? = null) = log(Log.ERROR, msg, null)

    fun a(t: Throwable, msg: String? = null) = log(Log.ASSERT, msg, t)

    private fun log(priority: Int, msg: String?, t: Throwable?) {
        if (priority < minPriority) return
        // The first frame outside Thread and WLog is the caller.
        val caller = Throwable().stackTrace.firstOrNull {
            it.className != Thread::class.java.name && it.className != WLog::class.java.name
        }
        val tag = caller?.fileName?.removeSuffix(".kt") ?: "WLog"
        var text = if (caller != null) "${caller.methodName}():${caller.lineNumber}" else ""
        if (msg != null) text += " $msg"
        if (t != null) text += "\n" + Log.getStackTraceString(t)
        Log.println(priority, tag, text)
    }
}
