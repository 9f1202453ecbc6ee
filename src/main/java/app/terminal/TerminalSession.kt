package app.terminal

import app.session.KernelSessionOps
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * One remote shell with its tabs, driven over the kernel's "terminal" service lane
 * (terminal.list/open/attach/sync/detach/close) of a transport whose session is already open. Requests run one at a time; input and tab
 * actions are queued by the UI and shipped in order. Sizes are clamped to 20..160 columns and
 * 5..60 rows, as the screen's callers do.
 */
class TerminalSession(
    private val scope: CoroutineScope,
    private val transport: KernelSessionOps,
) {
    @JvmField val lock = Any()

    @JvmField val mutableState = MutableStateFlow(
        TerminalUiState(SessionStatus.IDLE, null, null, null, false, emptyList(), null, null, null, null, null),
    )
    val state: StateFlow<TerminalUiState> = mutableState.asStateFlow()

    /** The tab this session is attached to. */
    @JvmField @Volatile var terminalId: String? = null

    /** When set, the next [applySize] opens a new terminal instead of attaching. */
    @JvmField @Volatile var opening = false

    /** The size the next open or attach uses. */
    @JvmField var size: Pair<Int, Int>? = null

    /** The last size asked for while busy, and the one still to be sent. */
    @JvmField var requestedSize: Pair<Int, Int>? = null
    @JvmField var pendingSize: Pair<Int, Int>? = null

    /** Re-attach with [size] once the running detach has finished. */
    @JvmField var reconnectQueued = false

    @JvmField var closeMode = CloseMode.DETACH

    @Volatile private var connected = false
    private val requests = Mutex()
    private val queuedInput = ArrayList<InputEvent>()
    private var queuedBytes = 0
    private val queuedActions = ArrayList<TabAction>()

    fun isConnected(): Boolean = connected

    /** Loads the host's tab list over the transport's open session. */
    suspend fun connect() {
        requests.withLock { ensureConnected() }
    }

    private suspend fun ensureConnected() {
        if (connected) return
        connected = true
        request("terminal.list") {}
    }

    /** Sends the new size to the attached terminal, or keeps it for the next open or attach. */
    fun resize(columns: Int, rows: Int) {
        val clamped = clamp(columns, rows)
        synchronized(lock) {
            size = clamped
            if (!connected || terminalId == null) return
            requestedSize = clamped
            pendingSize = clamped
        }
        scope.launch { runGuarded { flush() } }
    }

    /** Starts the terminal at this size: a new one when [opening] is set or none is known, else re-attaches. */
    fun applySize(columns: Int, rows: Int) {
        synchronized(lock) { size = clamp(columns, rows) }
        scope.launch { runGuarded { start() } }
    }

    /** Asks for a fresh terminal at the current size. */
    fun requestOpen() {
        opening = true
        scope.launch { runGuarded { start() } }
    }

    /** Opens another tab beside the current ones. */
    fun newTerminal() {
        if (!connected) return
        requestOpen()
    }

    /** Queues a tab action; the tab list changes once the host has accepted it. */
    fun enqueueAction(action: TabAction) {
        synchronized(lock) { queuedActions.add(action) }
        scope.launch { runGuarded { flush() } }
    }

    /**
     * Queues input for the attached terminal. False when there is none, or when the queue would
     * pass [MAX_QUEUED_BYTES]; the caller then keeps its draft as it was.
     */
    fun send(events: List<InputEvent>): Boolean {
        val bytes = events.sumOf { it.byteSize() }
        synchronized(lock) {
            if (!connected || terminalId == null || queuedBytes + bytes > MAX_QUEUED_BYTES) return false
            queuedInput.addAll(events)
            queuedBytes += bytes
        }
        scope.launch { runGuarded { flush() } }
        return true
    }

    /** Leaves the terminal: detached (still running on the host) or closed, as [closeMode] says. */
    suspend fun detach() {
        runGuarded {
            val id = terminalId ?: return@runGuarded
            if (closeMode == CloseMode.CLOSE) {
                request("terminal.close") { put("terminalId", id) }
                terminalId = null
                mutableState.update { it.copy(phase = SessionStatus.CLOSED, stillRunningRemotely = false) }
                // The transport's connect() ends its kernel session (TerminalRequest closes it by
                // request id); a closed terminal needs it no more.
                transport.connect()
            } else {
                request("terminal.detach") { put("terminalId", id) }
                mutableState.update { it.copy(phase = SessionStatus.IDLE, stillRunningRemotely = true) }
            }
            connected = false
            val again = synchronized(lock) { reconnectQueued.also { reconnectQueued = false } }
            if (again) start()
        }
    }

    private suspend fun start() {
        ensureConnected()
        val (columns, rows) = synchronized(lock) { size ?: Pair(80, 24) }
        val id = terminalId
        if (opening || id == null) {
            opening = false
            request("terminal.open") { put("cols", columns); put("rows", rows) }
        } else {
            request("terminal.attach") { put("terminalId", id); put("cols", columns); put("rows", rows) }
        }
        flush()
    }

    /** Ships queued tab actions, then the pending size and input, one request each. */
    private suspend fun flush() {
        while (connected) {
            val action = synchronized(lock) { queuedActions.removeFirstOrNull() } ?: break
            when (action) {
                is RenameAction -> request("terminal.sync") {
                    put("terminalId", action.id)
                    put("name", action.name)
                }
                is CloseAction -> request("terminal.close") { put("terminalId", action.id) }
                is ReplaceAction -> request("terminal.open") {
                    put("replace", action.id)
                    val (columns, rows) = synchronized(lock) { size ?: Pair(80, 24) }
                    put("cols", columns)
                    put("rows", rows)
                }
                is SwitchAction -> request("terminal.attach") { put("terminalId", action.id) }
            }
            if (action !is SwitchAction) mutableState.update(StateUpdate(action))
        }
        val id = terminalId ?: return
        val (resize, input) = synchronized(lock) {
            val batch = queuedInput.toList()
            queuedInput.clear()
            queuedBytes = 0
            Pair(pendingSize.also { pendingSize = null }, batch)
        }
        if (resize == null && input.isEmpty()) return
        request("terminal.sync") {
            put("terminalId", id)
            if (resize != null) {
                put("cols", resize.first)
                put("rows", resize.second)
            }
            if (input.isNotEmpty()) put("input", JsonArray(input.map { it.toPayload() }))
        }
    }

    private suspend fun request(type: String, fields: JsonObjectBuilder.() -> Unit) {
        val reply = transport.sendMessage(
            buildJsonObject {
                put("version", 1)
                put("type", type)
                fields()
            },
        )
        applyReply(reply["result"] as? JsonObject ?: reply)
    }

    /** Takes what the host reports: the attached id, its status, the tabs and the screen. */
    private fun applyReply(result: JsonObject) {
        result.string("terminalId")?.takeIf(TerminalIdValidator::isValid)?.let { terminalId = it }
        val status = result.string("status")?.let { value ->
            SessionStatus.entries.firstOrNull { it.name == value.uppercase().replace('-', '_') }
        }
        val tabs = (result["tabs"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.toTab() }
        val screen = (result["screen"] as? JsonObject)?.toScreen()
        mutableState.update { current ->
            current.copy(
                phase = status ?: current.phase,
                screen = screen ?: current.screen,
                exitCode = result.int("exitCode") ?: current.exitCode,
                stillRunningRemotely = if (status == SessionStatus.EXITED || status == SessionStatus.CLOSED) false else current.stillRunningRemotely,
                tabs = tabs ?: current.tabs,
                activeId = terminalId,
                occupant = result.string("occupant") ?: current.occupant,
                blockedReason = null,
            )
        }
    }

    /** A failed request drops the connection and shows why; cancellation passes through. */
    private suspend fun runGuarded(block: suspend () -> Unit) {
        try {
            requests.withLock { block() }
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            connected = false
            mutableState.update { it.copy(phase = SessionStatus.CLOSED, blockedReason = error.message ?: "terminal-failed") }
        }
    }

    private fun JsonObject.toTab(): TerminalTab? {
        val id = string("id")?.takeIf(TerminalIdValidator::isValid) ?: return null
        return TerminalTab(
            id = id,
            name = string("name"),
            title = string("title") ?: id,
            exited = (this["exited"] as? JsonPrimitive)?.booleanOrNull ?: false,
            creatorName = string("creatorName"),
            position = int("position") ?: 0,
        )
    }

    private fun JsonObject.toScreen(): TerminalScreenSnapshot {
        fun runs(name: String) = (this[name] as? JsonArray).orEmpty().mapNotNull { element ->
            (element as? JsonObject)?.let { TerminalRun(it.string("text") ?: "", it.int("fg") ?: 0, it.int("bg") ?: 0, it.int("attrs") ?: 0) }
        }
        return TerminalScreenSnapshot(
            cols = int("cols") ?: 80,
            rows = int("rows") ?: 24,
            lines = runs("lines"),
            scrollback = runs("scrollback"),
            cursorX = int("cursorX") ?: 0,
            cursorY = int("cursorY") ?: 0,
            cursorVisible = (this["cursorVisible"] as? JsonPrimitive)?.booleanOrNull ?: true,
            scrollbackDropped = int("scrollbackDropped") ?: 0,
        )
    }

    private fun JsonObject.string(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun JsonObject.int(name: String): Int? =
        (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

    private fun clamp(columns: Int, rows: Int) = Pair(columns.coerceIn(20, 160), rows.coerceIn(5, 60))

    companion object {
        /** Input waiting to be shipped, in [InputEvent.byteSize] units. */
        const val MAX_QUEUED_BYTES = 16_384
    }
}
