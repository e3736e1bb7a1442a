/*
 * Upgrades every request to a web socket with one shared listener, which records text messages and
 * answers a peer's close with code 1000.
 */
package galriro.net.standin

import java.net.InetAddress
import java.util.Collections
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the kiosk web socket server, which cannot be had here: on 127.0.0.1 it accepts web
 * socket connections (okhttp's MockWebServer) and keeps every text message a device sends in
 * [messages].
 */
class WebSocketStandInServer(port: Int = 0) : AutoCloseable {
    val messages: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = MockWebServer()

    /** The URL for the app's WebSocket URL setting. */
    val url: String get() = "ws://127.0.0.1:${server.port}/"

    init {
        val listener = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                messages.add(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    override fun close() = server.shutdown()
}
