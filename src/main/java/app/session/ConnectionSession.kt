package app.session

import app.account.AccountHostAuthorizationRequest
import app.account.PublicSignalSession
import app.account.PublicTurnCredential
import com.obdavan.remote.controller.trust.PairedHost
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.atomic.AtomicReference

class ConnectionSession(
    val host: KernelBinding,
    val store: AccountHostAuthorizationRequest,
    val pairedHost: PairedHost,
    val settings: PublicSignalSession,
    val progress: (String, String) -> Unit,
    val trustPaired: Boolean,
    val token: String,
) {
    /**
     * These fields are volatile so writes from callback threads are visible to readers.
     */
    @Volatile var connection: SessionQualityTrace? = null
    @Volatile var result: CompletionState? = null
    @Volatile internal var pendingState: PublicTurnCredential? = null
    var isReady: Boolean = false
    var job: JsonObject? = null
    var jobScope: JsonObject? = null
    /**
     * The close reason and the failure code recorded for this session, swapped or taken atomically.
     */
    val pendingRequest = AtomicReference<String?>(null)
    val pendingResult = AtomicReference<String?>(null)

    /**
     * Set only by markClosed and never reset.
     */
    private var closed: Boolean = false
    /**
     * Every session starts in INTENT.
     */
    @Volatile var phase: SessionPhase = SessionPhase.INTENT

    /**
     * Each deferred can be completed once; later completions are ignored.
     */
    val stateFlow: CompletableDeferred<Any?> = CompletableDeferred()

    val eventFlow: CompletableDeferred<Any?> = CompletableDeferred()

    /** The permit of the host's session-ready, completed by the connect flow; the handshake waits for it. */
    val pendingPermit: CompletableDeferred<Permit> = CompletableDeferred()

    /**
     * Completed once the broker has accepted the session key ("KeyAccepted", read by SessionController.openConnection);
     * the handshake's key wait (ControllerCoroutine3 kind 7) waits for it.
     */
    val keyAccepted: CompletableDeferred<Unit> = CompletableDeferred()

    fun markClosed() {
        closed = true
    }
}
