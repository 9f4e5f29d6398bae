/*
 * Two forms, both at debug level: free text prefixed by the function name with an optional
 * throwable, or a LogEvent's message with the SdkError's code and message appended.
 */
package com.solvivo.paymentlinks

import android.util.Log
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkError

/** The SDK's log, written through android.util.Log. */
object Logger {
    fun log(message: String?, function: String, throwable: Throwable? = null) {
        Log.d(BridgeAPI.TAG, "$function: $message", throwable)
    }

    fun log(logEvent: LogEvent, error: SdkError? = null) {
        // E.g. LogBrowserOpenFail("x") with BrowserNotFound logs "Browser open failed: x [7] No
        // browser found".
        Log.d(BridgeAPI.TAG, logEvent.message + (error?.let { " [${it.code}] ${it.message}" } ?: ""))
    }
}
