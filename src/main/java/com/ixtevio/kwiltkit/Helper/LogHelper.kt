/*
 * Wraps android.util.Log so null messages are logged as empty strings, tagged either by the given
 * tag or by the caller object's simple class name.
 */
package com.ixtevio.kwiltkit.Helper

import android.util.Log

/**
 * Helper objects for writing log output to the console.
 */
object LogHelper {
    /**
     * Fixed at false, so neither d overload ever writes output.
     */
    private val debug = false

    fun v(tag: String, messages: String?) {
        Log.v(tag, messages ?: "")
    }

    fun d(tag: String, messages: String?) {
        if (debug) Log.d(tag, messages ?: "")
    }

    fun e(tag: String, s: String?) {
        Log.e(tag, s ?: "")
    }

    fun d(o: Any, msg: String?) {
        if (debug) Log.v(o.javaClass.simpleName, msg ?: "")
    }

    fun v(o: Any, msg: String?) {
        Log.v(o.javaClass.simpleName, msg ?: "")
    }

    fun i(o: Any, msg: String?) {
        Log.i(o.javaClass.simpleName, msg ?: "")
    }

    fun e(o: Any, msg: String?) {
        Log.e(o.javaClass.simpleName, msg ?: "")
    }
}
