package app.network

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.evlabex.PublicSignalHttpResponse
import app.evlabex.SignalTransport
import app.network.HttpBodyReader.Companion.readBody
import app.session.ConnectionOpener
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends public signalling requests over HttpURLConnection on the system's default route. With a
 * context it can also pick a validated, non-VPN network for direct routing (selectNetwork).
 */
class BoundRequestSender(
    private val context: Application? = null,
    private val opener: ConnectionOpener? = null,
) : SignalTransport {
    /** Sends every request through connections that [opener] opens (NetworkRouter: on its selected network). */
    constructor(opener: ConnectionOpener) : this(null, opener)

    override suspend fun sendRequest(
        method: String,
        target: String,
        token: String,
        bodyJson: String?,
        timeoutMs: Int,
    ): PublicSignalHttpResponse = withContext(Dispatchers.IO) {
        val endpoint = URL(target)
        val connection = (opener?.open(endpoint) ?: endpoint.openConnection()) as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            // Requests made before a token exists (the device access challenge) carry none.
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (bodyJson != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(bodyJson.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            ServerClock.updateOffset(connection)
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            PublicSignalHttpResponse(
                status = status,
                body = HttpBodyReader().readBody(stream),
                authorizationEventWaitSupported =
                    connection.getHeaderField(AUTHORIZATION_EVENT_WAIT_HEADER) == "1",
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The first validated, non-VPN internet network, ethernet before wifi before cellular; null
     * without a context or when none qualifies.
     */
    internal fun selectNetwork(): SelectedNetwork? {
        val manager = context?.getSystemService(ConnectivityManager::class.java) ?: return null
        val candidates = manager.allNetworks.mapNotNull { network ->
            val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
            val transport = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> return@mapNotNull null
            }
            val candidate = NetworkCandidate(
                hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                notVpn = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
                transport = transport,
            )
            if (candidate.hasInternet && candidate.validated && candidate.notVpn) SelectedNetwork(network, transport) else null
        }
        return listOf("ethernet", "wifi", "cellular").firstNotNullOfOrNull { kind -> candidates.firstOrNull { it.transport == kind } }
    }

    private companion object {
        const val AUTHORIZATION_EVENT_WAIT_HEADER = "Authorization-Event-Wait"
    }
}
