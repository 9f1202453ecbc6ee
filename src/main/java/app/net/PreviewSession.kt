package app.net

import app.remote.ui.Helpers
import app.session.BrokerRejectedException
import app.session.BrokerRejectedException2
import app.session.PreviewPort
import app.session.SessionHandle
import app.session.SessionReplacedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * [connector] opens the session handle for the selected host; [routeProvider] is a value provider
 * (app.remote.ui.StateProvider's shape) giving the plan tier when no session is held.
 */
class PreviewSession(
    val scope: CoroutineScope,
    private val connector: suspend () -> SessionHandle,
    private val routeProvider: () -> Any?,
) {
    private val serverFactory: (Int, suspend (PreviewTunnel) -> Unit, (String) -> Unit) -> PreviewServer =
        ::PreviewServer

    private val mutableState = MutableStateFlow(
        PreviewUiState(
            busy = true,
            ports = null,
            port = null,
            localPort = null,
            problem = null,
            route = null,
            reload = 0,
            relayHintMb = null,
            proUpsell = false,
        )
    )
    // Writable: the page's not-responding callback (ActionDispatcher selector 10) updates it.
    val state: MutableStateFlow<PreviewUiState> = mutableState

    private val mutex = Mutex()

    // The session backing this preview: reused while current, replaced otherwise, cleared by stop().
    @Volatile
    private var activeSession: SessionHandle? = null
    private var forwardJob: Job? = null
    private var openJob: Job? = null
    // The screen's lifecycle (LifecycleEventAdapter) runs watchConnection in it while started.
    var retryJob: Job? = null

    @Volatile
    private var server: PreviewServer? = null

    @Volatile
    var started = false

    @Volatile
    private var stopping = false

    @Volatile
    private var closing = false

    // Opens a local server for [port]; it is kept only if that port is still selected.
    private suspend fun openPort(port: Int) {
        // Null means stopping or a failure that handleFailure has already shown, so there is
        // nothing more to report here.
        val session = acquireSession() ?: return
        val opened = try {
            serverFactory(port, { tunnel -> tunnel.channelOpen(session.openPreviewChannel(tunnel)) }, ::streamEnded)
        } catch (t: Throwable) {
            // Cancellation is rethrown so a cancelled open is never shown as UNAVAILABLE.
            if (t is CancellationException) throw t
            mutableState.update { current ->
                current.copy(busy = false, problem = ConnectionStatus.UNAVAILABLE)
            }
            return
        }
        // The selection may have changed, or stop() run, while the server was opening; only a
        // still-wanted server is kept, otherwise it is closed below.
        if (!stopping && state.value.port == port) {
            closeServer()
            server = opened
            // Bumping reload gives observers a new value even when localPort comes out the same as
            // before.
            mutableState.update { current ->
                current.copy(
                    busy = false,
                    localPort = opened.listener.socket.localPort,
                    problem = null,
                    reload = current.reload + 1,
                )
            }
            // Only one keepAlive job runs at a time.
            forwardJob?.cancel()
            forwardJob = null
            forwardJob = scope.launch { session.keepAlive() }
            return
        }
        opened.close()
    }

    fun reset() {
        forwardJob?.cancel()
        forwardJob = null
        closeServer()
        mutableState.update { current ->
            current.copy(
                busy = false,
                port = null,
                localPort = null,
                problem = null,
            )
        }
        launchWork { loadPorts() }
    }

    fun stop() {
        // Set first so an in-flight acquireSession or openPort sees it and closes what it obtains.
        stopping = true
        retryJob?.cancel()
        openJob?.cancel()
        forwardJob?.cancel()
        forwardJob = null
        closeServer()
        // The field is cleared before the close is launched, so acquireSession cannot hand out a
        // session that is being closed.
        val held = activeSession
        activeSession = null
        if (held != null) scope.launch { held.close() }
    }

    private suspend fun acquireSession(): SessionHandle? = mutex.withLock {
        // A held session is reused only while isPreviewCurrent() holds; otherwise it is dropped
        // and closed, ignoring close errors.
        activeSession?.takeIf { it.isPreviewCurrent() }?.let { return@withLock it }
        activeSession?.let { stale ->
            activeSession = null
            runCatching { withContext(Dispatchers.IO) { stale.close() } }
        }
        try {
            val fresh = connector()
            // stop() may have run during connector(); the new session is closed and never stored.
            if (stopping) {
                withContext(Dispatchers.IO) { fresh.close() }
                return@withLock null
            }
            activeSession = fresh
            fresh
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            handleFailure(t)
            null
        }
    }

    private fun launchWork(block: suspend () -> Unit) {
        // No work starts after stop(), and each new task cancels the previous one.
        if (stopping) return
        openJob?.cancel()
        openJob = scope.launch { block() }
    }

    private fun handleFailure(t: Throwable) {
        val outcome = when {
            t is BrokerRejectedException2 && t.code == "session-kernel-preview-unsupported" ->
                ConnectionStatus.UPDATE_REQUIRED
            t is BrokerRejectedException && t.reason == "session-kernel-host-update-required" ->
                ConnectionStatus.UPDATE_REQUIRED
            t is SessionReplacedException -> ConnectionStatus.REPLACED
            else -> ConnectionStatus.UNAVAILABLE
        }
        mutableState.update { current ->
            current.copy(
                busy = false,
                problem = outcome,
                proUpsell = outcome == ConnectionStatus.QUOTA_EXHAUSTED &&
                    (activeSession?.session?.plan?.tier ?: routeProvider()) == "free",
            )
        }
    }

    fun retry() {
        // With a port selected, retry reopens it; otherwise it reloads the port list.
        val port = state.value.port
        if (port != null) {
            launchWork { openPort(port) }
            return
        }
        launchWork { loadPorts() }
    }

    /**
     * Starts [block] as the preview's one task (as [launchWork]: it cancels the previous one, none
     * after stop()) on the current route, and shows the state it returns. A guess from its one
     * caller (ActionDispatcher selector 11): the argument is the route (project path) on screen.
     */
    fun runTask(block: suspend (String?) -> PreviewUiState) {
        launchWork { mutableState.value = block(state.value.route) }
    }

    /**
     * The port list for the preview of [path], read as loadPorts reads it; null while stopping or
     * after a failure that is already shown. A guess: the host's list op takes no path, so [path]
     * only names which preview asked.
     */
    suspend fun bootstrap(@Suppress("UNUSED_PARAMETER") path: String?): List<PreviewPort>? =
        acquireSession()?.listPreviewPorts()

    /**
     * Runs while the screen is started (LifecycleEventAdapter launches it as [retryJob]): marks the
     * preview started and keeps the session alive. A guess from its caller and name; it ends when
     * the job is cancelled or the session's keepAlive returns.
     */
    suspend fun watchConnection() {
        started = true
        acquireSession()?.keepAlive()
    }

    /**
     * Gets the session (connecting if none is held), then runs [then]. A guess from its one caller
     * (LifecycleEventAdapter: bootstrap, then reconnect when no port is known).
     */
    fun bootstrap(then: () -> Unit) {
        if (stopping) return
        scope.launch { if (acquireSession() != null) then() }
    }

    private suspend fun loadPorts() {
        val session = acquireSession() ?: return
        val ports = try {
            session.listPreviewPorts()
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            handleFailure(t)
            return
        }
        mutableState.update { current -> current.copy(busy = false, ports = ports) }
    }

    /**
     * Loads the host's port list as the screen's start does (BackgroundTask kind 7): busy, then the ports, DISABLED
     * while the host has preview turned off, or the failure shown.
     */
    fun refreshPorts() = launchWork {
        mutableState.update { it.copy(busy = true, problem = null) }
        val session = acquireSession() ?: return@launchWork
        runCatching { session.listPorts() }
            .onSuccess { list ->
                mutableState.update {
                    if (list.enabled) it.copy(busy = false, ports = list.ports, problem = null)
                    else it.copy(busy = false, ports = emptyList(), problem = ConnectionStatus.DISABLED)
                }
            }
            .onFailure { if (it is CancellationException) throw it; handleFailure(it) }
    }

    /** Opens the preview of the host's [port] (the port list's choice; SuspendTask's ControlTask). */
    fun select(port: Int) {
        mutableState.update { it.copy(busy = true, port = port, problem = null) }
        launchWork { openPort(port) }
    }

    /** [retry] under the name the page's reload calls (WebNavigationAction). */
    fun reconnect() = retry()

    private fun streamEnded(reason: String) {
    }

    /**
     * Close errors are ignored and the field is cleared either way.
     */
    private fun closeServer() {
        server?.let { runCatching { Helpers.closeObject(it) } }
        server = null
    }
}
