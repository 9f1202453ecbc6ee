package app.session

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.network.*
import app.remote.ui.*
import app.util.*
import ui.tint.*
import java.net.Proxy
import java.net.Socket

/**
 * Binds HTTP traffic to the selected network when enabled and reports whether the
 * network the monitor started on is still usable and unchanged.
 */
internal class NetworkMonitor(
    application: Application,
    private val enabled: Boolean,
    private val config: ControllerViewModelActions,
    private val listener: ClearIfMatchLambda,
) {
    private val connectivityManager = application.applicationContext.getSystemService(
        ConnectivityManager::class.java,
    )
    private val probe = BoundRequestSender(application, 0)
    /**
     * A network is selected only when enabled; null means no direct route.
     */
    private val transportInfo = if (enabled) probe.selectNetwork() else null
    /**
     * Without a direct route the system default network at construction is tracked instead.
     */
    private val network: Network? = transportInfo?.network
        ?: connectivityManager?.activeNetwork
    /**
     * Baseline for isSnapshotUnchanged, captured once at construction.
     */
    private val initialSnapshot = captureSnapshot(transportInfo)
    val hasDirectRoute = transportInfo != null
    val usesSystemFallback = enabled && transportInfo == null
    /**
     * Any transport other than "ethernet" or "wifi" counts as DIRECT_CELLULAR.
     */
    private val mode = when {
        !enabled -> RouteState.DISABLED
        transportInfo == null -> RouteState.SYSTEM_FALLBACK
        else -> when (transportInfo.transport) {
            "ethernet" -> RouteState.DIRECT_ETHERNET
            "wifi" -> RouteState.DIRECT_WIFI
            else -> RouteState.DIRECT_CELLULAR
        }
    }
    private val fallbackProbe = if (transportInfo != null) {
        BoundRequestSender(
            SignalHeader(
                transportInfo,
                0,
            ),
        )
    } else {
        BoundRequestSender(4)
    }
    private val client = buildClient()
    private val keptCallback = NoticeMessage(
        this::registerKeptNetworkCallback,
    )
    private val networkCallback = if (transportInfo != null) {
        NetworkLossMonitor(this, 0, transportInfo)
    } else {
        null
    }
    /**
     * Volatile so the checks see a shutdown made on another thread.
     */
    @Volatile private var closed = false

    init {
        val callback = networkCallback
        val connectivity = connectivityManager
        // Loss is watched only for a direct route. If registration throws, shutdown releases what
        // was already built before rethrowing.
        if (callback != null && connectivity != null) {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            try {
                connectivity.registerNetworkCallback(request, callback)
            } catch (throwable: Throwable) {
                shutdown()
                throw throwable
            }
        }
    }

    private fun buildClient(): HttpClient {
        return HttpClient(
            ClientBuilder().apply {
                interval = HttpUtil.checkDuration(20L, "interval")
                timeout = HttpUtil.checkDuration(8L, "timeout")
                retryOnFailure = false
                transportInfo?.let { route ->
                    val expectedFactory = route.network.socketFactory
                    // The bound network's factory must create plain sockets, not SSL ones.
                    require(value = expectedFactory !is javax.net.ssl.SSLSocketFactory) {
                        "socketFactory instanceof SSLSocketFactory"
                    }
                    // Each setting that differs from the builder's current one clears cache.
                    if (expectedFactory != socketFactory) cache = null
                    socketFactory = expectedFactory
                    val boundDns = AtomicCounterHolder(
                        29,
                        route,
                    )
                    if (boundDns != dns) cache = null
                    dns = boundDns
                    // NO_PROXY keeps traffic on the bound network.
                    val directProxy = Proxy.NO_PROXY
                    if (directProxy != proxy) cache = null
                    proxy = directProxy
                }
            },
        )
    }

    /**
     * Returns an unregister function, or a no-op without ConnectivityManager. Unregister errors
     * are swallowed so a late or repeated call is harmless.
     */
    private fun registerKeptNetworkCallback(onAvailable: () -> Unit): () -> Unit {
        val connectivity = connectivityManager ?: return {}
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onAvailable()
            }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        return { runCatching { connectivity.unregisterNetworkCallback(callback) } }
    }

    /**
     * False after shutdown or on any error. Validation is always required. A direct route must
     * also be NOT_VPN. Otherwise the tracked network's VPN status must match the active network's.
     */
    fun isNetworkUsable(): Boolean {
        if (closed) return false
        return runCatching {
            val activeNetwork = connectivityManager?.activeNetwork
            val capabilities = connectivityManager?.getNetworkCapabilities(
                network ?: return false,
            )
                ?: return false
            val activeCapabilities = activeNetwork?.let { network ->
                connectivityManager?.getNetworkCapabilities(network)
            }
            val vpnAllowed = transportInfo != null ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ==
                (activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true)

            vpnAllowed &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                (transportInfo == null ||
                    capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                    ))
        }.getOrDefault(defaultValue = false)
    }

    /**
     * Repeat calls return early. Order: unregister callbacks, cancel calls, close idle
     * connections, then stop the executor.
     */
    fun shutdown() {
        if (closed) return
        closed = true
        networkCallback?.let { callback ->
            runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
        }
        // The lock and released flag make the kept unregister run at most once.
        synchronized(keptCallback) {
            if (!keptCallback.released) {
                keptCallback.released = true
                keptCallback.unregister?.invoke()
                keptCallback.unregister = null
            }
        }
        // Cancel every queued and running call.
        val dispatcher = client.dispatcher
        // Holding the dispatcher lock keeps its queues from changing while they are walked.
        synchronized(dispatcher) {
            for (asyncCall in dispatcher.readyAsyncCalls) {
                asyncCall.call.cancel()
            }
            for (asyncCall in dispatcher.runningAsyncCalls) {
                asyncCall.call.cancel()
            }
            for (call in dispatcher.runningSyncCalls) {
                call.cancel()
            }
        }
        // Close pooled connections that no call is using.
        val pool = client.connectionPool.pool
        val iterator = pool.connections.iterator()
        while (iterator.hasNext()) {
            val connection = iterator.next()
            // Only connections with no calls are removed. noNewExchanges blocks reuse, and the
            // socket is closed after the lock is released.
            val socket: Socket? = synchronized(connection) {
                if (connection.calls.isEmpty()) {
                    iterator.remove()
                    connection.noNewExchanges = true
                    connection.socket!!
                } else {
                    null
                }
            }
            if (socket != null) {
                HttpUtil.closeQuietly(socket)
            }
        }
        // The cleanup queue is cancelled only when no connection remains.
        if (pool.connections.isEmpty()) {
            pool.cleanupQueue.cancelAll()
        }
        client.dispatcher.executorService().shutdown()
    }

    /**
     * Transports are de-duplicated sorted names. They are null when there is no active network or
     * the lookup throws.
     */
    private fun captureSnapshot(selection: SelectedNetwork?): KernelRouteIdentity {
        val active = connectivityManager?.activeNetwork
        val transports = active?.let { network ->
            runCatching {
                connectivityManager?.getNetworkCapabilities(network)
                    ?.let { capabilities ->
                        transportNames
                            .filter { (transport, _) -> capabilities.hasTransport(transport) }
                            .map { (_, name) -> name }
                            .joinDistinctSorted()
                    }
            }.getOrNull()
        }

        return KernelRouteIdentity(
            physicalHandle = selection?.network?.networkHandle,
            systemHandle = active?.networkHandle,
            systemTransport = transports,
        )
    }

    /**
     * With a direct route at start, only physical handles are compared. Otherwise a new physical
     * handle or no initial system handle means changed. A same system handle, or a different
     * network with the same non-empty transport string such as "wifi", counts as unchanged.
     */
    fun isSnapshotUnchanged(): Boolean {
        if (closed) return false
        return runCatching {
            val initial = initialSnapshot
            val current = captureSnapshot(if (enabled) probe.selectNetwork() else null)
            initial.systemTransport.let { transport ->
                initial.physicalHandle?.let { it == current.physicalHandle } ?: when {
                    current.physicalHandle != null -> false
                    initial.systemHandle == null -> false
                    initial.systemHandle == current.systemHandle -> true
                    !transport.isNullOrEmpty() &&
                        transport == current.systemTransport -> true
                    else -> false
                }
            }
        }.getOrDefault(defaultValue = false)
    }

    private companion object {
        val transportNames = listOf(
            NetworkCapabilities.TRANSPORT_WIFI to "wifi",
            NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
            NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
            NetworkCapabilities.TRANSPORT_VPN to "vpn",
            NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
        )
    }
}
