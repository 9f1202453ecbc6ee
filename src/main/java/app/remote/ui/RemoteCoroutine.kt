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
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.work.impl.WorkDatabase_Impl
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
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import lan.LanSession
import org.webrtc.DataChannel
import overlay.OverlayController
import polling.PollResult
import power.PowerChannel
import power.PowerCommands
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
     * Each slot's meaning depends on kind. The constructor for a kind and the method that reads it
     * must agree on which slot holds what.
     */
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var fourth: Any? = null
    var fifth: Any? = null

    constructor(
        pointerScope: PointerInputScope,
        onPress: Function3<*, *, *, *>,
        onTap: Function1<*, *>,
        pressScope: Z.N_2
    ) : this(12) {
        second = pointerScope
        third = onPress
        fourth = onTap
        fifth = pressScope
    }

    constructor(host: b1.V_2, onSession: Function1<*, *>?, holder: j0.c_2, config: j0.p_2) : this(20) {
        second = host
        fifth = onSession
        third = holder
        fourth = config
    }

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

    constructor(
        textState: c0.w_2,
        overlay: OverlayController,
        firstState: MutableState<*>,
        secondState: MutableState<*>
    ) : this(21) {
        fourth = textState
        fifth = overlay
        second = firstState
        third = secondState
    }

    constructor(
        model: ControllerViewModel,
        bytes: ByteArray,
        upload: FrameUpload,
        tracker: UploadTracker,
        stamp: MutableState<Long>
    ) : this(6) {
        first = model
        third = bytes
        fourth = upload
        fifth = tracker
        second = stamp
    }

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

    constructor(
        pressScope: u5.c_2,
        pressed: MutableState<*>,
        interactions: a0.k_2,
        tapState: MutableState<*>
    ) : this(18) {
        fourth = pressScope
        second = pressed
        fifth = interactions
        third = tapState
    }

    /**
     * The receiver is cast only for kinds that use it; the other kinds ignore it, and any kind not
     * listed runs the recomposer.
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
        11 -> runDrag(receiver as Z.h0_2)
        12 -> awaitTapAndPress(receiver as CoroutineScope)
        13 -> observeLifecycle()
        14 -> pollDecision()
        15 -> sendBatch()
        16 -> collectTextInput()
        17 -> updateCursor()
        18 -> detectTextTap(receiver as PointerInputScope)
        19 -> queryFlow(receiver as CoroutineScope)
        20 -> attachView(receiver as CoroutineScope)
        21 -> detectLongPress(receiver as PointerInputScope)
        else -> runRecomposer(receiver as CoroutineScope)
    }

    private suspend fun activateTarget() {
        val target = first as ActivationTarget
        val errorState = third as MutableState<UiText?>
        val busyState = second as MutableState<String?>
        // The target id is published as busy, and the old error is cleared before the attempt
        // starts.
        busyState.value = target.id
        errorState.value = null
        try {
            // The activation gets 8000 ms; on timeout the result is ActivationTimedOut, and the
            // "ready" status leaves no error.
            val outcome = SessionTimeout.shared.run(
                8000L,
                ActivationTask(fourth as Function2<*, *, *>, target, fifth as Function1<*, *>, null, 1)
            )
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
            // The busy marker is cleared even when the activation throws or is cancelled.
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

    private suspend fun refreshPowerStatus() {
        val target = fourth as PowerTarget
        val model = second as ControllerViewModel
        val outcome = runCatching {
            model.requestPower("power.status", target, fifth as String, third as String, null)
        }
        val status = outcome.getOrNull()
        if (status != null) {
            val state = status.state
            val pending = model.pendingPowerRequest
            val uiState = model.uiState
            // The UI is updated only while the response still belongs to the pending request and
            // the selected target, and the state is final. "accepted" maps to done, and "rejected"
            // or "cancelled" to error.
            if ((pending?.third as String?) == third as String &&
                target == model.selectedPowerTarget() &&
                setOf("accepted", "rejected", "cancelled").contains(state)
            ) {
                val updated = uiState.value.copy(
                    power = uiState.value.power.copy(
                        phase = if (state == "accepted") "done" else "error",
                        message = if (state == "accepted") UiText(2131690065) else UiText(2131690075)
                    )
                )
                uiState.value = updated
            }
        }
    }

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
            // Each step after a suspension re-checks activity, so a superseded recovery aborts
            // before it touches UI state.
            checkActive()
            if (source == null) {
                throw IllegalStateException("network-recovery-source-unavailable")
            }
            val capabilities = checkNotNull(model.kernelSession?.capabilities())
            // This throws IllegalStateException when recovery is unsupported or the connection is
            // no longer open.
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
                sourceLabel = source.label,
                capabilities = capabilities.features,
                statusText = "\u8fde\u63a5\u5df2\u6062\u590d"
            )
            ControllerViewModel.resumeAfterRecovery(model)
            model.recoveryLog.record(RecoveryEvent.RECOVERY_SUCCEEDED)
        } catch (e: Throwable) {
            // Cancellation is rethrown without being recorded; any other failure is stored for the
            // caller and then rethrown.
            if (e !is CancellationException) {
                (fifth as Ref.ObjectRef<Throwable?>).element = e
            }
            throw e
        }
    }

    private suspend fun keepLanSessionAlive() {
        val model = fifth as ControllerViewModel
        var session = fourth as LanSession
        while (true) {
            val current = model.lanSessions[session.id]
            // The loop stops once the stored session has been removed or replaced by one with
            // another token.
            if (current?.token != session.token) return
            val expiresAt = Instant.parse(session.expiresAt)
            // Renewal is attempted 60 s before expiry. With expiry at T, the wait ends at T−60 s;
            // if that moment has already passed, the negative wait is clamped to 0.
            val renewAt = expiresAt.minusSeconds(60L)
            var waitMillis = Duration.between(Instant.now(), renewAt).toMillis()
            if (waitMillis < 0L) {
                waitMillis = 0L
            }
            delay(waitMillis)
            var renewed: LanSession? = null
            // A failed renewal is retried every 5 s until expiry, which allows about 12 attempts
            // in the last minute.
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
            // Reaching expiry without a renewed session expires it locally and ends the loop.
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
        for (key in keys.asReversed()) {
            // Once shouldContinue returns false, the remaining keys are skipped, but a failure
            // already caught is still rethrown.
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
        val accepted = try {
            model.validatePng(third as ByteArray, upload.format, UploadProgress(tracker, 13, upload))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        if (accepted) {
            // The tracker is cleared only while it still points at this upload, so a newer upload
            // started meanwhile is kept.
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
        // A request that was superseded while the token was fetched publishes nothing.
        if (!refresher.isCurrent(request)) {
            refresher.cancel()
            return
        }
        val status = try {
            when (mode.ordinal) {
                0 -> backend.api.fetchStatus(account, token)
                1 -> backend.api.fetchStatusById(account.id, token)
                else -> throw NoWhenBranchMatchedException()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A failed fetch publishes an UNKNOWN status with the flag set, instead of throwing.
            AccountStatus(AccountState.UNKNOWN, true)
        }
        refresher.publish(request, mode, status as AccountStatus)
    }

    private suspend fun watchKernelChannel() {
        val channel = fourth as KernelChannel
        channel.closed.await()
        val session = fifth as KernelSession
        session.lock.withLock {
            // The check and the close both run under the session lock, so a channel that has since
            // been replaced cannot close the session's newer channel.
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
        // Failures are returned inside the Result rather than thrown.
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
                when (status.state) {
                    "accepted" -> {
                        // The pending command is cleared only on a final state; any other state
                        // leaves it pending.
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
            // Release runs even when openChannel threw, in which case channel is still null.
            PowerController.release(controller, channel)
        }
    }

    private suspend fun runDrag(dragScope: Z.h0_2) {
        val direction = fourth as Z.d_2
        val node = third as Z.i_2
        val logic = second as Z.w0_2
        logic.e = Z.i_2.K0(node, direction)
        logic.a(F0.f(node, fifth as Job, dragScope, 5), G2.d_2(node, logic, direction, 5))
    }

    private suspend fun awaitTapAndPress(scope: CoroutineScope) {
        val pointerScope = second as PointerInputScope
        pointerScope.awaitEachGesture(
            Z.o0_2(scope, third as Function3<*, *, *, *>, fourth as Function1<*, *>, fifth as Z.N_2, null)
                as suspend AwaitPointerEventScope.() -> Unit
        )
    }

    private suspend fun observeLifecycle() {
        val lifecycle = third as LifecycleRegistry
        // A destroyed lifecycle never emits start again, so waiting on it would suspend forever.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
        val launchedJob = Ref.ObjectRef<Job?>()
        val observer = Ref.ObjectRef<LifecycleObserver?>()
        try {
            val scope = fourth as CoroutineScope
            val block = fifth
            // This suspends until the observer resumes the continuation. The Ref holders let the
            // finally block reach the job and observer assigned inside the lambda.
            suspendCancellableCoroutine<Unit> { continuation ->
                val startEvent = Lifecycle.Event.ON_START
                val cancelEvent = Lifecycle.Event.ON_STOP
                val mutex = Mutex()
                val lifecycleObserver = androidx.lifecycle.H_2(
                    startEvent, launchedJob, scope, cancelEvent, continuation, mutex, block
                )
                observer.element = lifecycleObserver
                lifecycle.addObserver(lifecycleObserver)
            }
        } finally {
            // This runs on cancellation too, so no launched job or observer outlives this call.
            launchedJob.element?.cancel()
            observer.element?.let { lifecycle.removeObserver(it) }
        }
    }

    private suspend fun pollDecision(): Decision {
        val checkActive = third as () -> Unit
        var decision = second as Decision
        while (true) {
            if (decision.state == "decided") return decision
            // Cancellation and checkActive are checked both before and after the poll, so a result
            // that arrives after the caller gave up is never used.
            coroutineContext.ensureActive()
            checkActive()
            val result = (fifth as suspend () -> PollResult)()
            coroutineContext.ensureActive()
            checkActive()
            decision = result.decision
            // The 500 ms pause happens only when the result is neither decided nor finished.
            if (decision.state != "decided" && !result.finished) {
                (fourth as suspend (Long) -> Unit)(500L)
            }
        }
    }

    private suspend fun sendBatch(): Any? {
        val acknowledgement = third as CompletableDeferred<*>
        for (message in (second as DecisionBatch).messages) {
            // Sending stops early once the acknowledgement has completed. If every message is sent
            // first, await suspends until it completes.
            if (acknowledgement.isCompleted) break
            (fourth as RtcClient).send(fifth as DataChannel, message)
        }
        return acknowledgement.await()
    }

    private suspend fun collectTextInput() {
        val fieldState = first as h0.Y_2
        try {
            snapshotFlow(c0.k_2(3, second as MutableState<*>) as () -> Any?)
                .collect(X.x(fieldState, third as p1.z_2, fourth as l0.E_2, fifth as p1.m_2, 1) as FlowCollector<Any?>)
        } finally {
            h0.U_2.i(fieldState)
        }
    }

    private suspend fun updateCursor() {
        val requester = first as e0.c_2
        val value = second as p1.y_2
        val delegate = (third as h0.Y_2).a
        val layout = (fourth as h0.q0_2).a
        val offset = (fifth as p1.s_2).b(j1.J_2.d(value.b))
        // An offset past the end uses the previous character's rect. Empty text gets a rect at the
        // origin, 1 wide, with the height taken from the low 32 bits of the packed size.
        val rect = if (offset < layout.a.a.a.length) {
            layout.b(offset)
        } else if (offset != 0) {
            layout.b(offset - 1)
        } else {
            val size = h0.h0_2.b(delegate.b, delegate.g, delegate.h)
            I0.d_2(0.0f, 0.0f, 1.0f, (size and 0xffffffffL).toInt().toFloat())
        }
        requester.a(rect)
    }

    private suspend fun detectTextTap(pointerScope: PointerInputScope) {
        val onPress = h0.k0_2(fourth as u5.c_2, second as MutableState<*>, fifth as a0.k_2, null)
        val onTap = Z.d0_2(4, third as MutableState<*>)
        val pressScope = Z.N_2(pointerScope)
        // coroutineScope keeps the gesture coroutines children of this call, so they are cancelled
        // with it.
        coroutineScope {
            RemoteCoroutine(pointerScope, onPress, onTap, pressScope)(this)
        }
    }

    // Room query flow: re-runs the query on every table invalidation and emits each result.
    private suspend fun queryFlow(scope: CoroutineScope) {
        val db = second as WorkDatabase_Impl
        // The channel is conflated, so a burst of invalidations collapses into one pending re-run
        // instead of queuing one query per change.
        val observerChannel = Channel<Unit>(Channel.CONFLATED)
        val observer = K2.l_2(fourth as Array<String>, observerChannel)
        // This first signal makes the query run once before any table has changed.
        observerChannel.trySend(Unit)
        if (scope.coroutineContext[i2.o_2.a] != null) {
            throw ClassCastException()
        }
        val backingFields = db.j as MutableMap<String, Any>
        // The dispatcher is cached in the database's map, so every flow on this database reuses
        // one dispatcher built from the query executor.
        var queryDispatcher = backingFields["QueryDispatcher"]
        if (queryDispatcher == null) {
            queryDispatcher = db.internalQueryExecutor.asCoroutineDispatcher()
            backingFields["QueryDispatcher"] = queryDispatcher
        }
        // The result channel is a rendezvous channel: the query loop suspends until the collector
        // takes each result.
        val resultChannel = Channel<Any?>()
        scope.launch(
            queryDispatcher as CoroutineDispatcher,
            block = InvalidationLoop(db, observer, observerChannel, fifth as K2.q_2, resultChannel, null)
                as suspend CoroutineScope.() -> Unit
        )
        (third as FlowCollector<Any?>).emitAll(resultChannel)
    }

    /**
     * The return type is Nothing because host.a is expected never to return normally; the finally
     * block still clears the holder when it throws or is cancelled.
     */
    private suspend fun attachView(scope: CoroutineScope): Nothing {
        val holder = third as j0.c_2
        val host = second as b1.V_2
        val inputMethods = j0.o_2(host.a)
        val session = j0.t_2(host.a, j0.b_2(fourth as j0.p_2), inputMethods)
        if (i0.c_2.a) {
            scope.launch(block = X.f(holder, inputMethods, null, 21) as suspend CoroutineScope.() -> Unit)
        }
        (fifth as ((j0.t_2) -> Any?)?)?.invoke(session)
        holder.c = session
        try {
            host.a(session)
        } finally {
            holder.c = null
        }
    }

    private suspend fun detectLongPress(pointerScope: PointerInputScope) {
        pointerScope.detectTapGestures(
            onLongPress = LongPressAction(
                fourth as c0.w_2,
                fifth as OverlayController,
                second as MutableState<*>,
                third as MutableState<*>,
                11
            )
        )
    }

    private suspend fun runRecomposer(scope: CoroutineScope) {
        val callingJob = scope.coroutineContext.job
        val recomposer = third as q0.m0_2
        synchronized(recomposer.b) {
            val closeCause = recomposer.d
            if (closeCause != null) throw closeCause
            if ((recomposer.r.value as q0.j0_2) <= q0.j0_2.ShuttingDown) {
                throw IllegalStateException("Recomposer shut down")
            }
            if (recomposer.c != null) {
                throw IllegalStateException("Recomposer already running")
            }
            // The calling job is recorded under the same lock as the three checks above, so two
            // concurrent callers cannot both pass the "already running" check.
            recomposer.c = callingJob
            recomposer.t()
        }
        // Register for snapshot apply notifications.
        val applyObserver = A0.C_2(21, recomposer)
        A0.q_2.f(A0.o_2.c)
        synchronized(A0.q_2.b) {
            // The collection is replaced by a new one rather than changed in place, so a reader
            // still holding the old collection never sees it change under it.
            A0.q_2.g = (A0.q_2.g as Collection<Any?>) + applyObserver
        }
        val observerHandle = A.d_2(1, applyObserver)
        // Add this recomposer's info to the running set.
        val recomposerInfo = recomposer.u
        while (true) {
            val running = q0.m0_2.v.value as w0.b_2
            var updated = running
            val links = running.c
            if (!links.containsKey(recomposerInfo)) {
                // An empty set gets the info as both its first and last entry. A non-empty set
                // links the old last entry forward to the info, and the info back to the old last,
                // then makes the info the new last.
                updated = if (running.isEmpty()) {
                    w0.b_2(recomposerInfo, recomposerInfo, links.b(recomposerInfo, w0.a_2(x0.b_2.a, x0.b_2.a)))
                } else {
                    val last = running.b
                    val lastLinks = links[last]!! as w0.a_2
                    w0.b_2(
                        running.a,
                        recomposerInfo,
                        links.b(last, w0.a_2(lastLinks.a, recomposerInfo)).b(recomposerInfo, w0.a_2(last, x0.b_2.a))
                    )
                }
            }
            // When the info is already in the set, updated is the same object and nothing is
            // written. Otherwise compareAndSet retries the whole read-modify-write if another
            // thread replaced the set in between, so no concurrent addition is lost.
            if (running === updated || q0.m0_2.v.compareAndSet(running, updated)) break
        }
        // The finally block undoes the registrations whether the loop returns, throws or is
        // cancelled.
        try {
            val compositions = synchronized(recomposer.b) { recomposer.w() }
            for (i in 0 until compositions.size) {
                (compositions[i] as q0.s_2).q()
            }
            coroutineScope(
                o0.i_2(fourth as q0.l0_2, fifth as q0.O_2, null, 2) as suspend CoroutineScope.() -> Any?
            )
        } finally {
            observerHandle.j()
            synchronized(recomposer.b) {
                // Only this call's own job is cleared; a job recorded by a later run is left in
                // place.
                if (recomposer.c === callingJob) {
                    recomposer.c = null
                }
                recomposer.t()
            }
            q0.N_2.b(recomposer.u)
        }
    }
}
