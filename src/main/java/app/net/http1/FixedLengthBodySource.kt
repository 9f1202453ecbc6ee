package app.net.http1

import L5.b_2
import Y5.h_2
import java.io.IOException
import java.net.ProtocolException

/** Reads a body of a known length. */
internal class FixedLengthBodySource(
    private val exchange: Exchange,
    private var remaining: Long,
) : AbstractBodySource(exchange) {
    init {
        // An empty body is detached at once, before any read.
        if (remaining == 0L) detach()
    }

    override fun close() {
        if (closed) return
        // Closing with bytes left tries to discard them. If the discard fails, the connection is
        // flagged and the exchange detached.
        if (remaining != 0L) {
            var discarded = false
            try {
                discarded = b_2.s(this, 100)
            } catch (_: IOException) {
                // A failed discard counts as not discarded.
            }
            if (!discarded) {
                exchange.connection.k()
                detach()
            }
        }
        closed = true
    }

    override fun d(sink: h_2, byteCount: Long): Long {
        check(!closed) { "closed" }
        if (remaining == 0L) return -1L

        // Reads at most byteCount bytes and never past the declared length.
        val read = super.d(sink, minOf(remaining, byteCount))
        if (read == -1L) {
            exchange.connection.k()
            val protocolException = ProtocolException("unexpected end of stream")
            detach()
            throw protocolException
        }

        remaining -= read
        // Detaches as soon as the last byte arrives, without waiting for close.
        if (remaining == 0L) detach()
        return read
    }
}
