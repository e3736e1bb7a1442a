/*
 * Runs a loopback HTTP server that records each posted JSON object and answers 200 with no body.
 */
package galriro.net.standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

/**
 * Stand-in for the Lazarus server, which cannot be had here: on 127.0.0.1 it takes the JSON that
 * the app posts (an event with its user) at /lazarus/, keeps it in [received] and answers 200.
 */
class LazarusStandInServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val received: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    /** The base URL for the app's Lazarus URL setting. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/lazarus/"

    init {
        server.createContext("/lazarus/") { exchange ->
            exchange.use {
                received.add(JsonParser.parseString(it.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject)
                it.sendResponseHeaders(200, -1)
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
