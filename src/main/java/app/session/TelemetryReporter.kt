package app.session

import app.network.BoundRequestSender
import app.evlabex.SignalTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException
import account.UrlValidator
import app.endpoints.ServiceEndpoints
import java.net.URI

class TelemetryReporter(baseUrl: String) {
    val client: SignalTransport = BoundRequestSender()
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val retryPolicy = DelayContinuation()
    val endpointUrl: String = ServiceEndpoints.resolve("${baseUrl.trimEnd('/')}/v1/telemetry/session-quality")

    init {
        // The prefix match is case-sensitive, so a non-https base URL fails at construction (but for http on this
        // machine while the endpoints setting points the app here, UrlValidator.isLoopbackHttp).
        require(endpointUrl.startsWith("https://", false) || runCatching { UrlValidator.isLoopbackHttp(URI(endpointUrl)) }.getOrDefault(false)) { "session-quality-url" }
    }

    /** Posts one report; a timeout or any failure asks for a retry. */
    internal suspend fun send(report: String, token: String): SendOutcome =
        try {
            val response = withTimeout(10000L) { client.sendRequest("POST", endpointUrl, token, report, 10000) }
            Companion.outcomeFor(response.status)
        } catch (e: CancellationException) {
            // Cancellation of the caller is rethrown. Only the 10-second withTimeout expiry
            // becomes RETRY.
            if (e !is TimeoutCancellationException) throw e
            SendOutcome.RETRY
        } catch (e: Throwable) {
            SendOutcome.RETRY
        }

    companion object {
        fun outcomeFor(code: Int): SendOutcome = when {
            // 409 counts as delivered. Other 4xx and out-of-range codes are dropped, and only 5xx
            // is retried.
            code == 200 || code == 202 || code == 409 -> SendOutcome.DONE
            code in 400..499 -> SendOutcome.DROP
            code in 500..599 -> SendOutcome.RETRY
            else -> SendOutcome.DROP
        }
    }
}
