package discovery

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The LAN hosts that discovery hears (the controller's host session): each heard announcement is an event, and a
 * refresh listens for a while. Actions on it run one at a time ([execute]).
 */
class LanHostSession(private val discovery: LanDiscovery) {
    private val heard = MutableSharedFlow<DiscoveredHost>(extraBufferCapacity = 64)

    /** Every host that a refresh hears, as it is heard. */
    val events: SharedFlow<DiscoveredHost> = heard.asSharedFlow()

    private val mutex = Mutex()

    @Volatile
    private var listener: Job? = null

    /**
     * Listens for hosts for [LISTEN_MILLIS]; unless [force], a refresh already under way is enough. A discovery
     * failure ends the refresh early (the hosts heard so far stay).
     */
    suspend fun refreshHosts(force: Boolean) {
        if (!force && listener?.isActive == true) return
        coroutineScope {
            listener?.cancel()
            val job = launch { runCatching { discovery.discover(onFound = { heard.tryEmit(it) }, onLog = {}) } }
            listener = job
            launch {
                delay(LISTEN_MILLIS)
                job.cancel()
            }
        }
    }

    /** Runs [block] on this session once the action before it has ended. */
    suspend fun <T> execute(block: suspend (LanHostSession) -> T): T = mutex.withLock { block(this) }

    /** Listens again from the start. */
    suspend fun reconnect() = refreshHosts(true)

    /** Stops listening. */
    fun disconnect() {
        listener?.cancel()
        listener = null
    }

    companion object {
        /** How long one refresh listens; a guess: the 5 s that a refresh before a connect may take (RemoteConnectCoroutine). */
        const val LISTEN_MILLIS = 5_000L
    }
}
