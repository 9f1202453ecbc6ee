package app.net.http1

import Y5.h_2
import Y5.m_2
import Y5.x
import Y5.z_2
import java.io.IOException

/** Reads from [owner]'s source; [detach] swaps out the timeout and marks the exchange closed. */
@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
internal abstract class AbstractBodySource(val owner: Exchange) : x {
    var closed = false

    /** Moves [owner] from state 5 to 6 and clears the forwarded timeout; does nothing once it is 6. */
    fun detach() {
        val exchange = owner
        val state = exchange.state
        // Repeated detach calls do nothing. Any state other than 5 or 6 throws.
        if (state == 6) return
        check(state == 5) { "state: ${exchange.state}" }
        // The old delegate is kept so a() and b() run on it after z_2.d takes its place.
        val oldDelegate = timeout.e
        timeout.e = z_2.d
        oldDelegate.a()
        oldDelegate.b()
        exchange.state = 6
    }

    override fun d(sink: h_2, byteCount: Long): Long {
        try {
            return owner.source.d(sink, byteCount)
        } catch (e: IOException) {
            // On a read failure, k() flags the connection and the exchange is detached before the
            // exception is rethrown.
            owner.connection.k()
            detach()
            throw e
        }
    }

    /** Forwards to the source's timeout until [detach] replaces it. */
    val timeout: m_2 = m_2().also { it.e = owner.source.f() }

    override fun f(): z_2 = timeout
}
