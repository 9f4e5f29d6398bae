/*
 * Opens an HttpURLConnection per send, writes the JSON body when there is one and disconnects
 * afterward; the call blocks, so callers that must not block run it in a coroutine.
 */
package com.solvivo.paymentlinks.network

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** One HTTP request to the checkout server, with an optional JSON body. */
class HttpRequest(private val url: String, private val method: String = "GET", private val body: JSONObject? = null) {

    /** Returns the answer's body; throws on a non-2xx answer. */
    fun send(timeout: Long = TIMEOUT): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Milliseconds; the same value limits connecting and each read.
            connection.connectTimeout = timeout.toInt()
            connection.readTimeout = timeout.toInt()
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body goes as UTF-8 JSON text.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request; e.g. a 404 becomes an IOException "HTTP 404
            // from" plus the URL.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} from $url")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Ten seconds by default.
         */
        internal const val TIMEOUT = 10_000L
    }
}
