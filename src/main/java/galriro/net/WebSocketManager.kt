/*
 * Keeps one OkHttp WebSocket connection to a configured URL, registers the device id once the
 * socket opens, and publishes the connection state through a StateFlow. Both start and
 * restartWithNewData go through connectWebSocket. A failure schedules a single delayed retry on an
 * IO coroutine, and stop cancels that retry. A shared connection counter ties each socket's
 * listener to the attempt that created it, so only the newest attempt may reconnect.
 */
package galriro.net

import android.util.Log
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The constructor URL and id are used only by start; restartWithNewData connects with its own
 * arguments and leaves these properties unchanged.
 */
@Singleton
class WebSocketManager(val webSocketUrl: String, val deviceId: String) {
    private var webSocket: WebSocket? = null
    /**
     * A connect attempt that fails or times out reaches the listener as onFailure, which drives
     * the retry below.
     */
    private val client = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()

    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Holds at most one pending retry, because scheduleReconnect cancels the previous job before
     * launching a new one.
     */
    private var reconnectJob: Job? = null
    /** Counts connects and stops, so that the listener of a stopped or replaced socket schedules no reconnect. */
    @Volatile private var connection = 0

    /**
     * Starts as DISCONNECTED; collectors read it through the read-only status view.
     */
    private val _status = MutableStateFlow<WebSocketConnectionStatus>(WebSocketConnectionStatus.DISCONNECTED)
    val status: StateFlow<WebSocketConnectionStatus> = _status.asStateFlow()

    fun start() {
        Log.d("appdebug->WebSocketManager","🚀 Pokretanje WebSocket-a sa wsURL = $webSocketUrl & deviceID=$deviceId")
        connectWebSocket(webSocketUrl, deviceId)
    }

    /**
     * Stopping first bumps the counter and closes the old socket, so a later onFailure from that
     * socket cannot start a retry with the old URL.
     */
    fun restartWithNewData(wsUrl: String, deviceId: String) {
        Log.d("appdebug->WebSocketManager","♻️ Restart WebSocket-a sa novim podacima wsURL = $wsUrl & deviceID=$deviceId")
        stop()  // Prekidamo trenutnu vezu
        connectWebSocket(wsUrl, deviceId) // Povezujemo se ponovo sa novim vrednostima
    }

    private fun connectWebSocket(webSocketUrl: String, deviceId: String) {
        val regexWSUrl = """^(ws|wss)://[\w.-]+(?:\.[\w.-]+)*(:\d+)?(/.*)?$""".toRegex()
        // Each attempt captures its own number. After start and then stop, connection is 2 while
        // this listener holds 1, so its failure is ignored.
        val thisConnection = ++connection
        // CONNECTING is set before validation, so invalid input passes through CONNECTING to
        // DISCONNECTED without any network call or retry.
        _status.value = WebSocketConnectionStatus.CONNECTING
        if (regexWSUrl.matches(webSocketUrl) && deviceId.isNotEmpty())
        {
            val request = Request.Builder()
                .url(webSocketUrl)
                .build()
            // The field points at the most recently created socket, and stop closes only that one.
            webSocket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    _status.value = WebSocketConnectionStatus.CONNECTED
                    Log.d("appdebug->WebSocketManager","✅ WebSocket povezan na $webSocketUrl")
                    // JSONObject.quote adds the surrounding quotes and escapes the id, so the
                    // message stays valid JSON whatever text the id holds.
                    val registerMessage = """
                    {
                        "type": "register",
                        "deviceId": ${JSONObject.quote(deviceId)}
                    }
                """.trimIndent()
                    webSocket.send(registerMessage)
                    Log.d("appdebug->WebSocketManager","📡 Poslata registracija sa deviceId: $deviceId")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    Log.d("appdebug->WebSocketManager","📩 Primljena poruka: $text")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    _status.value = WebSocketConnectionStatus.DISCONNECTED
                    Log.w("appdebug->WebSocketManager","⚠️ WebSocket greška!", t)
                    // Only the latest connection retries, with the URL and id it was made with.
                    if (thisConnection == connection) scheduleReconnect(webSocketUrl, deviceId) // Ponovno povezivanje
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d("appdebug->","🔴 WebSocket se zatvara: $reason")
                    _status.value = WebSocketConnectionStatus.DISCONNECTED
                    // Answers the server's close frame with the normal close code 1000 so the
                    // closing handshake can finish and onClosed follows.
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d("appdebug->","🔴 WebSocket zatvoren: $reason")
                    _status.value = WebSocketConnectionStatus.DISCONNECTED
                }
            })
        }
        else{
            if (!regexWSUrl.matches(webSocketUrl)) {
                Log.w("appdebug->WebSocketManager","⚠️ Pogrešan format WebSocket URL-a: $webSocketUrl")
            }
            if (deviceId.isEmpty()) {
                Log.w("appdebug->WebSocketManager","⚠️ Prazan deviceId")
            }
            _status.value = WebSocketConnectionStatus.DISCONNECTED
        }
    }

    /**
     * Waits 5 seconds and then reruns connectWebSocket, which takes a new counter value, so a
     * retry that fails again schedules its own retry.
     */
    private fun scheduleReconnect(webSocketUrl: String, deviceId: String) {
        reconnectJob?.cancel()
        reconnectJob = coroutineScope.launch {
            Log.d("appdebug->WebSocketManager","🔄 Pokušaj ponovnog povezivanja za 5 sekundi...")
            delay(5000) // Sačekaj 5 sekundi pre novog pokušaja
            connectWebSocket(webSocketUrl, deviceId)
        }
    }


    fun stop() {
        Log.d("appdebug->WebSocketManager","🔴 Zatvaranje WebSocket veze...")
        reconnectJob?.cancel() // Blokira eventualno ponovno povezivanje
        // Invalidates every listener created so far, so a failure that arrives during or after the
        // close schedules no retry.
        connection++
        _status.value = WebSocketConnectionStatus.DISCONNECTED
        webSocket?.close(1000, "Goodbye!")
    }

    /**
     * Each state carries a readable label in displayValue alongside its enum name.
     */
    enum class WebSocketConnectionStatus(val displayValue: String) {
        CONNECTED(displayValue = "POVEZAN"),
        DISCONNECTED(displayValue = "NIJE POVEZAN"),
        CONNECTING(displayValue = "POVEZIVANJE")
    }
}
