/*
 * Routes each signal request either through a network picked by directSender or through a fallback
 * sender, and records the path taken in routeState. When direct routing is enabled and a network
 * is found, a new sender is built for that request around a connection opener bound to the
 * network.
 */
package app.network

import android.app.Application
import app.evlabex.PublicSignalHttpResponse
import app.evlabex.SignalTransport
import app.session.ConnectionOpener

/**
 * Cada intento resuelve la red objetivo. Si no hay ninguna, usa el
 * fallback del sistema (SYSTEM_FALLBACK); si el envío directo falla,
 * reporta DIRECT_FAILED.
 *
 * [enabledCheck] is a value provider (app.remote.ui.StateProvider's shape); only `true` enables direct routing.
 */
class NetworkRouter(
    context: Application,
    private val enabledCheck: () -> Any?,
) : SignalTransport {
    private val directSender = BoundRequestSender(context = context)
    private val fallbackSender = BoundRequestSender()

    @Volatile
    var routeState: RouteState = RouteState.IDLE
        private set

    override suspend fun sendRequest(
        method: String,
        target: String,
        token: String,
        bodyJson: String?,
        timeoutMs: Int,
    ): PublicSignalHttpResponse = if (enabledCheck() != true) {
        routeState = RouteState.DISABLED
        fallbackSender.sendRequest(method, target, token, bodyJson, timeoutMs)
    } else {
        val selected = directSender.selectNetwork()
        if (selected == null) {
            routeState = RouteState.SYSTEM_FALLBACK
            fallbackSender.sendRequest(method, target, token, bodyJson, timeoutMs)
        } else {
            // Any transport name other than ethernet or wifi is reported as DIRECT_CELLULAR. The
            // state is set before sending, so a reader sees the route in use while the request
            // runs.
            routeState = when (selected.transport) {
                "ethernet" -> RouteState.DIRECT_ETHERNET
                "wifi" -> RouteState.DIRECT_WIFI
                else -> RouteState.DIRECT_CELLULAR
            }
            val opener = ConnectionOpener { endpoint -> selected.withConnection(endpoint) }
            runCatching {
                BoundRequestSender(opener)
                    .sendRequest(method, target, token, bodyJson, timeoutMs)
            }.getOrElse { error ->
                routeState = RouteState.DIRECT_FAILED
                // A failed direct send is not retried on the fallback sender, and the caller gets
                // the original exception.
                throw error
            }
        }
    }
}
