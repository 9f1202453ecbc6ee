/*
 * Runs the controller side of a relay-signalled remote session. prepareSession checks that the
 * paired host is trusted, registers a signalling session, runs key agreement alongside a TURN
 * credential fetch and returns ICE servers. offerSession then seals the SDP offer and validates
 * the host's accept, and receiveHalfTrickle hands later signals to a callback. The sessions and
 * inboxes maps are shared under `lock`, and a generation counter bumped by closeAll voids
 * preparations still in flight. A coroutine mutex lets one caller at a time poll the relay and
 * file signals into other sessions' inboxes, and closeSession or closeAll cancel whatever
 * operation a session is running.
 */
package app.evlabex

import app.evlabex.PublicSignalClient
import app.account.PublicSignalEnvelope
import app.account.CryptoCodec
import app.account.PublicSignalSession
import app.account.PublicSignals
import app.account.SignalKind
import app.account.SessionParams
import app.accountidentity.IdentityRepository
import android.os.SystemClock
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import com.obdavan.remote.controller.trust.PairedHost
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import remote.session.ConnectionStage
import app.network.ServerClock

/**
 * pairedHostLookup yields null for a device that is not paired, which resolveHost turns into
 * "public-host-not-paired".
 */
internal class EvlaBexController(
    identity: IdentityRepository,
    private val pairedHostLookup: suspend (String) -> PairedHost?,
    private val client: DeviceAccessClient,
    private val spanRunnerFactory: () -> ThrottledSpanRunner,
) {
    private val identity: IdentityRepository = identity
    /**
     * Server time stamps session creation and expiry and checks grant expiry, while elapsedMillis
     * gives monotonic stage timestamps that wall-clock changes cannot shift.
     */
    private val clock: () -> Instant = ServerClock::now
    internal val elapsedMillis: () -> Long = { SystemClock.elapsedRealtime() }
    private val authenticatedClient: suspend () -> AuthenticatedPublicSignalClient = client::authenticate
    /**
     * `lock` guards the maps, generation, spanRunnerUnavailable and each session's receivingIce
     * flag. `mutex` is separate because polling suspends across a network call, which a
     * synchronized block cannot span.
     */
    private val lock = Any()
    private val mutex = Mutex()
    private val sessions = LinkedHashMap<String, Negotiation>()
    private val inboxes = LinkedHashMap<String, MutableList<PublicSignalEnvelope>>()
    /**
     * Incremented only by closeAll; work that captured an older value is treated as stale.
     */
    private var generation = 0
    /**
     * Set after the first factory failure, so later sessions skip the factory and run without
     * diagnostics.
     */
    private var spanRunnerUnavailable = false

    fun closeAll() {
        val active: List<Negotiation>
        // The snapshot and clearing happen under the lock, and job cancellation happens outside it
        // so cancel handlers do not run while the lock is held.
        synchronized(lock) {
            generation += 1
            active = sessions.values.toList()
            sessions.clear()
            inboxes.clear()
        }
        active.forEach {
            it.closed = true
            it.operationJob?.cancel()
            it.operationJob = null
        }
        client.forgetCachedAccess()
    }

    /**
     * Removal happens first, so when two closes race only the one that gets the session sends the
     * close signal.
     */
    suspend fun closeSession(sessionId: String) {
        val session = synchronized(lock) {
            inboxes.remove(sessionId)
            sessions.remove(sessionId)
        } ?: return

        session.closed = true
        // The current job is skipped so that a close raised from inside the session's own
        // operation, such as offerSession seeing a host close, does not cancel the caller.
        session.operationJob?.takeIf { it != currentCoroutineContext()[Job] }?.cancel()
        session.operationJob = null

        val body = buildJsonObject {
            put("kind", "session-close")
            put("reason", "user")
        }

        // sendMutex keeps this seal from interleaving with an offer being sealed and sent. A
        // sealing failure leaves the envelope null, so only the delete runs.
        val envelope = runCatching {
            session.sendMutex.withLock {
                session.peer.encryptBody(SignalKind.SESSION_CLOSE, body)
            }
        }.getOrNull()

        // Both the close signal and the relay session delete are handed to runCleanup. A null
        // envelope turns the first step into a no-op.
        EvlaBexProtocol.runCleanup(
            { envelope?.let { session.client.sendSignal(it) } },
            { session.client.deleteSession(sessionId) },
        )
    }

    private suspend fun <T> runSpan(
        session: Negotiation,
        operation: SpanOperation,
        block: suspend () -> T,
    ): T {
        // Without a span runner the block runs directly. Otherwise the runner also gets a
        // predicate reporting whether the session has closed.
        val runner = session.diagnostics ?: return block()
        return runner.run(operation, { session.closed }, block)
    }

    /**
     * Pops the oldest queued signal. Lists are dropped from the map once empty, so a present inbox
     * entry has at least one signal.
     */
    private fun dispatchInbox(sessionId: String): PublicSignalEnvelope? {
        synchronized(lock) {
            val inbox = inboxes[sessionId] ?: return null
            if (inbox.isEmpty()) {
                inboxes.remove(sessionId)
                return null
            }
            val envelope = inbox.removeAt(0)
            if (inbox.isEmpty()) {
                inboxes.remove(sessionId)
            }
            return envelope
        }
    }

    /**
     * Waits for the next signal addressed to [sessionId], polling the relay and queueing signals
     * that belong to other open sessions.
     */
    internal suspend fun awaitSignal(
        signalClient: PublicSignalClient,
        sessionId: String,
        attemptId: String,
    ): PublicSignalEnvelope {
        // A 45 s overall deadline on the monotonic clock covers every poll in this loop.
        val deadline = System.nanoTime() + 45_000_000_000L
        while (true) {
            if (System.nanoTime() >= deadline) {
                throw IllegalStateException("public-signal-negotiation-timeout")
            }
            currentCoroutineContext().ensureActive()
            // A session already removed gives IllegalArgumentException, while a closed or replaced
            // one gives CancellationException from requireOpen.
            val session = synchronized(lock) { sessions[sessionId] }
                ?: throw IllegalArgumentException("public-controller-session-closed")
            requireOpen(sessionId, session)

            // The inbox is checked under the mutex first, because another caller's poll may
            // already have queued this session's signal.
            val envelope = mutex.withLock {
                dispatchInbox(sessionId) ?: run {
                    // Each poll lasts at most 25 s. With 30 s left it asks for 25 000 ms, with 4 s
                    // left 4 000 ms, and past the deadline 0.
                    val remainingMillis = ((deadline - System.nanoTime()) / 1_000_000L).coerceAtLeast(0L)
                    val polled = signalClient.receiveSignals(minOf(25_000L, remainingMillis).toInt())
                    currentCoroutineContext().ensureActive()
                    // The session may have closed during the network wait, so it is checked again
                    // before queueing.
                    requireOpen(sessionId, session)
                    synchronized(lock) {
                        var ownOverflow = false
                        for (signal in polled) {
                            val target = sessions[signal.payload.sessionId]
                            // Signals for unknown or closed sessions, or for a stale connection
                            // attempt, are dropped without being queued.
                            if (target != null && !target.closed && target.connectionAttemptId == signal.payload.connectionAttemptId) {
                                val inbox = inboxes.getOrPut(signal.payload.sessionId) { ArrayList() }
                                inbox.add(signal)
                                // Bounds how much a peer can queue for one session.
                                if (inbox.size > 18 ||
                                    inbox.sumOf { PublicSignals.encodeEnvelope(it).toByteArray(Charsets.UTF_8).size } > 393_216
                                ) {
                                    // The signal that crossed the limit is removed, so a
                                    // nineteenth queued signal, or one taking the total past
                                    // 393,216 encoded bytes, is discarded while earlier ones stay.
                                    inbox.removeAt(inbox.lastIndex)
                                    if (signal.payload.sessionId == sessionId) {
                                        ownOverflow = true
                                    }
                                }
                            }
                        }
                        // The error is raised only after the loop, so other sessions' signals from
                        // the same poll are still queued. Overflow for other sessions is dropped
                        // silently.
                        if (ownOverflow) {
                            throw IllegalArgumentException("public-signal-inbox-limit")
                        }
                    }
                    // Null when this poll brought nothing for this session, and the outer loop
                    // then polls again.
                    dispatchInbox(sessionId)
                }
            }

            if (envelope != null) {
                // Queued signals already match the session's attempt id, so this fails only when
                // the caller's attemptId differs from the session's.
                if (envelope.payload.connectionAttemptId != attemptId) {
                    throw IllegalArgumentException("public-signal-attempt-mismatch")
                }
                return envelope
            }
        }
    }

    suspend fun resolveHost(hostDeviceId: String): PairedHost {
        val host = pairedHostLookup(hostDeviceId)
            ?: throw IllegalArgumentException("public-host-not-paired")

        // The host must be trusted, not revoked and allow the relay transport. Any one failing
        // rejects it.
        if (host.trustState != "trusted" || host.revokedAt != null || !host.allowedTransports.contains("relay")) {
            throw IllegalArgumentException("host-not-trusted-for-public-transport")
        }

        return host
    }

    internal fun requireOpen(sessionId: String, session: Negotiation) {
        if (!session.closed) {
            // A session removed from the map also counts as replaced, since null is not identical
            // to it.
            val replaced = synchronized(lock) { sessions[sessionId] !== session }
            if (!replaced) return
        }
        // Thrown as CancellationException so that coroutine callers treat a closed session as
        // cancellation, not as a failure.
        throw CancellationException("public-controller-session-closed")
    }

    /** Reports [stage] only while the generation and, if given, the session are still current. */
    internal fun emitIfCurrent(
        generation: Int,
        onStage: (ConnectionStage, Long) -> Unit,
        stage: ConnectionStage,
        at: Long,
        sessionId: String?,
        session: Negotiation?,
    ) {
        val current = synchronized(lock) {
            when {
                // For example, a call captured at generation 3 after closeAll raised it to 4
                // reports nothing.
                this.generation != generation -> false
                session == null -> true
                session.closed -> false
                else -> {
                    val job = session.operationJob
                    // Not current when the operation job has finished, no sessionId was given, or
                    // the map holds a different session under that id.
                    !((job != null && !job.isActive) || sessionId == null || sessions[sessionId] !== session)
                }
            }
        }
        if (current) {
            // Failures inside the listener are swallowed so that progress reporting cannot fail
            // the negotiation.
            runCatching { onStage(stage, at) }
        }
    }

    suspend fun prepareSession(
        hostDeviceId: String,
        onStage: (ConnectionStage, Long) -> Unit,
    ): PreparedSession {
        // Captured before any suspension, so a closeAll during host lookup or authentication is
        // caught at registration.
        val startGeneration = synchronized(lock) { generation }
        val host = resolveHost(hostDeviceId)
        val hostAuthorizedAt = elapsedMillis()
        emitIfCurrent(startGeneration, onStage, ConnectionStage.ACCOUNT_HOST_AUTHORIZED, hostAuthorizedAt, null, null)

        val deviceIdentity = identity.currentDeviceIdentity()
        val auth = authenticatedClient()
        val createdAt = clock()
        val sessionId = "publicsession_".plus(CryptoCodec.generateRandomToken(18))
        val attemptId = "attempt_".plus(CryptoCodec.generateRandomToken(18))
        val binding = SessionParams(auth.accountId, sessionId, attemptId, deviceIdentity.deviceId, host.deviceId)
        val channel = PublicSignalSession(binding, host.publicKeySpkiBase64, identity, clock)
        val callerJob = currentCoroutineContext()[Job]
        // The factory is called under the lock, so concurrent preparations cannot both try after
        // it has failed.
        val spanRunner = synchronized(lock) {
            if (!spanRunnerUnavailable) {
                try {
                    spanRunnerFactory()
                } catch (e: Throwable) {
                    spanRunnerUnavailable = true
                    null
                }
            } else {
                null
            }
        }
        // The caller's job is stored so that a close during preparation cancels it.
        val session = Negotiation(auth.client, channel, host, attemptId, operationJob = callerJob, diagnostics = spanRunner)
        synchronized(lock) {
            if (generation != startGeneration) {
                // A closeAll that ran while this call was suspended stops the session from being
                // registered into the cleared map.
                throw CancellationException("public-controller-session-cleared")
            }
            sessions[sessionId] = session
        }

        try {
            // The opening envelope is produced before the relay session exists and is passed to
            // the key exchange below. The session route expires 300 s after createdAt.
            val opening = channel.beginKeyInit()
            auth.client.createSession(
                SignalingSessionRoute(
                    auth.accountId,
                    sessionId,
                    deviceIdentity.deviceId,
                    host.deviceId,
                    attemptId,
                    CryptoCodec.formatInstant(createdAt),
                    CryptoCodec.formatInstant(createdAt.plusSeconds(300L)),
                )
            )
            currentCoroutineContext().ensureActive()
            requireOpen(sessionId, session)
            val sessionCreatedAt = elapsedMillis()
            emitIfCurrent(startGeneration, onStage, ConnectionStage.SIGNAL_SESSION_CREATED, sessionCreatedAt, sessionId, session)

            // The TURN credential is fetched while the opening envelope goes out and the host's key accept is
            // awaited (MediaCoroutine), so the key agreement is complete before any body is sealed. The fetch time
            // is taken after the credential arrives.
            val keyExchange = MediaCoroutine(auth, opening, this, sessionId, attemptId, session, channel, startGeneration, onStage)
            // The key exchange runs in a child scope, so this call waits for it and a failure in
            // it cancels the scope. Only the first component of its result is used.
            val (media, _) = coroutineScope { with(keyExchange) { run() } }
            // A null media result throws IllegalStateException, which goes through the cleanup
            // below.
            val (credential, credentialFetchedAt) = checkNotNull(media)
            currentCoroutineContext().ensureActive()
            requireOpen(sessionId, session)
            val turnReadyAt = elapsedMillis()
            emitIfCurrent(startGeneration, onStage, ConnectionStage.TURN_CREDENTIAL_READY, turnReadyAt, sessionId, session)

            requireOpen(sessionId, session)
            // Cleared on success, so a later close does not cancel the caller's job after prepare
            // has returned.
            session.operationJob = null
            // The first server carries the credential's probe URLs, or a default, with no
            // username. The second is the TURN relay with the fetched credentials.
            val iceServers = listOf(
                PublicIceServer(credential.natProbeUrls ?: listOf("stun:stun.relay.example:3478"), null, null),
                PublicIceServer(credential.urls, credential.username, credential.credential),
            )
            return PreparedSession(
                sessionId,
                attemptId,
                host.deviceId,
                iceServers,
                NegotiationTimings(hostAuthorizedAt, sessionCreatedAt, credentialFetchedAt, turnReadyAt),
            )
        } catch (e: Throwable) {
            synchronized(lock) {
                sessions.remove(sessionId)
                inboxes.remove(sessionId)
            }
            session.closed = true
            val body = buildJsonObject {
                put("kind", "session-close")
                put("reason", "media-answer-failed")
            }
            val closeEnvelope = runCatching { channel.encryptBody(SignalKind.SESSION_CLOSE, body) }.getOrNull()
            EvlaBexProtocol.runCleanup(
                { closeEnvelope?.let { auth.client.sendSignal(it) } },
                { auth.client.deleteSession(sessionId) },
            )
            throw e
        }
    }

    suspend fun receiveHalfTrickle(
        sessionId: String,
        onSignal: suspend (PublicSignalEnvelope, String) -> Boolean,
    ) {
        // Only sessions whose offer produced a half-trickle answer can receive, and offerSession
        // stores that answer.
        val session = synchronized(lock) { sessions[sessionId] }
            ?: throw IllegalArgumentException("public-controller-session-not-prepared")
        val answer = session.halfTrickleAnswerSdp
            ?: throw IllegalArgumentException("public-half-trickle-not-negotiated")
        synchronized(lock) {
            // The flag is set under the lock and this method does not clear it, so a second call
            // for the same session throws.
            if (session.receivingIce) {
                throw IllegalArgumentException("public-half-trickle-already-receiving")
            }
            session.receivingIce = true
        }
        session.operationJob = currentCoroutineContext()[Job]
        var finished = false

        try {
            // The 45 s bound covers the whole exchange. Each awaitSignal call also enforces its
            // own 45 s deadline.
            withTimeout(45_000L) {
                while (!finished) {
                    requireOpen(sessionId, session)
                    val signal = awaitSignal(session.client, sessionId, session.connectionAttemptId)
                    // The callback returns true to end the loop once it has what it needs.
                    finished = onSignal(signal, answer)
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Turned into IllegalStateException so a timeout is reported as failure and not
            // mistaken for cancellation.
            throw IllegalStateException("public-half-trickle-timeout", e)
        } finally {
            // Cleared on every exit so a later close does not cancel a finished caller.
            session.operationJob = null
        }
    }

    /**
     * Opens a half-trickle signal of [sessionId] with the session's peer key; a close from the host ends the session,
     * as the accept step treats it.
     */
    internal suspend fun openSignal(sessionId: String, envelope: PublicSignalEnvelope): JsonObject {
        val session = synchronized(lock) { sessions[sessionId] }
            ?: throw IllegalArgumentException("public-controller-session-not-prepared")
        // The body is opened before the kind is checked, so a host close can report its reason.
        val body = session.peer.decryptBody(envelope)
        if (envelope.payload.kind == SignalKind.SESSION_CLOSE) {
            closeSession(sessionId)
            throw IllegalStateException("public-session-closed:".plus(body["reason"]?.jsonPrimitive?.contentOrNull ?: "unknown"))
        }
        return body
    }

    suspend fun offerSession(
        sessionId: String,
        sourceId: String,
        offerSdp: String,
        requestedCapabilities: List<String>,
        profile: RemoteMediaProfile,
        iceTransportPolicy: String,
        requiredFrameBinding: String,
    ): SessionAnswer {
        val session = synchronized(lock) { sessions[sessionId] }
            ?: throw IllegalArgumentException("public-controller-session-not-prepared")
        requireOpen(sessionId, session)
        // offered is set before the send below, so a failed send cannot be retried on the same
        // session.
        if (session.offered) {
            throw IllegalArgumentException("public-controller-session-already-offered")
        }
        if (iceTransportPolicy != "all" && iceTransportPolicy != "relay") {
            throw IllegalArgumentException("invalid-public-ice-transport-policy")
        }
        // Only qualities auto, smooth and clear, and frame rates 15, 30 or 60, are accepted.
        if (profile.quality !in setOf("auto", "smooth", "clear") || profile.maxFps !in setOf(15, 30, 60)) {
            throw IllegalArgumentException("invalid-public-media-profile")
        }
        if (requiredFrameBinding != "fresh-mid-v1") {
            throw IllegalArgumentException("invalid-public-frame-binding")
        }

        // The host is re-resolved, and a permissions version changed since prepare rejects the
        // offer.
        val host = resolveHost(session.host.deviceId)
        if (host.permissionsVersion != session.host.permissionsVersion) {
            throw IllegalArgumentException("host-public-transport-permission-changed")
        }
        // The list must include visual.view, hold no duplicates and name only capabilities the
        // host grants. For example, ["visual.view","visual.view"] fails the duplicate check.
        if (!requestedCapabilities.contains("visual.view") ||
            requestedCapabilities.isEmpty() ||
            requestedCapabilities.toSet().size != requestedCapabilities.size ||
            !requestedCapabilities.all { host.grantedCapabilities.contains(it) }
        ) {
            throw IllegalArgumentException("public-capability-escalation")
        }

        // Advertise half-trickle support unless the offer already carries the marker.
        val parsedOffer = HalfTrickleSdp.parse(offerSdp)
        val sdp = if (parsedOffer.hasHalfTrickle) {
            offerSdp
        } else {
            // The marker goes in at the index the parser reports, and the lines are rejoined with
            // CRLF, including a trailing one.
            parsedOffer.lines.toMutableList()
                .also { it.add(parsedOffer.insertIndex, "a=x-codow-half-trickle:1") }
                .joinToString("\r\n", postfix = "\r\n")
        }

        if (requiredFrameBinding != "fresh-mid-v1") {
            throw IllegalArgumentException("invalid-public-frame-binding")
        }
        val body = buildJsonObject {
            put("kind", "session-init")
            put("sourceId", sourceId)
            put("offerSdp", sdp)
            put("requestedCapabilities", JsonArray(requestedCapabilities.map { JsonPrimitive(it) }))
            // A fresh random nonce is sent with each offer.
            put("controllerNonce", CryptoCodec.generateRandomToken(24))
            put("requiredFrameBinding", requiredFrameBinding)
            put("profile", buildJsonObject {
                put("quality", profile.quality)
                put("maxFps", profile.maxFps)
            })
            // The policy is sent only for relay. The value "all" is left out of the body.
            if (iceTransportPolicy == "relay") {
                put("iceTransportPolicy", "relay")
            }
        }

        // Stored so a close while the answer is awaited cancels this call.
        session.operationJob = currentCoroutineContext()[Job]
        session.offered = true
        // requireOpen runs before and after sealing so that nothing is sent for a session closed
        // in between.
        session.sendMutex.withLock {
            requireOpen(sessionId, session)
            val envelope = runSpan(session, SpanOperation.OFFER_SEAL) {
                session.peer.encryptBody(SignalKind.SESSION_INIT, body)
            }
            requireOpen(sessionId, session)
            runSpan(session, SpanOperation.OFFER_SUBMIT) { session.client.sendSignal(envelope) }
        }

        val answerEnvelope = runSpan(session, SpanOperation.ANSWER_WAIT) {
            awaitSignal(session.client, sessionId, session.connectionAttemptId)
        }
        requireOpen(sessionId, session)
        val answer = runSpan(session, SpanOperation.ANSWER_OPEN) { session.peer.decryptBody(answerEnvelope) }

        val kind = answerEnvelope.payload.kind
        // A close from the host removes the session and surfaces its reason, for example
        // "public-session-closed:unknown" when none is given.
        if (kind == SignalKind.SESSION_CLOSE) {
            closeSession(sessionId)
            val reason = answer["reason"]?.jsonPrimitive?.contentOrNull ?: "unknown"
            throw IllegalStateException("public-session-closed:".plus(reason))
        }
        // The envelope kind and the body's own kind field must both say accept.
        if (kind != SignalKind.SESSION_ACCEPT || answer["kind"]?.jsonPrimitive?.contentOrNull != "session-accept") {
            throw IllegalArgumentException("invalid-public-session-accept")
        }

        // A missing field throws IllegalStateException, while a value that is not an array fails
        // inside jsonArray.
        val grantedCapabilities = (answer["grantedCapabilities"]
            ?: throw IllegalStateException("invalid-public-session-accept"))
            .jsonArray.map { it.jsonPrimitive.content }
        val grantExpiresAt = EvlaBexProtocol.requireString(answer, "grantExpiresAt")
        val frameBinding = EvlaBexProtocol.requireString(answer, "frameBinding")
        val mediaMids = (answer["mediaMids"]
            ?: throw IllegalStateException("invalid-public-session-accept"))
            .jsonArray.map { it.jsonPrimitive.content }
        val activeMediaMid = EvlaBexProtocol.requireString(answer, "activeMediaMid")

        // The grant must be a duplicate-free subset of the request that keeps visual.view, expire
        // after current server time and use the requested frame binding. It also needs 2 to 12
        // unique, well-formed mids that include the active one, so 13 mids or an active mid
        // outside the list fails.
        val grantValid = grantedCapabilities.contains("visual.view") &&
            grantedCapabilities.toSet().size == grantedCapabilities.size &&
            grantedCapabilities.all { requestedCapabilities.contains(it) } &&
            Instant.parse(grantExpiresAt).isAfter(clock()) &&
            frameBinding == requiredFrameBinding &&
            mediaMids.size in 2..12 &&
            mediaMids.toSet().size == mediaMids.size &&
            mediaMids.all { EvlaBexProtocol.mediaMidPattern.matches(it) } &&
            mediaMids.contains(activeMediaMid)
        if (!grantValid) {
            throw IllegalArgumentException("invalid-public-session-grant")
        }

        val answerSdp = EvlaBexProtocol.requireString(answer, "answerSdp")
        // An answer SDP that fails to parse counts as not half-trickle, not as an error.
        val halfTrickle = runCatching { HalfTrickleSdp.parse(answerSdp).hasHalfTrickle }.getOrDefault(false)
        if (halfTrickle) {
            session.halfTrickleAnswerSdp = answerSdp
        }
        session.operationJob = null
        // grantId is read only after the half-trickle answer is stored, so a missing id throws
        // with that answer already kept.
        val grantId = EvlaBexProtocol.requireString(answer, "grantId")
        // The lists are copied into new ArrayLists for the returned answer.
        return SessionAnswer(
            sessionId,
            answerSdp,
            grantId,
            ArrayList(grantedCapabilities),
            grantExpiresAt,
            frameBinding,
            ArrayList(mediaMids),
            activeMediaMid,
            halfTrickle,
        )
    }
}
