/*
 * Runs one of several suspend routines, chosen by the integer kind fixed at construction, against
 * five untyped slots that the constructors fill. Each routine casts the slots it needs back to
 * concrete types, so the slot layout for a kind must match what that routine reads. Most routines
 * report their results by writing Compose MutableState or the view model's uiState, or by
 * publishing through a refresher or controller, rather than by returning them. Only kind 3 reads
 * the receiver passed to invoke. Kind 5 returns null, kind 9 returns a Result, kind 14 returns a
 * Decision and the default branch returns the awaited acknowledgement.
 */
package app.remote.ui

import account.Account
import account.AccountBackend
import account.AccountRefresher
import account.AccountState
import account.AccountStatus
import account.RefreshMode
import account.RefreshRequest
import account.SignedOutException
import android.util.Log
import androidx.compose.runtime.MutableState
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import decision.Decision
import decision.DecisionBatch
import device.DeviceInfo
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import lan.ControllerLanSession as LanSession
import org.webrtc.DataChannel
import polling.PollResult
import power.PowerChannel
import power.PowerCommands
import power.genericError
import power.reasonText
import power.request
import app.remote.ui.ResourceString as UiText
import power.PowerController
import power.PowerException
import power.PowerOutcome
import rtc.RtcClient
import rtc.RtcStreams
import session.ActivationFinished
import session.ActivationTarget
import session.ActivationTimedOut
import app.session.KernelChannel
import session.KernelSession
import session.RecoveryEvent
import session.SessionCapabilities
import session.SessionTimeout

/**
 * Suspend bodies of several screens and helpers; [kind] selects which one [invoke] runs.
 */
@Suppress("UNCHECKED_CAST")
class RemoteCoroutine private constructor(val kind: Int) {
    /**
     * These five slots mean different things per kind and are cast only when invoke runs, so a
     * value of the wrong type in a slot fails with ClassCastException at that point, not at
     * construction.
     */
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var fourth: Any? = null
    var fifth: Any? = null

    /**
     * Layout for kind 14 (pollDecision): the starting decision goes in second, the active check in
     * third, the wait function in fourth and the poller in fifth.
     */
    constructor(
        initial: Decision,
        checkActive: () -> Unit,
        poll: suspend () -> PollResult,
        wait: suspend (Long) -> Unit
    ) : this(14) {
        second = initial
        third = checkActive
        fifth = poll
        fourth = wait
    }

    /**
     * Layout for kind 6 (checkAndStamp): model in first, stamp state in second, PNG bytes in
     * third, upload in fourth and tracker in fifth.
     */
    constructor(
        model: ControllerViewModel,
        bytes: ByteArray,
        upload: FrameUpload,
        tracker: UploadTracker,
        stamp: MutableState<*>
    ) : this(6) {
        first = model
        third = bytes
        fourth = upload
        fifth = tracker
        second = stamp
    }

    /**
     * Layout for kind 1: performAction reads fifth, second, third, first, fourth in that order,
     * which hands ControllerActions.perform the arguments in the same order this constructor takes
     * them.
     */
    constructor(
        action: Function1<*, *>,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        thirdState: MutableState<*>,
        onDone: Function1<*, *>
    ) : this(1) {
        fifth = action
        second = firstState
        third = secondState
        first = thirdState
        fourth = onDone
    }

    /**
     * These generic constructors fill the trailing slots and leave the leading ones null. The
     * caller must pick the overload that covers every slot the kind reads; for example, kind 8
     * reads only fourth and fifth.
     */
    constructor(fourth: Any?, fifth: Any?, kind: Int) : this(kind) {
        this.fourth = fourth
        this.fifth = fifth
    }

    constructor(third: Any?, fourth: Any?, fifth: Any?, kind: Int) : this(kind) {
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
    }

