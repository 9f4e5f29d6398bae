// A plain stand-in for the checkout server (a billing service), for the tests: an in-JVM HTTP server on 127.0.0.1.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CheckoutServerStub {
    var rate = 10L
    var timeout = 2000L
    var retry = 2
    /** Price points (a JSON array) by merchant id. */
    val pricePoints = ConcurrentHashMap<String, String>()
    /** Paid confirm tokens and their details: only test code puts them here. */
    val paid = ConcurrentHashMap<String, String>()
    /** "path body" of each POST, in order. */
    val received = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { handle(it) }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.bufferedReader().readText()
        if (exchange.requestMethod == "POST") received.add("$path $body")
        val merchantId = exchange.requestURI.query?.substringAfter("merchantId=")
        val (code, answer) = when (path) {
            "/boot" -> 200 to """{"settings":{"network":{"orderValidation":{"rate":$rate,"timeout":$timeout,"retry":$retry}}}}"""
            "/price-points" -> pricePoints[merchantId]?.let { 200 to it } ?: (404 to "{}")
            "/orders/confirm" -> paid[JSONObject(body).optString("confirmToken")]
                ?.let { 200 to JSONObject().put("status", "paid").put("details", it).toString() }
                ?: (402 to """{"status":"unpaid"}""")
            "/events", "/crashes" -> 200 to "{}"
            else -> 404 to "{}"
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
