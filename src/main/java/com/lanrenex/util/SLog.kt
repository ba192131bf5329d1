/*
 * Wraps Android logcat debug and error output, turning non-string messages into JSON with Gson and
 * writing each one on a new background thread. DEV_MODE is false, so every public d and e overload
 * returns before logging anything.
 */
package com.lanrenex.util

import android.util.Log
import com.google.gson.Gson

object SLog {

    private const val DEV_MODE = false

    /**
     * Splits the message into 4050-character pieces and writes one log entry for each; a
     * 9000-character string gives loopCount 2 and the pieces 0–4050, 4050–8100 and 8100–9000.
     */
    private fun logMessage(
        tag: String,
        string: String,
        isError: Boolean = false
    ) {
        // Logcat truncates long entries, so the message is written in chunks
        var i = 0
        val length = string.length
        val max = 4050
        val loopCount = length / max
        while (i <= loopCount) {
            val max1 = (i + 1) * max
            val end = if (max1 > length) length else max1
            if (isError) {
                Log.e(tag, string.substring(i * max, end))
            } else {
                Log.d(tag, string.substring(i * max, end))
            }
            i++
        }
    }

    /**
     * Null becomes the text null, a String passes through unchanged, and any other object is
     * serialized to JSON.
     */
    private fun parseMessage(message: Any?): Any {
        return if (message == null) ("null")
        else if (message !is String) Gson().toJson(message)
        else message
    }

    @Suppress("SameParameterValue")
    @JvmStatic
    fun d(obj: Class<*>, msg: String) {
        if(!DEV_MODE) return

        // Messages containing this marker are dropped without logging.
        if (msg.contains("C7M9"))
            return
        val tag = obj.simpleName
        d(tag, msg)
    }

    @JvmStatic
    fun d(msg: Any?) {
        d("Slog", msg)
    }

    @JvmStatic
    fun d(tag: String, msg: Any?) {
        if(!DEV_MODE) return

        val message = parseMessage(msg).toString()
        Thread {
            logMessage(tag, message)
        }.start()
    }

    @Suppress("SameParameterValue")
    @JvmStatic
    fun e(obj: Class<*>, msg: String) {
        if(!DEV_MODE) return

        val tag = obj.simpleName
        e(tag, msg)
    }

    @JvmStatic
    fun e(msg: Any?) {
        e("Slog", msg)
    }

    @JvmStatic
    fun e(tag: String, msg: Any?) {
        if(!DEV_MODE) return

        val message = parseMessage(msg).toString()
        Thread {
            logMessage(tag, message, true)
        }.start()
    }
}
