package app.network

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Reports the default network's reachability into a flow (DeviceRefreshCoroutine.observeNetwork): the state at the
 * start, then one for each change, until the flow's collector stops.
 */
internal class NetworkStateMonitor(private val application: Application) {
    suspend fun observe(scope: ProducerScope<ControllerNetworkState>) {
        val manager = application.getSystemService(ConnectivityManager::class.java)
        fun report(network: Network?) {
            scope.trySend(stateOf(network, network?.let { manager?.getNetworkCapabilities(it) }))
        }
        report(manager?.activeNetwork)
        if (manager == null) {
            scope.awaitClose()
            return
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = report(network)
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = report(network)
            override fun onLost(network: Network) = report(null)
        }
        manager.registerDefaultNetworkCallback(callback)
        scope.awaitClose { manager.unregisterNetworkCallback(callback) }
    }

    private fun stateOf(network: Network?, capabilities: NetworkCapabilities?) = ControllerNetworkState(
        available = network != null && capabilities != null,
        networkId = network?.toString(),
        transport = when {
            capabilities == null -> "none"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        },
        internetValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
    )
}
