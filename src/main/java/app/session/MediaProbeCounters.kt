package app.session

import java.time.Instant
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * The media-state poll of one session (MediaStateLoop.stateLoop): which media-state protocol the host speaks,
 * when the last and the first probe went out, whether one is in flight or a refresh was asked for, how many
 * probes failed, and the last state the host reported.
 */
class MediaProbeCounters {
    @Volatile var protocol = MediaKind.UNKNOWN
    @Volatile var probeInFlight = false
    @Volatile var lastProbeAtMs: Long? = null
    @Volatile var firstProbeAtMs: Long? = null
    @Volatile var refreshRequested = false
    @Volatile var failureCount = 0
    @Volatile var state: MediaState? = null

    /**
     * A probe's answer: a state the host reported makes the protocol V2; an unreadable one is kept out and
     * leaves the last state. Either way the probe is no longer in flight.
     */
    fun applyState(state: MediaState?) {
        probeInFlight = false
        if (state != null) {
            this.state = state
            protocol = MediaKind.V2
        }
    }
}

/** Whether the session can carry requests: its transport is connected and its control channel open. */
val KernelRtcState.connected: Boolean get() = transportConnected && controlOpen

/** Whether the session is still connecting (no frame decoded yet); the media-state poll runs faster then. */
val RemoteSessionController.connecting: Boolean get() = sessionState.value.firstDecodedMs == null

/** Publishes the media-state poll's result for [permit]'s generation in [RemoteSessionController.statsState]. */
fun RemoteSessionController.applyGeneration(permit: Permit) {
    if (!isCurrent(permit)) return
    val counters = qualityCounters
    statsState.mediaView.value = MediaSessionView(permit.binding.generation, counters.protocol, counters.state)
}

/** How long a view command waits for its ViewReply (a guess: no caller gives it). */
const val VIEW_REPLY_TIMEOUT_MS = 5_000L

/**
 * Sends the view command [command] for [permit] and waits for its ViewReply; a refusal fails with
 * [KernelCommandException], no reply in [VIEW_REPLY_TIMEOUT_MS] with a TimeoutCancellationException.
 */
suspend fun RemoteSessionController.request(permit: Permit, command: String): JsonObject =
    requestReply(permit, command, null, null, null, null, null, null, null, VIEW_REPLY_TIMEOUT_MS, null)

/**
 * A message of the session's broker signalling: a LeaseRenew that checks out extends the permit's lease (one
 * that does not fails the session with kernel-lease-invalid); SessionClosed fails the session with its reason,
 * a broker Error with its code. Other messages belong to the connect and are left alone here.
 */
fun RemoteSessionController.onSignallingMessage(message: JsonObject) {
    val permit = currentSession ?: return
    when ((message["type"] as? JsonPrimitive)?.content) {
        "LeaseRenew" -> runCatching {
            val now = Instant.now()
            SessionValidator.validateLeaseRenew(message, permit, permit.hostPublicKey, now, now.toEpochMilli())
            val expiresAt = Instant.parse(message.getValue("expiresAt").jsonPrimitive.content)
            permit.lease = Lease(expiresAt.toEpochMilli(), message.getValue("sequence").jsonPrimitive.long, expiresAt)
        }.onFailure { failSession("kernel-lease-invalid") }
        "SessionClosed" -> ControlMessageParser.parseSessionClosed(message)?.let { failSession(it.reason) }
        "Error" -> ControlMessageParser.parseError(message)?.let { failSession(it.code) }
    }
}

/** The session's signalling channel closed: the session in progress fails with kernel-signalling-closed. */
fun RemoteSessionController.onSignallingClosed(reason: String?) {
    if (currentSession != null) failSession(reason ?: "kernel-signalling-closed")
}
