package app.remote.ui

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.Settings
import app.kernel.KernelSession
import app.kernel.KernelSessionManager
import app.kernel.api.KernelConnection
import app.kernel.api.KernelConnectionListener
import app.kernel.api.KernelToken
import app.kernel.client.KernelClient
import app.power.PowerClient
import app.power.PowerRequests
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import remote.session.CaptureSourceUtils
import remote.session.RemoteMediaState
import remote.session.RemoteSession
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Several suspend bodies sharing one class; [kind] selects which one runs.
 */
internal class ControllerCoroutine2 private constructor(
    private val kind: Int,
) : suspend (Any?) -> Any? {

    /**
     * Each constructor fills only the fields its own body reads, so every other lateinit field
     * stays unset for that instance. Reading one from the wrong body throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ControllerViewModel
    private lateinit var reason: String
    private lateinit var powerTarget: PowerTarget
    private lateinit var powerAction: String
    private lateinit var requestId: String
    private lateinit var confirmation: String
    private lateinit var powerState: PowerUiState
    private lateinit var powerClient: PowerClient
    private lateinit var token: KernelToken
    private lateinit var sessionManager: KernelSessionManager
    private lateinit var session: KernelSession
    private lateinit var resolver: ContentResolver
    private lateinit var settingUri: Uri
    private lateinit var observer: T1.a_2
    private lateinit var changes: Channel<Unit>
    private lateinit var context: Context
    private lateinit var kernelClient: KernelClient
    private lateinit var endpoint: String
    private lateinit var channelId: String
    private lateinit var credential: String
    private lateinit var clientName: String
    private var attempt = 0
    private lateinit var connectionContinuation: CancellableContinuation<KernelConnection>
    private lateinit var activeRequest: AtomicReference<Any?>
    private lateinit var priority: X.a0_2
    private lateinit var mutatorMutex: o0.u_2
    private lateinit var mutation: suspend () -> Any?
    private lateinit var readBlock: () -> Any?

    constructor(
        priority: X.a0_2,
        mutatorMutex: o0.u_2,
        mutation: suspend () -> Any?,
    ) : this(6) {
        this.priority = priority
        this.mutatorMutex = mutatorMutex
        this.mutation = mutation
    }

    constructor(
        kernelClient: KernelClient,
        endpoint: String,
        channelId: String,
        credential: String,
        clientName: String,
        attempt: Int,
        connectionContinuation: CancellableContinuation<KernelConnection>,
        activeRequest: AtomicReference<Any?>,
    ) : this(5) {
        this.kernelClient = kernelClient
        this.endpoint = endpoint
        this.channelId = channelId
        this.credential = credential
        this.clientName = clientName
        this.attempt = attempt
        this.connectionContinuation = connectionContinuation
        this.activeRequest = activeRequest
    }

    constructor(
        powerClient: PowerClient,
        powerAction: String,
        requestId: String,
        confirmation: String,
    ) : this(3) {
        this.powerClient = powerClient
        this.powerAction = powerAction
        this.requestId = requestId
        this.confirmation = confirmation
    }

    constructor(
        resolver: ContentResolver,
        settingUri: Uri,
        observer: T1.a_2,
        changes: Channel<Unit>,
        context: Context,
    ) : this(4) {
        this.resolver = resolver
        this.settingUri = settingUri
        this.observer = observer
        this.changes = changes
        this.context = context
    }

    constructor(
        token: KernelToken,
        sessionManager: KernelSessionManager,
        session: KernelSession,
    ) : this(2) {
        this.token = token
        this.sessionManager = sessionManager
        this.session = session
    }

    constructor(
        viewModel: ControllerViewModel,
        powerTarget: PowerTarget,
        powerAction: String,
        requestId: String,
        powerState: PowerUiState,
        confirmation: String,
    ) : this(0) {
        this.viewModel = viewModel
        this.powerTarget = powerTarget
        this.powerAction = powerAction
        this.requestId = requestId
        this.powerState = powerState
        this.confirmation = confirmation
    }

    constructor(viewModel: ControllerViewModel, reason: String) : this(1) {
        this.viewModel = viewModel
        this.reason = reason
    }

    constructor(readBlock: () -> Any?) : this(7) {
        this.readBlock = readBlock
    }

    /**
     * The receiver is cast only for kinds 4, 6 and 7. The other bodies ignore it, so any value,
     * including null, is accepted for them.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend operator fun invoke(receiver: Any?): Any? =
        when (kind) {
            0 -> commitPower()
            1 -> recoverRemoteStream()
            2 -> expireKernelToken()
            3 -> requestPowerCommit()
            4 -> collectAnimationScale(receiver as FlowCollector<Float>)
            5 -> openKernelConnection()
            6 -> mutateExclusively(receiver as CoroutineScope)
            else -> emitSnapshots(receiver as FlowCollector<Any?>)
        }

    // Sends the power commit and reflects its outcome if the same request is still the one being sent.
    private suspend fun commitPower(): Any? {
        val target = powerTarget
        val vm = viewModel
        val result = runCatching {
            vm.sendPowerCommand("power.commit", target, powerAction, requestId, confirmation)
        }.getOrNull()
        val uiState = vm.uiState
        // A stale reply must not overwrite newer state. The outcome is applied only while this
        // exact target, action and request id is still pending and the UI still shows "sending".
        if (vm.pendingPowerCommand == Triple(target, powerAction, requestId) &&
            uiState.value.power.status == "sending"
        ) {
            // If the user switched targets while the command was in flight, the reply no longer
            // describes what is on screen, so the status is reported as unknown.
            if (target != vm.currentPowerTarget()) {
                uiState.value = uiState.value.copy(
                    power = powerState.copy(status = "unknown", message = ResourceText(2131690085)),
                )
            } else {
                // A thrown send leaves result null and lands in the else branch as "unknown", not
                // "error".
                val status = when (result?.status) {
                    "accepted" -> "done"
                    "rejected", "cancelled" -> "error"
                    else -> "unknown"
                }
                uiState.value = uiState.value.copy(
                    power = powerState.copy(
                        status = status,
                        message = if (status == "done") {
                            ResourceText(2131690065)
                        } else if (status == "error") {
                            ResourceText(2131690075)
                        } else {
                            ResourceText(2131690085)
                        },
                    ),
                )
            }
        }
        return Unit
    }

    // Waits a moment, then tries to bring a failed remote stream back, over LAN or the public route.
    private suspend fun recoverRemoteStream(): Any? {
        val vm = viewModel
        val refreshState = vm.refreshState
        val remoteSession: RemoteSession = vm.remoteSession
        val uiState = vm.uiState
        // The pause gives the stream time to reconnect on its own before recovery steps in.
        delay(3000L)

        val media: RemoteMediaState = remoteSession.mediaState.value
        // && binds tighter than ||. Recovery stops if the stream is connected, or if its status is
        // neither FAILED nor RECONNECTING.
        if (media.connected || media.status != "FAILED" && media.status != "RECONNECTING") {
            return Unit
        }
        val current = uiState.value
        val hostId = current.liveSessionHostId
        if (hostId == null) {
            return Unit
        }
        // A host that is no longer paired cannot be reconnected, so the session is reset instead.
        if (!vm.isHostPaired(hostId)) {
            vm.resetSession()
            return Unit
        }
        val source: RemoteCaptureSource? =
            current.remoteSources.firstOrNull { it.id == current.activeRemoteSourceId }
        if (source == null) {
            return Unit
        }
        uiState.value = current.copy(
            statusMessage = reason + " \u00b7 \u6b63\u5728\u81ea\u52a8\u6062\u590d\u753b\u9762",
        )
        // Any transport other than "public" takes the LAN route, which needs the paired host
        // entry.
        if (current.liveSessionTransport != "public") {
            val paired = vm.pairedHosts[hostId]
            if (paired == null) {
                return Unit
            }
            runCatching {
                val profile: RemoteMediaProfile = vm.buildMediaProfile()
                remoteSession.startLanSource(paired, source, profile)
            }.onFailure { error ->
                uiState.value = uiState.value.copy(
                    statusMessage = ErrorMessages.describe(
                        "\u753b\u9762\u81ea\u52a8\u6062\u590d\u5931\u8d25",
                        error,
                    ),
                )
            }
            return Unit
        }

        // An earlier remote error is cleared before the public attempt, so a failure below reports
        // only its own error.
        uiState.value = uiState.value.copy(remoteError = null)
        val recovered = runCatching {
            val resolved = RemoteHelpers.resolvePublic(vm.settingsStore, hostId, vm.currentDeviceId(), null)
            val previousSources = resolved.sources
            val connection = vm.connectWithDefaults(hostId, previousSources)
            val sources = connection.sources
            // Resolved a second time with the sources from the first call. The return value is not
            // used.
            RemoteHelpers.resolvePublic(vm.settingsStore, hostId, vm.currentDeviceId(), previousSources)
            vm.publicChannel = connection.channel
            vm.evlaBex = connection.session
            vm.uiState.value = vm.uiState.value.copy(controlStatus = vm.controlStatus(false))
            // The previously active source may be gone after reconnecting. In that case matched is
            // null and no source is attached.
            val matched = CaptureSourceUtils.findMatching(source, sources)
            if (matched != null) {
                vm.remoteSession.attachSource(matched)
            }
            Triple(sources, matched, connection.channel)
        }
        recovered.onSuccess { (recoveredSources, matched, _) ->
            refreshState.clearSession(hostId)
            val state = uiState.value
            val ordered = CaptureSourceUtils.sortForDisplay(recoveredSources)
            // A null id leaves no active source, and the status text asks the user to choose a new
            // one.
            val matchedId = matched?.id
            val description = remoteSession.mediaState.value.description
            uiState.value = state.copy(
                controlStatus = if (matched != null) vm.controlStatus(true) else vm.controlStatus(false),
                mediaDescription = description,
                remoteSources = ordered,
                activeRemoteSourceId = matchedId,
                remoteError = null,
                statusMessage = if (matched == null) {
                    "\u516c\u7f51\u5df2\u6062\u590d\uff0c\u539f\u7a97\u53e3\u5df2\u5173\u95ed\uff1b\u8bf7\u9009\u62e9\u65b0\u7684\u6765\u6e90"
                } else {
                    "\u516c\u7f51\u753b\u9762\u4e0e\u63a7\u5236\u901a\u9053\u5df2\u81ea\u52a8\u6062\u590d"
                },
            )
        }
        recovered.onFailure { error ->
            uiState.value = uiState.value.copy(
                statusMessage = ErrorMessages.describe(
                    "\u516c\u7f51\u753b\u9762\u81ea\u52a8\u6062\u590d\u5931\u8d25",
                    error,
                ),
            )
        }
        return Unit
    }

    // Expires the kernel session once its token runs out, unless another session or token took over.
    private suspend fun expireKernelToken(): Any? {
        // Worked example: expiresAt 10:00:05 with the clock at 10:00:00 gives 5000 ms. A token
        // that has already expired gives zero or less.
        val remaining = Instant.parse(token.expiresAt).toEpochMilli() - sessionManager.clock().toEpochMilli()
        // A past or present expiry is clamped to 1 ms, so the check still runs after a single
        // short delay.
        delay(if (remaining < 1L) 1L else remaining)
        val manager = sessionManager
        manager.mutex.withLock {
            // The identities are compared under the manager's mutex. A session or token that
            // replaced these in the meantime is left untouched.
            if (manager.activeSession === session && manager.activeToken === token) {
                manager.expire("kernel-token-expired")
            }
        }
        return Unit
    }

    private suspend fun requestPowerCommit(): Any? =
        runCatching {
            val response = powerClient.send(
                PowerRequests.build("power.commit", powerAction, requestId, confirmation),
            )
            PowerCommitParser.parse(response, powerAction, requestId)
        }

    // Emits the animator duration scale each time the observed setting changes.
    private suspend fun collectAnimationScale(collector: FlowCollector<Float>): Any? {
        // The observer is registered before the loop, so no change between registration and the
        // first receive is lost.
        resolver.registerContentObserver(settingUri, false, observer)
        try {
            for (signal in changes) {
                // The signal's value is ignored, and the current setting is re-read each time. 1.0
                // is returned when the setting is absent.
                collector.emit(
                    Settings.Global.getFloat(context.contentResolver, "animator_duration_scale", 1.0F),
                )
            }
        } finally {
            // Runs when the collector is cancelled too, so the observer never outlives the flow.
            resolver.unregisterContentObserver(observer)
        }
        return Unit
    }

    private fun openKernelConnection(): Any? {
        val continuation = connectionContinuation
        try {
            val connection = kernelClient.connect(
                endpoint,
                channelId,
                credential,
                clientName,
                attempt,
                KernelConnectionListener(activeRequest, continuation),
            )
            // The listener also holds this continuation, and it may already be resumed or
            // cancelled. Resuming it again would throw IllegalStateException.
            if (continuation.isActive) {
                continuation.resume(connection)
            }
        } catch (e: Throwable) {
            if (continuation.isActive) {
                continuation.resumeWithException(e)
            }
        } finally {
            // Cleared on success and failure alike, so no request reference is left behind once
            // the connect call returns.
            activeRequest.set(null)
        }
        return Unit
    }

    // Takes over the mutex from any lower-priority mutation, then runs the block under its lock.
    private suspend fun mutateExclusively(scope: CoroutineScope): Any? {
        val mutex = mutatorMutex
        val mutator = o0.t_2(priority, scope.coroutineContext[Job]!!)
        val current = mutex.a
        while (true) {
            val previous = current.get() as o0.t_2?
            if (previous != null && mutator.a < previous.a) {
                throw CancellationException("Current mutation had a higher priority")
            }
            // If the slot changed between the read and the swap, the loop re-reads it and checks
            // priority again.
            if (current.compareAndSet(previous, mutator)) {
                if (previous != null) {
                    // The replaced mutation's job is cancelled, but the lock is acquired only
                    // below, so this body waits for it to release.
                    previous.b.cancel(null)
                }
                break
            }
        }
        return mutex.b.withLock {
            try {
                mutation()
            } finally {
                // Cleared only if this mutator still holds the slot, so a newer mutation that took
                // over is not erased.
                current.compareAndSet(mutator, null)
            }
        }
    }

    // Re-reads the block whenever an applied snapshot touched something it read, emitting changed values.
    private suspend fun emitSnapshots(collector: FlowCollector<Any?>): Nothing {
        val readSet = T.E_2()
        val readObserver = T.I_2(readSet, 1)
        // Unlimited, so apply notifications never suspend the code that applies snapshots.
        val appliedChanges = Channel<Set<Any?>>(Channel.UNLIMITED)
        val applyObserver = A0.C_2(22, appliedChanges)
        A0.q_2.f(A0.o_2.c)
        synchronized(A0.q_2.b) {
            A0.q_2.g = A0.q_2.g + applyObserver
        }
        val observerHandle = A.d_2(1, applyObserver)
        try {
            val firstSnapshot = A0.q_2.k().t(readObserver)
            var lastValue = try {
                val previous = firstSnapshot.j()
                try {
                    readBlock()
                } finally {
                    A0.i_2.p(previous)
                }
            } finally {
                firstSnapshot.c()
            }
            // The first value is always emitted. Later values are emitted only when they differ by
            // equals.
            collector.emit(lastValue)
            while (true) {
                var changed: Set<Any?>? = appliedChanges.receive()
                var found = false
                // Every queued change set is drained with tryReceive before re-reading, so a burst
                // of changes costs one re-read.
                while (changed != null) {
                    if (!found) {
                        val elements = readSet.b
                        val metadata = readSet.a
                        val lastIndex = metadata.size - 2
                        if (lastIndex >= 0) {
                            var index = 0
                            scan@ while (true) {
                                var slot = metadata[index]
                                // Skip metadata groups without any occupied slot.
                                if ((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L != -0x7f7f7f7f7f7f7f80L) {
                                    // Worked example: when index is below lastIndex, the inverted
                                    // difference is non-negative and ushr 31 gives 0, so all 8
                                    // slots are scanned. At index == lastIndex, inv gives -1 and
                                    // ushr 31 gives 1, so only 7 slots are scanned.
                                    val slotCount = 8 - ((index - lastIndex).inv() ushr 31)
                                    for (offset in 0 until slotCount) {
                                        // A slot byte below 128 (high bit clear) marks an occupied
                                        // entry. Only those entries are tested against the change
                                        // set.
                                        if ((slot and 0xffL) < 128L &&
                                            changed.contains(elements[(index shl 3) + offset])
                                        ) {
                                            found = true
                                            break@scan
                                        }
                                        slot = slot shr 8
                                    }
                                    // A short group is the last one, so the scan ends there.
                                    if (slotCount != 8) {
                                        break
                                    }
                                }
                                if (index == lastIndex) {
                                    break
                                }
                                index++
                            }
                        }
                    }
                    changed = appliedChanges.tryReceive().getOrNull()
                }
                if (found) {
                    readSet.b()
                    val snapshot = A0.q_2.k().t(readObserver)
                    val newValue = try {
                        val previous = snapshot.j()
                        try {
                            readBlock()
                        } finally {
                            A0.i_2.p(previous)
                        }
                    } finally {
                        snapshot.c()
                    }
                    if (newValue != lastValue) {
                        collector.emit(newValue)
                        lastValue = newValue
                    }
                }
            }
        } finally {
            observerHandle.j()
        }
    }
}
