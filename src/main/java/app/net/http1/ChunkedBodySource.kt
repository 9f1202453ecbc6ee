package app.net.http1

import K5.p_2
import L5.b_2
import P5.e_2
import Y5.h_2
import java.io.IOException
import java.net.ProtocolException

/** Reads a chunked body; the `0` chunk ends it and is followed by trailers. */
internal class ChunkedBodySource(
    private val exchange: Exchange,
    private val url: p_2,
) : AbstractBodySource(exchange) {
    /**
     * -1 means no size line has been read yet. 0 means the current chunk is used up.
     */
    private var chunkRemaining = -1L
    private var hasMoreChunks = true

    override fun close() {
        if (closed) return
        if (hasMoreChunks) {
            var discarded = false
            try {
                // Tries to discard the remaining chunks through b_2.s with 100. If that fails or
                // throws, the connection is flagged and the exchange detached.
                discarded = b_2.s(this, 100)
            } catch (_: IOException) {
                // A failed discard counts as not discarded.
            }
            if (!discarded) {
                owner.connection.k()
                detach()
            }
        }
        closed = true
    }

    override fun d(sink: h_2, byteCount: Long): Long {
        check(!closed) { "closed" }
        if (!hasMoreChunks) return -1L

        // A chunk size line, then CRLF-framed bytes, then a CRLF: `4\r\nokay\r\n0\r\n\r\n`.
        if (chunkRemaining == 0L || chunkRemaining == -1L) {
            // After a finished chunk, this consumes the CRLF that ends its data before reading the
            // next size line.
            if (chunkRemaining != -1L) owner.source.C()
            try {
                chunkRemaining = owner.source.J()
                val extensions = owner.source.C().trim()
                // Rejects negative sizes and any text after the size that does not start with ';'.
                if (chunkRemaining < 0L ||
                    extensions.isNotEmpty() && !extensions.startsWith(";")
                ) {
                    throw ProtocolException(
                        "expected chunk size and optional extensions but was \"$chunkRemaining$extensions\"",
                    )
                }
            } catch (e: NumberFormatException) {
                throw ProtocolException(e.message)
            }

            // Last chunk: read the trailers, then detach.
            if (chunkRemaining == 0L) {
                hasMoreChunks = false
                exchange.trailers = exchange.headerReader.readHeaders()
                // Throws if the exchange has no client.
                val client = exchange.client!!
                e_2.b(client.j, url, exchange.trailers!!)
                detach()
            }

            // The chunk size line was valid but no data follows — the body is done.
            if (!hasMoreChunks) return -1L
        }

        // Reads at most byteCount bytes and never past the current chunk.
        val read = super.d(sink, minOf(byteCount, chunkRemaining))
        // EOF before the chunk's declared size is a protocol error.
        if (read == -1L) {
            owner.connection.k()
            val protocolException = ProtocolException("unexpected end of stream")
            detach()
            throw protocolException
        }
        chunkRemaining -= read
        return read
    }
}
