package app.session

import android.os.SystemClock
import app.account.AccountHostAuthorizationRequest
import app.account.BillingKind
import app.account.CryptoCodec
import app.account.PublicSignalSession
import app.account.SessionParams
import app.accountidentity.IdentityRepository
import app.account.PublicTurnCredential
import app.network.ServerClock
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import com.obdavan.remote.controller.trust.PairedHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import app.controller2.ControllerTask
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * The controller's hold on the session kernel: the session in progress ([activeHandle], its permit, and the
 * request that opened it), the media source that runs it ([requireMediaSource], a [RemoteSessionController]),
 * and what the lanes (terminal, preview, power) read when one of their requests fails: [rejectedRequests] (a
 * request that the host closed, with its reason) and [replacedPreviews] (previews that a newer one replaced).
 *
 * Written from its callers and from the Java continuation frames of connect, resolveTurnConfig, handleIncoming,
 * teardown and dispose, which join the broker route's steps written here and in CancelSessionAction.
 */
class SessionController(
    val scope: CoroutineScope,
    /** The media source of the session in progress; null until one is set up. */
    @Volatile var media: RemoteSessionController? = null,
) : remote.session.InputRelay {
    /** Held while a session starts or is torn down, so that one never overlaps the other. */
    @JvmField
    val startLock = Mutex()

    /** Held while the jobs of a started session are launched. */
    @JvmField
    val sessionMutex = Mutex()

    /** Held while a signal is framed, signed and sent, so that signals go out one at a time. */
    @JvmField
    val signalLock = Mutex()

    /** The jobs of the session in progress; they are cancelled and cleared when it ends. */
    @JvmField var heartbeatJob: Job? = null
    @JvmField var watchdogJob: Job? = null
    @JvmField var workerJob: Job? = null
    @JvmField var sessionJob: Job? = null
    @JvmField var channelJob: Job? = null

    /** The permit of the session in progress, or null between sessions. */
    @get:JvmName("activeHandle")
    @Volatile
    var activeHandle: Permit? = null

    /** The request that opened the session in progress; [closeSession] ends the session only for it. */
    @Volatile
    var activeRequestId: String? = null

    /** Requests that the host closed, by request id, with the close that it sent. */
    val rejectedRequests: MutableMap<String, KernelSessionClose> = ConcurrentHashMap()

    /** Preview requests that a newer preview replaced. */
    val replacedPreviews: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The connect in progress or the session it opened; teardown ([teardownOnDispatcher]) clears it. */
    @Volatile
    var activeSession: ConnectionSession? = null

    /** Where the close code of a torn-down session goes (the owner's status); nothing until one is set. */
    @Volatile
    var statusSink: (FailureCode) -> Unit = {}

    /** Finishes the quality trace of a torn-down session; null while telemetry is off. */
    @Volatile
    internal var turnProvider: TraceRecorder? = null

    /** The signalling channel to the broker; null while none is open. */
    @Volatile
    var channel: KernelChannel? = null

    /** The device identity that signs signals (KernelSupport.addSignature). */
    lateinit var identity: IdentityRepository

    /** Finds the paired host of a host device id (the paired-host store); nothing sets it yet, so a start fails as untrusted. */
    @Volatile
    var hostLookup: suspend (String) -> PairedHost? = { null }

    /** The generation of the last started session; each start takes the next one. */
    private var generation = 0L

    /**
     * Starts the kernel session that [request] authorised, up to its permit: checks that the host is paired and
     * trusted, binds a new session (a fresh generation, nonce and session id) as the connect in progress, sends the
     * signed SessionIntent on [channel] with [quality], [autoStart] and [stereoAudio], waits for the broker's
     * SessionReady and keeps the permit it carries ([activeHandle], [ConnectionSession.pendingPermit], where the
     * offer/answer handshake waits for it). [stateCollector] hears each phase as the [ConnectStage] whose timeout
     * names it. A guess: the first commit shows neither the intent's wire type nor its fields (the
     * ConnectSuspendState frame of connect is all that is left); "SessionIntent", the field names, the 20 s wait
     * and the session-id and nonce lengths are the plainest values that KernelBinding's checks admit.
     */
    suspend fun start(
        request: AccountHostAuthorizationRequest,
        quality: RemoteMediaProfile,
        autoStart: Boolean,
        stereoAudio: Boolean,
        stateCollector: (ConnectStage, ConnectionFailureState) -> Any?,
    ): Permit {
        val host = hostLookup(request.hostDeviceId)
        SessionValidator.requireTrustedHost(host, request.hostDeviceId, request.hostDeviceId, null)
        host!!
        val binding = KernelBinding(
            request.requestId,
            synchronized(this) { ++generation },
            CryptoCodec.generateRandomToken(32),
            "publicsession_" + CryptoCodec.generateRandomToken(18),
        )
        val controllerId = request.controllerIdentity.deviceId
        val params = SessionParams(request.account.accountId, binding.sessionId,
            binding.fingerprint(controllerId, host.deviceId), controllerId, host.deviceId)
        val session = ConnectionSession(
            binding, request, host, PublicSignalSession(params, host.publicKeySpkiBase64, identity, ServerClock::now),
            { _, _ -> }, true, binding.nonce,
        )
        startLock.withLock {
            activeSession?.let { teardown("kernel-session-replaced") }
            activeSession = session
            activeRequestId = request.requestId
        }
        session.phase = SessionPhase.PERMIT
        stateCollector(ConnectStage.AwaitPermit, ConnectionFailureState.STARTED)
        try {
            val intent = buildJsonObject {
                put("quality", quality.quality)
                put("maxFps", quality.maxFps)
                put("autoStart", autoStart)
                put("stereoAudio", stereoAudio)
            }
            val open = signalLock.withLock {
                requireCurrent(session)
                val open = channel ?: throw IllegalStateException("kernel-channel-closed")
                open.send(KernelSupport.addSignature(binding.attach(intent, "SessionIntent"), identity))
                open
            }
            val ready = withTimeout(20_000L) {
                var message: JsonObject
                do message = open.incoming.receive()
                while (!(binding.matches(message) && message["type"]?.jsonPrimitive?.content == "SessionReady"))
                message
            }
            val permit = SessionValidator.parseSessionReady(ready, binding, request, host.publicKeySpkiBase64,
                Instant.parse(request.expiresAt), ServerClock.now(), System.currentTimeMillis())
            startLock.withLock {
                requireCurrent(session)
                activeHandle = permit
            }
            session.pendingPermit.complete(permit)
            stateCollector(ConnectStage.AwaitPermit, ConnectionFailureState.READY)
            return permit
        } catch (e: Throwable) {
            // A failed or cancelled start tears its session down, if it is still the connect in progress.
            stateCollector(ConnectStage.AwaitPermit, when (e) {
                is TimeoutCancellationException -> ConnectionFailureState.TIMEOUT
                is CancellationException -> ConnectionFailureState.CANCELLED
                else -> ConnectionFailureState.FAILED
            })
            withContext(NonCancellable) { connectCoroutineResolved(session, ConnectFailures.classifyError(e)) }
            throw e
        }
    }

    /**
     * Fetches the TURN credential of [session] from the broker (the handshake's TURN wait, ControllerFlowCoroutine
     * kind 7): sends a signed "TurnCredentialRequest" on [channel] and reads the session's messages for up to 20 s
     * until its "TurnCredential", whose "turn" field is the {schemaVersion, credential} envelope that
     * RelayCredentials.parseCredential checks against this session and its two devices. Other messages met on the
     * way go to [handleIncoming] (a "KeyAccepted" completes [ConnectionSession.keyAccepted]). The credential is also kept as the session's newest
     * ([ConnectionSession.pendingState], which the relay loop reads). A guess: the first commit shows none of these
     * messages; their types, the "turn" field and the 20 s wait are the plainest values in start's style.
     */
    internal suspend fun openConnection(session: ConnectionSession): PublicTurnCredential {
        val request = session.store
        val open = signalLock.withLock {
            requireCurrent(session)
            val open = channel ?: throw IllegalStateException("kernel-channel-closed")
            open.send(KernelSupport.addSignature(session.host.attach(buildJsonObject { }, "TurnCredentialRequest"), identity))
            open
        }
        val credential = withTimeout(20_000L) {
            var found: PublicTurnCredential? = null
            while (found == null) {
                val message = open.incoming.receive()
                if (!session.host.matches(message)) continue
                when (message["type"]?.jsonPrimitive?.content) {
                    "TurnCredential" -> found = RelayCredentials.parseCredential(message["turn"], session.host.sessionId,
                        request.controllerIdentity.deviceId, request.hostDeviceId, ServerClock.now())
                        ?: throw IllegalStateException("kernel-turn-credential-invalid")
                    else -> handleIncoming(session, message)
                }
            }
            found
        }
        requireCurrent(session)
        session.pendingState = credential
        return credential
    }

    /**
     * Connects to the host of [request] through the broker: the permit ([start], with [quality], [autoStart] and
     * [stereoAudio]; [stateCollector] hears its stage), then the offer/answer handshake of the session it opened
     * (SourceSwitchContinuation's connect: the key and the TURN credential, the offer over [useRelay]'s route, the
     * answer), with [onPhase] hearing each phase; the media source reads the broker channel from then on. A failed
     * handshake tears the session down. Returns the permit.
     */
    suspend fun connect(
        request: AccountHostAuthorizationRequest,
        autoStart: Boolean,
        quality: RemoteMediaProfile,
        stateCollector: (ConnectStage, ConnectionFailureState) -> Any?,
        stereoAudio: Boolean,
        useRelay: Boolean,
        onPhase: (SessionPhase, ConnectionFailureState) -> Unit,
    ): Permit {
        val permit = start(request, quality, autoStart, stereoAudio, stateCollector)
        val session = activeSession?.takeIf { it.pendingPermit.isCompleted } ?: throw IllegalStateException("kernel-stale-session")
        // The media source's signalling run (MediaStateLoop.startupLoop) reads the broker channel once the session runs.
        media?.signalChannel = channel
        try {
            SourceSwitchContinuation(session, onPhase, this, useRelay, quality)()
        } catch (e: Throwable) {
            withContext(NonCancellable) { connectCoroutineResolved(session, ConnectFailures.classifyError(e)) }
            throw e
        }
        return permit
    }

    /**
     * The handshake's key and TURN wait for [session]: the broker's KeyAccepted (then [onPhase] hears KEY ready) beside
     * the TURN credential fetch ([openConnection]); the credential is the result once both are in.
     */
    internal suspend fun resolveTurnConfig(
        session: ConnectionSession,
        onPhase: (SessionPhase, ConnectionFailureState) -> Unit,
    ): PublicTurnCredential = coroutineScope(
        ControllerTask({ session.keyAccepted.await(); onPhase(SessionPhase.KEY, ConnectionFailureState.READY) }, { openConnection(session) }),
    ) as PublicTurnCredential

    /**
     * A broker message of [session] that the connect step in progress does not wait for: KeyAccepted completes the
     * session's key wait; lease renewals, the broker's close and its errors go to the media source
     * (onSignallingMessage). It runs under [startLock], so that a message never lands on a session that is being torn
     * down or replaced; a message of a session that is no longer in progress is dropped.
     */
    internal suspend fun handleIncoming(session: ConnectionSession, message: JsonObject) {
        startLock.withLock {
            if (activeSession !== session) return
            if (message["type"]?.jsonPrimitive?.content == "KeyAccepted") session.keyAccepted.complete(Unit)
            else media?.onSignallingMessage(message)
        }
    }

    /** Tears the session in progress down with [reason], sending no Cancel (CancelSessionAction). */
    suspend fun teardown(reason: String) = teardownOnDispatcher(reason, false)

    /**
     * Ends this controller: the session in progress is torn down (kernel-controller-disposed, a guess), the permit
     * is dropped and the signalling channel to the broker closes.
     */
    suspend fun dispose() {
        startLock.withLock {
            if (activeSession != null) teardown("kernel-controller-disposed")
            activeHandle = null
            activeRequestId = null
        }
        channel?.close("kernel-controller-disposed")
        channel = null
    }

    /** The clock of the session's timestamps (ms since boot). */
    fun monotonicClock(): Long = SystemClock.elapsedRealtime()

    fun getActiveHandle(): Permit? = activeHandle

    /** Fails with kernel-stale-session unless [session] is still the connect in progress ([activeSession]). */
    fun requireCurrent(session: ConnectionSession) {
        check(activeSession === session) { "kernel-stale-session" }
    }

    fun currentPermit(): Permit? = activeHandle

    /** The media source of the session in progress; fails with kernel-media-unavailable when there is none. */
    fun requireMediaSource(): RemoteSessionController =
        media ?: throw IllegalStateException("kernel-media-unavailable")

    fun requiredSource(): RemoteSessionController = requireMediaSource()

    /** Routed input of this session goes through its media source (RemoteSessionController.handlePointerEvent). */
    override fun inputChannel(): RemoteSessionController = requireMediaSource()

    /**
     * Ends the session that request [requestId] opened, if it is still the session in progress: the handle is
     * cleared and the media source fails the session with kernel-session-closed, which closes its channels. The
     * session of another request is left alone.
     */
    suspend fun closeSession(requestId: String) {
        startLock.withLock {
            if (activeRequestId != requestId) return
            val permit = activeHandle
            activeHandle = null
            activeRequestId = null
            val source = media ?: return
            if (permit != null && source.isCurrent(permit)) source.failSession("kernel-session-closed")
        }
    }

    /**
     * Sends [payload] to the broker as a signed signal of [kind] for [session]: under [signalLock], framed with
     * the session's binding (KernelBinding.attach), signed with [identity] and sent on [channel]. Fails with
     * kernel-stale-session when [session] is no longer the connect in progress, and with kernel-channel-closed
     * when no channel is open.
     */
    suspend fun sendSignal(session: ConnectionSession, kind: BillingKind, payload: JsonObject) {
        signalLock.withLock {
            requireCurrent(session)
            val channel = channel ?: throw IllegalStateException("kernel-channel-closed")
            channel.send(KernelSupport.addSignature(session.host.attach(payload, kind.wire), identity))
        }
    }

    companion object {
        /**
         * The furthest handshake phase that [state] shows for the session of [generation], or null when the state
         * belongs to another generation: a first decoded frame means ANSWER, an open control channel KEY, a
         * connected transport OFFER, anything else PERMIT.
         */
        fun classifyPhase(state: KernelRtcState, generation: Long): SessionPhase? = when {
            state.generation != generation -> null
            state.firstDecodedMs != null -> SessionPhase.ANSWER
            state.controlOpen -> SessionPhase.KEY
            state.transportConnected -> SessionPhase.OFFER
            else -> SessionPhase.PERMIT
        }
    }
}
