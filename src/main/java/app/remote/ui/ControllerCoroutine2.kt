/*
 * Packs five suspend bodies behind one function type: each secondary constructor fixes kind and
 * fills only the fields its own body reads, and invoke dispatches on kind. requestPowerCommit
 * sends a power.commit request and returns its parsed outcome wrapped in a Result. commitPower has
 * the view model send the command, then writes the outcome into uiState only if that request is
 * still current. recoverRemoteStream retries a failed stream over LAN or the public route after a
 * pause. expireKernelToken ends a kernel session when its token's time is up, and
 * openKernelConnection hands a blocking connect result to a waiting continuation.
 */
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
import app.power.send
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
     * The fields form a shared pool of inputs. Each constructor assigns only the subset its body
     * uses, and the rest stay uninitialized, so a body reading another kind's field would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ControllerViewModel
    private lateinit var reason: String
    private lateinit var powerTarget: RemotePowerTarget
    private lateinit var powerAction: String
    private lateinit var requestId: String
    private lateinit var confirmation: String
    private lateinit var powerState: RemotePowerUiState
    private lateinit var powerClient: PowerClient
    private lateinit var token: KernelToken
    private lateinit var sessionManager: KernelSessionManager
    private lateinit var session: KernelSession
    private lateinit var kernelClient: KernelClient
    private lateinit var endpoint: String
    private lateinit var channelId: String
    private lateinit var credential: String
    private lateinit var clientName: String
    /**
     * Stays 0 unless the kind 5 constructor sets it, and is passed unchanged to connect.
     */
    private var attempt = 0
    private lateinit var connectionContinuation: CancellableContinuation<KernelConnection>
    /**
     * The finally in openKernelConnection resets this to null whether connect succeeds or throws.
     */
    private lateinit var activeRequest: AtomicReference<Any?>

    /**
     * Kind 5, which invoke reaches through its else branch. The continuation is the caller
     * suspended until a connection or an error arrives, and the listener is built around that same
     * continuation.
     */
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

    /**
     * Kind 3: the inputs requestPowerCommit packs into a power.commit request.
     */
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

    /**
     * Kind 2: the token and session are kept so they can be compared by identity after the delay.
     */
    constructor(
        token: KernelToken,
        sessionManager: KernelSessionManager,
        session: KernelSession,
    ) : this(2) {
        this.token = token
        this.sessionManager = sessionManager
        this.session = session
    }

    /**
     * Kind 0: powerState is the snapshot whose phase and notice are overwritten when the result is
     * written back.
     */
    constructor(
        viewModel: ControllerViewModel,
        powerTarget: RemotePowerTarget,
        powerAction: String,
        requestId: String,
        powerState: RemotePowerUiState,
        confirmation: String,
    ) : this(0) {
        this.viewModel = viewModel
        this.powerTarget = powerTarget
        this.powerAction = powerAction
        this.requestId = requestId
        this.powerState = powerState
        this.confirmation = confirmation
    }

    /**
     * Kind 1: reason is prefixed to the diagnostic shown while recovery runs.
     */
    constructor(viewModel: ControllerViewModel, reason: String) : this(1) {
        this.viewModel = viewModel
        this.reason = reason
    }

    /**
     * The bodies ignore the receiver, so any value, including null, is accepted.
     */
    override suspend operator fun invoke(receiver: Any?): Any? =
        when (kind) {
            0 -> commitPower()
            1 -> recoverRemoteStream()
            2 -> expireKernelToken()
            3 -> requestPowerCommit()
            // Kinds 4, 6 and 7 were library bodies (animation scale, MutatorMutex, snapshotFlow);
            // their callers use the libraries.
            else -> openKernelConnection()
        }

    // Sends the power commit and reflects its outcome if the same request is still the one being sent.
    private suspend fun commitPower(): Any? {
        val target = powerTarget
        val vm = viewModel
        // Any exception from sendPowerCommand becomes null here, and the when below maps null to
        // "unknown".
        val result = runCatching {
            vm.sendPowerCommand("power.commit", target, powerAction, requestId, confirmation)
        }.getOrNull()
        val uiState = vm.uiState
        // This guard drops stale results. The pending request must still equal this exact (target,
        // action, id) triple and the phase must still be "sending". Otherwise nothing is written,
        // leaving the state to whatever replaced it.
        if (vm.pendingPowerRequest == Triple(target, powerAction, requestId) &&
            uiState.value.remotePower.phase == "sending"
        ) {
            // If the selected target changed while the command was in flight, the result cannot be
            // tied to what is shown, so the phase becomes "unknown" whatever came back.
            if (target != vm.currentPowerTarget()) {
                uiState.value = uiState.value.copy(
                    remotePower = powerState.copy(phase = "unknown", notice = ResourceText(2131690085)),
                )
            } else {
                // Example: "accepted" gives "done", "rejected" or "cancelled" gives "error", and
                // null or any other state gives "unknown". The notice below follows the same three
                // cases.
                val status = when (result?.state) {
                    "accepted" -> "done"
                    "rejected", "cancelled" -> "error"
                    else -> "unknown"
                }
                uiState.value = uiState.value.copy(
                    remotePower = powerState.copy(
                        phase = status,
                        notice = if (status == "done") {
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
        // The checks below read the media state only after this 3 s pause.
        delay(3000L)

        val media: RemoteMediaState = remoteSession.mediaState.value
        // Only a disconnected stream whose status is FAILED or RECONNECTING goes on. A connected
        // stream, or any other status, ends here.
        if (media.connected || media.status != "FAILED" && media.status != "RECONNECTING") {
            return Unit
        }
        val current = uiState.value
        val hostId = current.liveSessionHostId
        if (hostId == null) {
            return Unit
        }
        // An unpaired host is not reconnected; the session is reset instead.
        if (!vm.isHostPaired(hostId)) {
            vm.resetSession()
            return Unit
        }
        // Recovery needs the source that was active. If no listed source has the active id,
        // including when that id is null, nothing more happens.
        val source: RemoteCaptureSource? =
            current.remoteSources.firstOrNull { it.id == current.activeRemoteSourceId }
        if (source == null) {
            return Unit
        }
        uiState.value = current.copy(
            diagnostic = reason + " \u00b7 \u6b63\u5728\u81ea\u52a8\u6062\u590d\u753b\u9762",
        )
        // Any transport other than "public" takes the LAN path, which needs a paired host record.
        if (current.liveSessionTransport != "public") {
            val paired = vm.pairedHosts[hostId]
            if (paired == null) {
                return Unit
            }
            // A LAN failure only updates the diagnostic. The return below skips the public path
            // whether the restart worked or not.
            runCatching {
                val profile: RemoteMediaProfile = vm.buildMediaProfile()
                remoteSession.startLanSource(paired, source, profile)
            }.onFailure { error ->
                uiState.value = uiState.value.copy(
                    diagnostic = ErrorMessages.describe(
                        "\u753b\u9762\u81ea\u52a8\u6062\u590d\u5931\u8d25",
                        error,
                    ),
                )
            }
            return Unit
        }

        // Clears any earlier failure kind before the public attempt; success clears it again
        // below.
        uiState.value = uiState.value.copy(connectionFailureKind = null)
        val recovered = runCatching {
            // The first resolve passes null for previous sources, and its sources are handed to
            // connectWithDefaults. The second resolve passes those same sources once the
            // connection is up.
            val resolved = RemoteHelpers.resolvePublic(vm.settingsStore, hostId, vm.currentDeviceId(), null)
            val previousSources = resolved.sources
            val connection = vm.connectWithDefaults(hostId, previousSources)
            val sources = connection.sources
            RemoteHelpers.resolvePublic(vm.settingsStore, hostId, vm.currentDeviceId(), previousSources)
            // The new channel and session replace the view model's previous ones before any source
            // is attached.
            vm.publicChannel = connection.channel
            vm.evlaBex = connection.session
            vm.uiState.value = vm.uiState.value.copy(controlStatus = vm.controlStatus(false))
            // The old source is looked up among the new connection's sources, and only a match is
            // attached to the media session.
            val matched = CaptureSourceUtils.findMatching(source, sources)
            if (matched != null) {
                vm.remoteSession.attachSource(matched)
            }
            Triple(sources, matched, connection.channel)
        }
        // On success the host's refresh state is cleared and the sources are sorted for display. A
        // missing match sets the active source id to null and picks the other diagnostic text.
        recovered.onSuccess { (recoveredSources, matched, _) ->
            refreshState.clearSession(hostId)
            val state = uiState.value
            val ordered = CaptureSourceUtils.sortForDisplay(recoveredSources)
            val matchedId = matched?.id
            val description = remoteSession.mediaState.value.description
            uiState.value = state.copy(
                controlStatus = if (matched != null) vm.controlStatus(true) else vm.controlStatus(false),
                mediaDescription = description,
                remoteSources = ordered,
                activeRemoteSourceId = matchedId,
                connectionFailureKind = null,
                diagnostic = if (matched == null) {
                    "\u516c\u7f51\u5df2\u6062\u590d\uff0c\u539f\u7a97\u53e3\u5df2\u5173\u95ed\uff1b\u8bf7\u9009\u62e9\u65b0\u7684\u6765\u6e90"
                } else {
                    "\u516c\u7f51\u753b\u9762\u4e0e\u63a7\u5236\u901a\u9053\u5df2\u81ea\u52a8\u6062\u590d"
                },
            )
        }
        // Any exception thrown inside the public attempt lands here and only changes the
        // diagnostic.
        recovered.onFailure { error ->
            uiState.value = uiState.value.copy(
                diagnostic = ErrorMessages.describe(
                    "\u516c\u7f51\u753b\u9762\u81ea\u52a8\u6062\u590d\u5931\u8d25",
                    error,
                ),
            )
        }
        return Unit
    }

    // Expires the kernel session once its token runs out, unless another session or token took over.
    private suspend fun expireKernelToken(): Any? {
        // remaining is the number of milliseconds from the manager's clock to the token's expiry.
        // Instant.parse throws if expiresAt is not an ISO-8601 instant.
        val remaining = Instant.parse(token.expiresAt).toEpochMilli() - sessionManager.clock().toEpochMilli()
        // Example: a token already 5 s past expiry gives -5000, which is clamped to a 1 ms delay,
        // so the expiry check below still runs.
        delay(if (remaining < 1L) 1L else remaining)
        val manager = sessionManager
        // Under the mutex, identity checks confirm the same session and token are still active. If
        // either was replaced during the wait, the newer one is left alone.
        manager.mutex.withLock {
            if (manager.activeSession === session && manager.activeToken === token) {
                manager.expire("kernel-token-expired")
            }
        }
        return Unit
    }

    /**
     * Returns a Result: success holds the outcome parsed for this requestId and action, and any
     * send or parse exception is kept as a failure rather than thrown.
     */
    private suspend fun requestPowerCommit(): Any? =
        runCatching {
            val response = powerClient.send(
                PowerRequests.build("power.commit", powerAction, requestId, confirmation),
            )
            RemotePowerParser.parseResult(response, requestId, powerAction)
        }

    /**
     * connect runs synchronously here. The isActive checks avoid resuming a continuation that was
     * cancelled or already resumed, since a second resume would throw.
     */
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
            if (continuation.isActive) {
                continuation.resume(connection)
            }
        } catch (e: Throwable) {
            if (continuation.isActive) {
                continuation.resumeWithException(e)
            }
        } finally {
            // Runs on both success and failure, so the shared reference never keeps a finished
            // request.
            activeRequest.set(null)
        }
        return Unit
    }

}
