/*
 * Builds one JSON body per event from its name, properties and data and posts it to /events on a
 * shared IO scope; with no config loaded the event is dropped, and send failures are ignored.
 */
package com.solvivo.paymentlinks.tracking

import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.network.HttpRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Sends the SDK's analytics events to the checkout server, fire and forget. */
object AnalyticsTracker {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun track(event: SdkAnalyticsEvent, data: String?) {
        val apiUrl = ConfigManager.config?.apiUrl ?: return
        // Later keys win, so "data" overrides a property of the same name; e.g. payment_status
        // gives event, purchaseId, status and data.
        val body = JSONObject(mapOf("event" to event.name) + event.properties + ("data" to data))
        scope.launch { runCatching { HttpRequest("$apiUrl/events", "POST", body).send() } }
    }
}