    constructor(second: Any?, third: Any?, fourth: Any?, fifth: Any?, kind: Int) : this(kind) {
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
    }

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, kind: Int) : this(kind) {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
    }

    /**
     * The receiver is cast only for kinds that use it; the other kinds ignore it, and any kind not
     * listed sends the batch. (Kinds 11-13 and 16-22 copied library internals: foundation
     * gestures and text input, repeatOnLifecycle, Room's query flow and the Recomposer loop.)
     */
    suspend operator fun invoke(receiver: Any?): Any? = when (kind) {
        0 -> activateTarget()
        1 -> performAction()
        2 -> refreshPowerStatus()
        3 -> recoverNetwork(receiver as () -> Unit)
        4 -> keepLanSessionAlive()
        5 -> retryEach()
        6 -> checkAndStamp()
        7 -> refreshAccount()
        8 -> watchKernelChannel()
        9 -> cancelPower()
        10 -> queryPowerStatus()
        14 -> pollDecision()
        else -> sendBatch()
    }

    /**
     * Publishes the target id as busy and clears any earlier error before starting. The
     * ActivationTask then runs under an 8000 ms limit. The finally block clears the busy marker
     * whether the task finishes, times out, throws or is cancelled.
     */
    private suspend fun activateTarget() {
        val target = first as ActivationTarget
        val errorState = third as MutableState<UiText?>
        val busyState = second as MutableState<String?>
        busyState.value = target.id
        errorState.value = null
        try {
            val outcome = SessionTimeout.shared.run(
                8000L,
                ActivationTask(fourth as Function2<*, *, *>, target, fifth as Function1<*, *>, null, 1)
            )
            // A finished outcome with status "ready" leaves errorState null. Three known failure
            // statuses each map to their own string, and any other status maps to a fallback
            // string. A timeout gets a separate string.
            when (outcome) {
                is ActivationFinished -> if (outcome.status != "ready") {
                    errorState.value = when (outcome.status as String) {
                        "outside-screen" -> UiText(2131691101)
                        "blocked" -> UiText(2131691098)
                        "activation-failed" -> UiText(2131691097)
                        else -> UiText(2131691099)
                    }
                }
                ActivationTimedOut -> errorState.value = UiText(2131691100)
            }
        } finally {
            busyState.value = null
        }
    }

    private suspend fun performAction() {
        ControllerActions.perform(
            fifth as Function1<*, *>,
            second as MutableState<*>,
            third as MutableState<*>,
            first as MutableState<*>,
            fourth as Function1<*, *>
        )
    }

    /**
     * Failures of sendPowerCommand are absorbed by runCatching, so this routine never reports an
     * error itself. It changes remotePower only if the pending request's third component still
     * equals the request id held in third, the target is still current and the state is terminal.
     * For example, "rejected" sets phase "error", and only "accepted" sets phase "done".
     */
    private suspend fun refreshPowerStatus() {
        val target = fourth as PowerTarget
        val model = second as ControllerViewModel
        val outcome = runCatching {
            model.sendPowerCommand("power.status", target, fifth as String, third as String, null)
        }
        val status = outcome.getOrNull()
        if (status != null) {
            val state = status.state
            val pending = model.pendingPowerRequest
            val uiState = model.uiState
            if ((pending?.third as String?) == third as String &&
                target == model.currentPowerTarget() &&
                setOf("accepted", "rejected", "cancelled").contains(state)
            ) {
                val updated = uiState.value.copy(
                    remotePower = uiState.value.remotePower.copy(
                        phase = if (state == "accepted") "done" else "error",
                        notice = if (state == "accepted") UiText(2131690065) else UiText(2131690075)
                    )
                )
                uiState.value = updated
            }
        }
    }

    /**
     * checkActive runs before any work, is passed into the reconnect progress and runs again once
     * reconnecting returns. This lets a recovery that is no longer wanted stop before it touches
     * uiState.
     */
    private suspend fun recoverNetwork(checkActive: () -> Unit) {
        val model = second as ControllerViewModel
        val client = model.rtcClient
        try {
            checkActive()
            client.reportStatus("RECONNECTING", "\u6b63\u5728\u91cd\u65b0\u8fde\u63a5")
            ControllerViewModel.resetCapture(model)
            val (captured, source) = model.reconnectCapture(
                (third as DeviceInfo).id,
                fourth as RemoteCaptureSource,
                true,
                ReconnectProgress(checkActive, null, 2)
            )
            checkActive()
            // A missing source, a missing kernel session or capabilities, missing recovery support
            // or a closed connection each throw. The catch below then records the error.
            if (source == null) {
                throw IllegalStateException("network-recovery-source-unavailable")
            }
            val capabilities = checkNotNull(model.kernelSession?.capabilities())
            check(SessionCapabilities.supportsRecovery(capabilities) && client.connection.value.open)
            val uiState = model.uiState
            val current = uiState.value
            val streams = RtcStreams.toStreamList(captured)
            uiState.value = current.copy(
                recovering = false,
                connected = true,
                reconnectFailed = false,
                reconnectError = null,
                reconnectDetail = null,
                audioRoute = client.connection.value.audioRoute,
                streams = streams,
                sourceId = source.id,
                sourceLabel = source.name,
                capabilities = capabilities.features,
                statusText = "\u8fde\u63a5\u5df2\u6062\u590d"
            )
            ControllerViewModel.resumeAfterRecovery(model)
            model.recoveryLog.record(RecoveryEvent.RECOVERY_SUCCEEDED)
        } catch (e: Throwable) {
            // Any failure other than cancellation is stored in the ObjectRef held in fifth before
            // it is rethrown. The caller can therefore read what went wrong, while a cancellation
            // leaves that slot unchanged.
            if (e !is CancellationException) {
                (fifth as Ref.ObjectRef<Throwable?>).element = e
            }
            throw e
        }
    }

    /**
     * Loops for as long as the map entry for this session id carries the same token. If the entry
     * is removed or replaced, the loop returns without renewing. Each renewed session becomes the
     * session whose token the next pass checks.
     */
    private suspend fun keepLanSessionAlive() {
        val model = fifth as ControllerViewModel
        var session = fourth as LanSession
        while (true) {
            val current = model.lanSessions[session.id]
            if (current?.token != session.token) return
            val expiresAt = Instant.parse(session.expiresAt)
            // Renewal is scheduled 60 s before expiry. If expiry is 90 s away, the wait is 30,000
            // ms. If expiry is under 60 s away, the wait comes out negative and is clamped to 0,
            // so renewal starts at once.
            val renewAt = expiresAt.minusSeconds(60L)
            var waitMillis = Duration.between(Instant.now(), renewAt).toMillis()
            if (waitMillis < 0L) {
                waitMillis = 0L
            }
            delay(waitMillis)
            var renewed: LanSession? = null
            // Retries every 5 s until the session's expiry instant passes. Each failure is logged
            // and shown in statusText. If no attempt succeeds before expiry, the session is
            // expired and the routine ends.
            while (renewed == null && Instant.now().isBefore(expiresAt)) {
                val result = runCatching { ControllerViewModel.renewLanSession(model, session) }
                val error = result.exceptionOrNull()
                if (error != null) {
                    Log.w("ArcController", "LAN session renewal failed", error)
                    val uiState = model.uiState
                    uiState.value = uiState.value.copy(
                        statusText = UiTexts.failure("\u4f1a\u8bdd\u7eed\u671f\u91cd\u8bd5", error)
                    )
                    delay(5000L)
                } else {
                    renewed = result.getOrNull()
                }
            }
            if (renewed == null) {
                ControllerViewModel.expireLanSession(model, session)
                return
            }
            session = renewed
        }
    }

    // Sends "up" for every key in reverse order; the first failure is rethrown after all keys were tried.
    private suspend fun retryEach(): Any? {
        val keys = third as List<String>
        val shouldContinue = fourth as () -> Boolean
        val send = fifth as suspend (String, String) -> Any?
        var failure: Throwable? = null
        // For keys [a, b, c], the order is c, b, a. If b and a both fail, b's error is the one
        // thrown. shouldContinue is checked before each key, and stopping early still rethrows any
        // failure already caught.
        for (key in keys.asReversed()) {
            if (!shouldContinue()) break
            try {
                send(key, "up")
            } catch (e: Throwable) {
                if (failure == null) {
                    failure = e
                }
            }
        }
        if (failure != null) throw failure
        return null
    }

    private suspend fun checkAndStamp() {
        val model = first as ControllerViewModel
        val tracker = fifth as UploadTracker
        val upload = fourth as FrameUpload
        // Any exception from validatePng other than cancellation counts the same as a rejected
        // PNG.
        val accepted = try {
            model.validatePng(third as ByteArray, upload.format, UploadProgress(tracker, 13, upload))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        if (accepted) {
            // The tracker is cleared only while it still tracks this exact upload, so a newer
            // upload that replaced it is left alone. The stamp then records the acceptance time in
            // nanoTime units.
            if (tracker.current === upload) {
                tracker.clear()
            }
            (second as MutableState<Long>).value = System.nanoTime()
        } else if (tracker.shouldReport(upload, model.hasActiveStream())) {
            tracker.fail(upload, UiText(2131691059))
        }
    }

    private suspend fun refreshAccount() {
        val account = fifth as Account
        val backend = first as AccountBackend
        val mode = fourth as RefreshMode
        val request = third as RefreshRequest
        val refresher = second as AccountRefresher
        val token: String
        // Getting the token sorts failures into three cases. Cancellation propagates,
        // SignedOutException publishes SIGNED_OUT, and any other error publishes UNAVAILABLE.
        try {
            token = backend.tokenProvider() as String
        } catch (e: CancellationException) {
            throw e
        } catch (e: SignedOutException) {
            refresher.publish(request, mode, AccountStatus(AccountState.SIGNED_OUT))
            return
        } catch (e: Throwable) {
            refresher.publish(request, mode, AccountStatus(AccountState.UNAVAILABLE))
            return
        }
        // If a newer request superseded this one while the token was loading, nothing is published
        // and the refresher is cancelled instead.
        if (!refresher.isCurrent(request)) {
            refresher.cancel()
            return
        }
        val status = try {
            // Mode ordinal 0 fetches by the account object, and ordinal 1 fetches by the account
            // id. A fetch error other than cancellation publishes AccountState.UNKNOWN with true.
            when (mode.ordinal) {
                0 -> backend.api.fetchStatus(account, token)
                1 -> backend.api.fetchStatusById(account.id, token)
                else -> throw NoWhenBranchMatchedException()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            AccountStatus(AccountState.UNKNOWN, true)
        }
        refresher.publish(request, mode, status as AccountStatus)
    }

    private suspend fun watchKernelChannel() {
        val channel = fourth as KernelChannel
        // Suspends until the channel's closed deferred completes. The identity check under the
        // session lock then closes the session only if it still uses this channel, so a channel
        // that was already replaced cannot tear down its successor.
        channel.closed.await()
        val session = fifth as KernelSession
        session.lock.withLock {
            if (session.channel === channel) {
                session.close("kernel-channel-lost")
            }
        }
    }

    private suspend fun cancelPower(): Any {
        val channel = second as PowerChannel
        val host = third as String
        val target = fourth as String
        val name = fifth as String
        // Failures come back inside the returned Result instead of being thrown, so the caller
        // must inspect it.
        return runCatching {
            channel.request(PowerCommands.build("power.cancel", host, target, name))
        }
    }

    private suspend fun queryPowerStatus() {
        val name = fifth as String
        val id = fourth as String
        val controller = third as PowerController
        var channel: PowerChannel? = null
        try {
            try {
                channel = controller.openChannel(id)
                val response = channel.request(PowerCommands.build("power.status", name, id, null))
                val status = PowerStatusParser.parse(response, name, id)
                // "accepted", "rejected" and "cancelled" clear the pending command. Any other
                // state keeps it and shows UNKNOWN with the generic error.
                when (status.state) {
                    "accepted" -> {
                        controller.pendingCommand = null
                        controller.showResult(PowerOutcome.ACCEPTED, null)
                    }
                    "rejected", "cancelled" -> {
                        controller.pendingCommand = null
                        controller.showResult(PowerOutcome.NOT_EXECUTED, PowerCommands.reasonText(status.reason))
                    }
                    else -> controller.showResult(PowerOutcome.UNKNOWN, PowerCommands.genericError)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: PowerException) {
                controller.showResult(PowerOutcome.UNKNOWN, e.toUiText())
            } catch (e: Throwable) {
                controller.showResult(PowerOutcome.UNKNOWN, PowerCommands.genericError)
            }
        } finally {
            PowerController.release(controller, channel)
        }
    }

    private suspend fun pollDecision(): Decision {
        val checkActive = third as () -> Unit
        var decision = second as Decision
        while (true) {
            // A decision that is already "decided" returns at once without polling. Cancellation
            // and checkActive are checked both before and after each poll.
            if (decision.state == "decided") return decision
            coroutineContext.ensureActive()
            checkActive()
            val result = (fifth as suspend () -> PollResult)()
            coroutineContext.ensureActive()
            checkActive()
            decision = result.decision
            // The 500 ms wait is skipped when the poll reports finished. An undecided but finished
            // result therefore polls again at once.
            if (decision.state != "decided" && !result.finished) {
                (fourth as suspend (Long) -> Unit)(500L)
            }
        }
    }

    private suspend fun sendBatch(): Any? {
        val acknowledgement = third as CompletableDeferred<*>
        // Messages go out in order on the DataChannel and stop as soon as the acknowledgement
        // completes. The await after the loop then suspends until the acknowledgement arrives,
        // even when every message has already been sent.
        for (message in (second as DecisionBatch).messages) {
            if (acknowledgement.isCompleted) break
            (fourth as RtcClient).send(fifth as DataChannel, message)
        }
        return acknowledgement.await()
    }

}
