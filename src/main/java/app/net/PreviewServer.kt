package app.net

import app.remote.ui.ControllerFunctionAdapter
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

/**
 * The local end of a port preview: a loopback server on an ephemeral port. Each accepted connection
 * gets its own [PreviewTunnel] to the host's [port]; [openChannel] opens the tunnel's data channel,
 * then local bytes go to the host in [PreviewTunnel.forwardBytes] and the host's bytes come back
 * through the tunnel's onReady. [onEnded] hears each tunnel's end reason.
 */
internal class PreviewServer(
    private val port: Int,
    private val openChannel: suspend (PreviewTunnel) -> Unit,
    private val onEnded: (String) -> Unit,
) : AutoCloseable {
    /** The bound loopback socket; PreviewSession shows its local port. */
    class Listener(val socket: ServerSocket)

    val listener = Listener(ServerSocket(0, 50, InetAddress.getLoopbackAddress()))

    private val connections = Collections.synchronizedSet(HashSet<Socket>())

    @Volatile
    private var closed = false

    init {
        Thread({ acceptLoop() }, "preview-accept-$port").apply { isDaemon = true }.start()
    }

    private fun acceptLoop() {
        while (!closed) {
            val client = try {
                listener.socket.accept()
            } catch (e: IOException) {
                // close() ends the loop by closing the server socket.
                return
            }
            connections.add(client)
            Thread({ serve(client) }, "preview-stream-$port").apply { isDaemon = true }.start()
        }
    }

    private fun serve(client: Socket) {
        val output = try {
            client.getOutputStream()
        } catch (e: IOException) {
            closeClient(client)
            onEnded("local-closed")
            return
        }
        val tunnel = PreviewTunnel(
            port,
            { bytes ->
                runCatching { output.write(bytes); output.flush() }.isSuccess
            },
            ControllerFunctionAdapter { reason ->
                closeClient(client)
                onEnded(reason.toString())
            },
        )
        try {
            runBlocking { openChannel(tunnel) }
            if (!tunnel.awaitOpen()) return
            val input = client.getInputStream()
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) {
                    tunnel.fail("local-closed")
                    return
                }
                if (count > 0 && !tunnel.forwardBytes(count, buffer)) return
            }
        } catch (e: Exception) {
            tunnel.fail(if (e is IOException) "local-closed" else e.message ?: "open-failed")
        } finally {
            closeClient(client)
        }
    }

    private fun closeClient(client: Socket) {
        connections.remove(client)
        runCatching { client.close() }
    }

    /** Stops accepting and closes every open local connection; each tunnel then ends on its read. */
    override fun close() {
        closed = true
        runCatching { listener.socket.close() }
        val open = synchronized(connections) { connections.toList() }
        open.forEach(::closeClient)
    }
}
