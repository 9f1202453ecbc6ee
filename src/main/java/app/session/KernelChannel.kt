package app.session

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The signalling channel to the session broker: one WebSocket that carries signed kernel messages as JSON text.
 * Each message that arrives goes to [incoming]; [closed] completes when the socket closes or fails, and
 * [connected] is true from its opening until then.
 */
class KernelChannel(client: OkHttpClient, request: Request) {
    val incoming = Channel<JsonObject>(Channel.UNLIMITED)
    val closed = CompletableDeferred<Unit>()

    @Volatile
    var connected = false
        private set

    private val socket: WebSocket = client.newWebSocket(request, object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            connected = true
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // A message that is not a JSON object is dropped.
            runCatching { Json.parseToJsonElement(text).jsonObject }.onSuccess { incoming.trySend(it) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            finish()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = finish()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = finish()
    })

    private fun finish() {
        connected = false
        incoming.close()
        closed.complete(Unit)
    }

    /** Sends one signed message; fails with kernel-signal-not-sent when the socket is closed or its queue full. */
    fun send(message: JsonObject) {
        check(socket.send(message.toString())) { "kernel-signal-not-sent" }
    }

    /** Closes the socket with a normal close. */
    fun close(reason: String) {
        socket.close(1000, reason)
        finish()
    }
}
