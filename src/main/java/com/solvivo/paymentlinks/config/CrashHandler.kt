/*
 * Turns each error into its full stack trace text and posts them together as the "errors" array to
 * the /crashes path of the configured API URL.
 */
package com.solvivo.paymentlinks.config

import com.solvivo.paymentlinks.network.HttpRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Sends the SDK's crashes to the checkout server, fire and forget. */
class CrashHandler {
    fun report(errors: List<Throwable>) {
        val request = HttpRequest("${ConfigManager.config?.apiUrl}/crashes", "POST",
            JSONObject().put("errors", JSONArray(errors.map { it.stackTraceToString() })))
        // Each report gets its own IO scope, and send failures are dropped.
        CoroutineScope(Dispatchers.IO).launch { runCatching { request.send() } }
    }
}
