package com.pelririx.android.stats.logging

import android.util.Log

/**
 * Debug lines are written only while the debug system property is set; the message is built only
 * then.
 */
fun logd(message: () -> String) {
    if (StatsLogger.isDebugEnabled()) {
        StatsLogger.writeLog(Log.DEBUG, message())
    }
}

/**
 * Errors are always written. This does not ask isDebugEnabled, which itself logs through here.
 */
fun loge(error: Throwable? = null, message: () -> String) {
    StatsLogger.writeLog(Log.ERROR, message(), error)
}
