/*
 * Keeps a millisecond offset that now() adds to the system time, updated from server Date headers.
 */
package app.network

import java.net.HttpURLConnection
import java.time.Instant
import java.util.Locale

/**
 * Ajusta el desfase del reloj solo cuando una cabecera Date sin Age llega
 * por HTTPS desde un host de confianza; el reloj del sistema no se modifica.
 */
object ServerClock {
    private val trustedHosts = setOf("sync.app.example")
    private val offsetState = ClockOffset()

    fun now(): Instant {
        val offsetMs = offsetState.offset
        return if (offsetMs == 0L) Instant.now() else Instant.now().plusMillis(offsetMs)
    }

    internal fun updateOffset(connection: HttpURLConnection) {
        val receivedAtMs = System.currentTimeMillis()
        // Each return inside runCatching leaves updateOffset without changing the offset, and
        // exceptions are swallowed the same way.
        runCatching {
            val url = connection.url
            val protocol = url?.protocol
            val host = url?.host
            // URL.port is -1 when the URL names no port, so both that case and an explicit 443
            // pass.
            val port = url?.port ?: -1
            if (protocol != "https" || host == null) return
            val serverHost = host.lowercase(Locale.ROOT)
            if (serverHost !in trustedHosts || !(port == -1 || port == 443)) return
            if (connection.getHeaderField("Age") != null) return
            val serverDateMs = connection.getHeaderFieldDate("Date", 0L)
                .takeIf { it > 0L }
            // Example: a Date 10,000 ms ahead of receipt gives 10,500, while any skew under 3,000
            // ms gives 0.
            val nextOffsetMs = serverDateMs
                ?.takeIf { receivedAtMs > 0L }
                ?.let { it + 500L - receivedAtMs }
                ?.let { if (kotlin.math.abs(it) >= 3_000L) it else 0L }
                ?: return
            synchronized(offsetState) {
                // A stored 10,500 therefore falls back to 0 when a later response shows only small
                // skew.
                if (kotlin.math.abs(nextOffsetMs - offsetState.offset) >= 3_000L) {
                    offsetState.offset = nextOffsetMs
                }
            }
        }
    }
}
