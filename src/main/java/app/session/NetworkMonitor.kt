/*
 * Builds an OkHttp client whose sockets, DNS and proxy are tied to a network chosen by
 * BoundRequestSender when the monitor is enabled; with no selection the client uses system
 * defaults. Construction also records a route snapshot and, if a network was selected, registers a
 * NetworkLossMonitor for internet-capable non-VPN networks. Callers then poll isNetworkUsable and
 * isSnapshotUnchanged, and both return false after shutdown. Properties initialise in declaration
 * order, so each one that reads another must stay below it.
 */
package app.session

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.network.*
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * Binds HTTP traffic to the selected network when enabled and reports whether the
 * network the monitor started on is still usable and unchanged.
 */
internal class NetworkMonitor(
    application: Application,
    private val enabled: Boolean,
    /** Told why the selected route was lost (NetworkLossMonitor). */
    internal val config: (RouteLossReason) -> Any?,
    /** Called when the selected route is gone (physically lost or moved behind a VPN). */
    private val listener: () -> Any?,
) {
    val events get() = config

    fun onRouteLost() {
        listener()
    }

    private val connectivityManager = application.applicationContext.getSystemService(
        ConnectivityManager::class.java,
    )
    private val probe = BoundRequestSender(application)
    /**
     * Selection is tried only when enabled; a null result means no direct route, which sets
     * hasDirectRoute, usesSystemFallback and mode below.
     */
    private val transportInfo = if (enabled) probe.selectNetwork() else null
    /**
     * Falls back to the system's active network, so isNetworkUsable still has a network to inspect
     * in fallback or disabled mode.
     */
    private val network: Network? = transportInfo?.network
        ?: connectivityManager?.activeNetwork
    /**
     * Taken once here; isSnapshotUnchanged compares every later snapshot against it, so it must
     * stay below connectivityManager, which captureSnapshot reads.
     */
    private val initialSnapshot = captureSnapshot(transportInfo)
    val hasDirectRoute = transportInfo != null
    val usesSystemFallback = enabled && transportInfo == null
    /**
     * Example: enabled with transport "wifi" gives DIRECT_WIFI; any transport other than
     * "ethernet" or "wifi" gives DIRECT_CELLULAR.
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
            ConnectionOpener(
                transportInfo.network::openConnection,
            ),
        )
    } else {
        BoundRequestSender()
    }
    /**
     * Must stay below transportInfo: buildClient reads it, and declared earlier it would still be
     * null, giving an unbound client.
     */
    val client = buildClient()
    private val keptCallback = KeptNetworkCallback(
        this::registerKeptNetworkCallback,
    )
    private val networkCallback = if (transportInfo != null) {
        NetworkLossMonitor(this, 0, transportInfo)
    } else {
        null
    }
    /**
     * Volatile so the threads that poll the check methods see the write made by shutdown.
     */
    @Volatile var closed = false
        private set

    init {
        val callback = networkCallback
        val connectivity = connectivityManager
        if (callback != null && connectivity != null) {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            try {
                connectivity.registerNetworkCallback(request, callback)
            } catch (throwable: Throwable) {
                // Releases whatever is already set up, including the client, before the
                // registration error reaches the caller.
                shutdown()
                throw throwable
            }
        }
    }

    /** The 8 s "timeout" is read as the connect timeout (a guess: OkHttp names all four timeouts so). */
    private fun buildClient(): OkHttpClient {
        return OkHttpClient.Builder().apply {
                pingInterval(20L, TimeUnit.SECONDS)
                connectTimeout(8L, TimeUnit.SECONDS)
                // With retries off, a failed connect reaches the caller as an error and OkHttp
                // does not retry it silently.
                retryOnConnectionFailure(false)
                transportInfo?.let { route ->
                    // The bound network's factory must create plain sockets, not SSL ones
                    // (OkHttp refuses an SSLSocketFactory here).
                    socketFactory(route.network.socketFactory)
                    // Names resolve on the selected network rather than on the system default,
                    // matching the bound socket factory.
                    dns(object : Dns {
                        override fun lookup(hostname: String) = route.network.getAllByName(hostname).toList()
                    })
                    // Ignores any system proxy, so traffic does not leave the bound network
                    // through a proxy route.
                    proxy(Proxy.NO_PROXY)
                }
            }.build()
    }

    /**
     * Returns a function that unregisters the callback; with no ConnectivityManager it returns a
     * no-op, so the result can always be invoked, and unregister errors are swallowed.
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
     * Returns false when closed, when there is no network or capabilities, or on any exception. It
     * also needs VALIDATED, and NOT_VPN when a network was selected. In fallback, the watched
     * network and the active network must agree on VPN transport: a non-VPN network while a VPN is
     * active gives false.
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

    fun shutdown() {
        if (closed) return
        closed = true
        networkCallback?.let { callback ->
            runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
        }
        // The lock keeps the released check and the unregister call together, so the unregister
        // function runs at most once even if shutdown overlaps.
        synchronized(keptCallback) {
            if (!keptCallback.released) {
                keptCallback.released = true
                keptCallback.unregister?.invoke()
                keptCallback.unregister = null
            }
        }
        // Cancel every queued and running call, then close the pooled connections that no call is using.
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
        // After the executor stops, the client cannot run new asynchronous calls, so this monitor
        // cannot be reused.
        client.dispatcher.executorService.shutdown()
    }

    /**
     * Records the selected network's handle, the active network's handle, and the active network's
     * known transport names joined by SessionValidator; a failed capability lookup leaves the
     * transports null.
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
                            .let { SessionValidator.joinDistinctSorted(ArrayList(it)) }
                    }
            }.getOrNull()
        }

        return KernelRouteIdentity(
            physicalHandle = selection?.network?.networkHandle,
            systemHandle = active?.networkHandle,
            systemTransport = transports,
        )
    }

    fun isSnapshotUnchanged(): Boolean {
        if (closed) return false
        return runCatching {
            val initial = initialSnapshot
            // Selects the network again on each call when enabled, so a new selection counts as a
            // change.
            val current = captureSnapshot(if (enabled) probe.selectNetwork() else null)
            // With an initial physical handle, the result is only whether the current one equals
            // it. Otherwise the result is false if a physical handle has appeared or there was no
            // system handle, and true for the same system handle or for equal non-empty
            // transports. Example: handle 100 "wifi", then handle 200 "wifi", gives true.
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
        /**
         * Transports not listed here never appear in a snapshot's transport value.
         */
        val transportNames = listOf(
            NetworkCapabilities.TRANSPORT_WIFI to "wifi",
            NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
            NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
            NetworkCapabilities.TRANSPORT_VPN to "vpn",
            NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
        )
    }
}

/**
 * The kept default-network callback of a [NetworkMonitor]: [register] installs it and returns its
 * unregister function; [released] makes that run at most once.
 */
internal class KeptNetworkCallback(val register: (onAvailable: () -> Unit) -> () -> Unit) {
    /**
     * Read and written only under this object's monitor, in shutdown.
     */
    var released = false
    var unregister: (() -> Unit)? = null
}
