/*
 * Stand-in for the stats back end, an outside server: a small HTTP server on this machine with the
 * two endpoints the library calls. POST /config answers the "command.config" request with
 * config-params (a cgid derived from the request's clid and package, and this server's own batch
 * size and intervals); POST /stats reads the gzip body and keeps the events it got. Every answer is
 * computed from the request. The host part (tests, example) starts it and points the library's
 * "pelririx.stats.server" setting at it; it is not part of the library.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class StatsBackEnd(
    private val logBatch: Int = 50,
    private val configIntervalHours: Int = 8,
    private val statsIntervalHours: Int = 8,
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The config commands received, in order. */
    val configRequests = CopyOnWriteArrayList<JSONObject>()

    /** The events of every accepted stats request, in order. */
    val events = CopyOnWriteArrayList<JSONObject>()

    /** The base URL the library's setting takes, such as http://127.0.0.1:40123. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/config") { answer(it, config(read(it).getJSONObject("command").getJSONObject("config"))) }
        server.createContext("/stats") { answer(it, stats(read(it).getJSONObject("stats"))) }
        server.createContext("/") { answer(it, JSONObject().put("ret", 404).put("message", "no such endpoint"), 404) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun config(request: JSONObject): JSONObject {
        configRequests.add(request)
        val missing = listOf("acid", "apid", "clid").filter { request.optString(it).isBlank() }
        val config = if (missing.isNotEmpty()) {
            JSONObject().put("ret", 3).put("message", "missing ${missing.joinToString()}")
        } else {
            val cgid = UUID.nameUUIDFromBytes("${request.getString("clid")}/${request.optString("package")}".toByteArray())
            JSONObject().put("ret", 0).put("config-params", JSONObject()
                .put("cgid", "cg-$cgid")
                .put("log_batch", logBatch)
                .put("config_request_interval", configIntervalHours)
                .put("stats_request_interval", statsIntervalHours))
        }
        return JSONObject().put("command", JSONObject().put("config", config))
    }

    private fun stats(request: JSONObject): JSONObject {
        val received = request.optJSONArray("events")
        return when {
            request.optString("cgid").isBlank() -> JSONObject().put("ret", 2).put("message", "no cgid")
            received == null || received.length() == 0 -> JSONObject().put("ret", 4).put("message", "no events")
            else -> {
                for (i in 0 until received.length()) events.add(received.getJSONObject(i))
                JSONObject().put("ret", 0).put("events_received", received.length())
            }
        }
    }

    private fun read(exchange: HttpExchange): JSONObject {
        val body = exchange.requestBody.let {
            if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it
        }
        return JSONObject(body.use { String(it.readBytes(), Charsets.UTF_8) })
    }

    private fun answer(exchange: HttpExchange, json: JSONObject, status: Int = 200) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
