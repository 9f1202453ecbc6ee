package lan

import java.nio.ByteBuffer
import org.webrtc.DataChannel
import standin.LanHost

/**
 * One data channel of a session, carried straight to the host stand-in as its transport would: the session kernel's
 * service lane ("codow-kernel-service-v1", answered by [LanHost.kernelService]) or a stream the host serves
 * ([LanHost.openDataChannel]: preview streams, desktop sound), which the host starts once the app listens.
 */
class HostChannel(private val host: LanHost, private val label: String) : DataChannel(0L) {
    @Volatile private var observer: Observer? = null
    @Volatile private var open = true
    @Volatile private var stream: LanHost.ChannelStream? = null

    private fun deliver(binary: Boolean, data: ByteArray) {
        if (open) observer?.onMessage(Buffer(ByteBuffer.wrap(data), binary))
    }

    override fun registerObserver(observer: Observer) {
        this.observer = observer
        if (label != "codow-kernel-service-v1" && stream == null) stream = host.openDataChannel(label) { binary, data -> deliver(binary, data) }
    }

    override fun unregisterObserver() {
        observer = null
    }

    override fun label(): String = label

    override fun state(): State = if (open) State.OPEN else State.CLOSED

    override fun bufferedAmount(): Long = 0L

    override fun send(buffer: Buffer): Boolean {
        if (!open) return false
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        if (label == "codow-kernel-service-v1") deliver(false, host.kernelService(String(bytes)).toByteArray())
        else stream?.onMessage(buffer.binary, bytes)
        return true
    }

    override fun close() {
        open = false
        stream?.close()
    }

    override fun dispose() = Unit
}
