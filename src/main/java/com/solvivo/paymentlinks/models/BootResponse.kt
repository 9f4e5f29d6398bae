/*
 * Each nested object is null when absent, but an order validation block without rate, timeout or
 * retry makes getLong or getInt throw JSONException.
 */
package com.solvivo.paymentlinks.models

import org.json.JSONObject

/** The checkout server's boot settings. */
class BootResponse(json: JSONObject) {
    val settings = json.optJSONObject("settings")?.let(::Settings)

    class Settings(json: JSONObject) {
        val network = json.optJSONObject("network")?.let(::Network)
    }

    class Network(json: JSONObject) {
        val orderValidation = json.optJSONObject("orderValidation")?.let(::OrderValidation)
    }

    class OrderValidation(json: JSONObject) {
        /**
         * Milliseconds, since ConfirmOrderCall passes rate to delay.
         */
        val rate = json.getLong("rate")
        val timeout = json.getLong("timeout")
        val retry = json.getInt("retry")
    }
}
