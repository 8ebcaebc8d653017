package droom.daro.ad.debug

import android.util.Log

/**
 * The SDK's log, written to logcat.
 */
object DaroLogger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
