/*
 * Packs five unrelated two-argument suspend bodies into one SuspendLambda, which the file-level
 * suppression lets it extend. Each constructor fixes branch, and target, source and extra hold
 * different objects per branch that create and invokeSuspend cast back. invoke builds a fresh copy
 * through create and runs it at once. None of the bodies suspends: each returns a value or throws.
 * Branch 0 may stop the controller session, branch 1 clears input focus, branch 2 derives the next
 * interaction status from a snapshot, branch 3 checks an RTC state against a permit, and branch 4
 * rewrites one stored paired host.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.remote.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import remote.session.RemoteMediaState
import app.pairing.PairedHostRepository
import app.remote.actions.ActionsSink
import app.session.KernelRtcState
import app.session.Permit
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.trust.PairedHost
import com.obdavan.remote.controller.trust.PairedHostCollection
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class SessionSuspendLambda : SuspendLambda, (Any?, Continuation<Any?>) -> Any? {
    /**
     * Values 0 to 3 select their own body, and any other value falls through to the paired-host
     * body.
     */
    private val branch: Int
    /**
     * This is a var only because branch 3 gets its KernelRtcState late: create writes the invoke
     * argument here on the new copy.
     */
    private var target: Any?
    private val flag: Boolean
    /**
     * The type differs per branch: a failure flag state, input mode state, status state, Permit or
     * host transformer, cast back in each body.
     */
    private val source: Any?
    private val extra: Any?
    constructor(target: InteractionSnapshot, flag: Boolean, source: MutableState<InteractionStatus?>, extra: MutableLongState, completion: Continuation<Any?>?) : super(2, completion) {
        branch = 2
        this.target = target
        this.flag = flag
        this.source = source
        this.extra = extra
    }
    /**
     * Branch 3 starts with no target; the Permit goes into source and the shared id reference into
     * extra.
     */
    constructor(target: Permit, flag: Boolean, extra: AtomicReference<String?>, completion: Continuation<Any?>?) : super(2, completion) {
        branch = 3
        this.target = null
        source = target
        this.flag = flag
        this.extra = extra
    }
    /**
     * In branch 4, extra is the deviceId to look up and source is the change applied to that host.
     */
    constructor(target: PairedHostRepository, source: (PairedHost) -> PairedHost, flag: Boolean, extra: String, completion: Continuation<Any?>?) : super(2, completion) {
        branch = 4
        this.target = target
        this.source = source
        this.flag = flag
        this.extra = extra
    }
    constructor(flag: Boolean, model: ControllerViewModel, source: MutableState<Boolean>, extra: MutableState<InputMode>, completion: Continuation<Any?>?) : super(2, completion) {
        branch = 0
        this.flag = flag
        target = model
        this.source = source
        this.extra = extra
    }
    constructor(flag: Boolean, target: RemoteMediaState, extra: ActionsSink, source: MutableState<InputMode>, completion: Continuation<Any?>?) : super(2, completion) {
        branch = 1
        this.flag = flag
        this.target = target
        this.extra = extra
        this.source = source
    }
    /**
     * Every call yields a new instance with the same fields and the given completion, so one
     * object can be invoked repeatedly. Only branch 3 uses value.
     */
    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when (branch) {
        0 -> SessionSuspendLambda(flag, target as ControllerViewModel, source as MutableState<Boolean>, extra as MutableState<InputMode>, completion as Continuation<Any?>)
        1 -> SessionSuspendLambda(flag, target as RemoteMediaState, extra as ActionsSink, source as MutableState<InputMode>, completion as Continuation<Any?>)
        2 -> SessionSuspendLambda(target as InteractionSnapshot, flag, source as MutableState<InteractionStatus?>, extra as MutableLongState, completion as Continuation<Any?>)
        3 -> SessionSuspendLambda(source as Permit, flag, extra as AtomicReference<String?>, completion as Continuation<Any?>).also { it.target = value }
        else -> SessionSuspendLambda(target as PairedHostRepository, source as (PairedHost) -> PairedHost, flag, extra as String, completion as Continuation<Any?>)
    }
    // Only the RTC check and the paired-host update hand their result back to the caller
    override fun invoke(scope: Any?, completion: Continuation<Any?>): Any? =
        if (branch == 3 || branch == 4) (create(scope, completion) as SessionSuspendLambda).invokeSuspend(Result.success(Unit))
        else {
            (create(scope, completion) as SessionSuspendLambda).invokeSuspend(Result.success(Unit))
            Unit
        }
    @Suppress("UNCHECKED_CAST")
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (branch) {
            0 -> {
                // A failed result is rethrown before any work is done; invoke always passes
                // success.
                result.getOrThrow()
                // With flag off, the session is always stopped. With flag on, it stops only if
                // failed is true or the mode is APPS; for example, failed false with mode KEYS
                // returns early.
                if (flag) {
                    val failed = source as MutableState<Boolean>
                    if (!failed.value && (extra as MutableState<InputMode>).value != InputMode.APPS) {
                        return Unit
                    }
                }
                (target as ControllerViewModel).stopSession()
                return Unit
            }
            1 -> {
                result.getOrThrow()
                val focus = (source as MutableState<InputMode>).value
                // Focus is reset only with flag off and the mode INPUT, KEYS or APPS, except that
                // KEYS is kept while the transport is recovering. For example, APPS becomes NONE
                // and the sink is dismissed.
                if (!flag && (focus != InputMode.KEYS || !(target as RemoteMediaState).transportRecovering) && focus in listOf(InputMode.INPUT, InputMode.KEYS, InputMode.APPS)) {
                    (source as MutableState<InputMode>).value = InputMode.NONE
                    ActionsSink.dismiss(extra as ActionsSink)
                }
                return Unit
            }
            2 -> {
                result.getOrThrow()
                // Milliseconds since boot, including deep sleep; this pass uses it for every time
                // stamp and writes it to extra.
                val nextTimestamp = android.os.SystemClock.elapsedRealtime()
                val statusState = source as MutableState<InteractionStatus?>
                var status = statusState.value
                val snapshot = target as InteractionSnapshot
                val succeeded = snapshot.actionSucceeded
                val currentDeviceId = snapshot.currentDeviceId
                val refreshState = snapshot.refreshState
                val switchingSourceId = snapshot.switchingSourceId
                val loginState = snapshot.loginState
                val loginPending = snapshot.loginPending
                val switchingDevice = snapshot.switchingDevice
                val deviceId = snapshot.connectingDeviceId
                val remoteSourceId = snapshot.remoteSourceId
                val connectionFailed = snapshot.connectionFailed
                val disconnecting = snapshot.disconnecting
                // A running connect or switch is dropped to null, not marked failed, once a
                // disconnect is underway with no pending request and no connection failure.
                if (status != null && status.phase == InteractionPhase.RUNNING &&
                    status.action in listOf(InteractionAction.CONNECT_DEVICE, InteractionAction.SWITCH_DEVICE) &&
                    disconnecting && snapshot.pendingRequest == null && !connectionFailed
                ) {
                    status = null
                } else {
                    val connectionState = snapshot.connectionState
                    val deviceName = snapshot.connectingDeviceName
                    // The interaction the current snapshot is working on, if any
                    val pending = when {
                        disconnecting -> PendingInteraction(InteractionAction.DISCONNECT, InteractionStage.RELEASING_SESSION)
                        // A switch with no connecting device id is still releasing the old
                        // session. The target and label fall back to the connecting device's id
                        // and name.
                        switchingDevice -> PendingInteraction(
                            InteractionAction.SWITCH_DEVICE,
                            if (deviceId == null) InteractionStage.RELEASING_SESSION else InteractionStage.ESTABLISHING_CONNECTION,
                            snapshot.switchTargetId ?: deviceId,
                            snapshot.switchTargetName ?: deviceName,
                        )
                        loginPending && loginState in listOf("authorizing", "restoring") -> PendingInteraction(
                            InteractionAction.PHONE_LOGIN,
                            if (snapshot.awaitingBrowser) InteractionStage.WAITING_FOR_BROWSER else InteractionStage.VERIFYING_LOGIN,
                        )
                        deviceId != null -> PendingInteraction(InteractionAction.CONNECT_DEVICE, InteractionStage.ESTABLISHING_CONNECTION, deviceId, deviceName)
                        switchingSourceId != null -> PendingInteraction(InteractionAction.SWITCH_SOURCE, InteractionStage.SWITCHING_SOURCE, switchingSourceId, snapshot.switchingSourceName)
                        remoteSourceId != null && connectionState == "RECONNECTING" -> PendingInteraction(InteractionAction.RECONNECT, InteractionStage.RESTORING_CONNECTION, remoteSourceId)
                        remoteSourceId != null && connectionState in listOf("CONNECTING", "PUBLIC SIGNALING", "PUBLIC MEDIA CONNECTING") -> PendingInteraction(InteractionAction.LOAD_REMOTE, InteractionStage.LOADING_REMOTE, remoteSourceId)
                        refreshState == TaskState.RUNNING -> PendingInteraction(InteractionAction.REFRESH_DEVICES, InteractionStage.UPDATING_DEVICES)
                        else -> null
                    }
                    // This stays true only if no running interaction must be kept; a new RUNNING
                    // status is built from pending only then.
                    var startPending = true
                    if (status != null && status.phase == InteractionPhase.RUNNING) {
                        // Same action and target means the same interaction has moved on. The
                        // stage and time advance, and a null pending label keeps the old label.
                        if (pending != null && status.action == pending.action && status.target == pending.target) {
                            status = status.copy(stage = pending.stage, updatedAt = nextTimestamp, label = pending.label ?: status.label)
                            startPending = false
                        } else {
                            val statusTarget = status.target
                            // Outcome of the running interaction, null while it is still going on
                            val phase = when (status.action.ordinal) {
                                // Here a failure wins first. A target that is current and
                                // connected succeeds, and one that is current and idle is neutral.
                                // Nothing still connecting means failure.
                                0, 1 -> when {
                                    connectionFailed -> InteractionPhase.FAILURE
                                    currentDeviceId == statusTarget && snapshot.connected -> InteractionPhase.SUCCESS
                                    currentDeviceId == statusTarget && snapshot.connectionIdle -> InteractionPhase.NEUTRAL
                                    snapshot.connecting || deviceId != null || switchingDevice -> null
                                    else -> InteractionPhase.FAILURE
                                }
                                2 -> when {
                                    // An ongoing source switch defers the verdict. After that, a
                                    // reported failure wins; otherwise success needs the remote
                                    // source to equal the target.
                                    switchingSourceId != null -> null
                                    snapshot.sourceSwitchFailed -> InteractionPhase.FAILURE
                                    remoteSourceId == statusTarget -> InteractionPhase.SUCCESS
                                    else -> InteractionPhase.NEUTRAL
                                }
                                // This returns RUNNING, which is non-null, so the status is only
                                // restamped and its errors cleared. It is never replaced by
                                // another pending interaction.
                                3, 4 -> status.phase
                                5 -> when {
                                    succeeded -> InteractionPhase.SUCCESS
                                    snapshot.firstActionFailed -> InteractionPhase.FAILURE
                                    else -> null
                                }
                                6 -> when {
                                    succeeded -> InteractionPhase.SUCCESS
                                    snapshot.secondActionFailed -> InteractionPhase.FAILURE
                                    else -> null
                                }
                                7 -> when {
                                    snapshot.loginFailed -> InteractionPhase.FAILURE
                                    // Any login state outside authorizing, restoring and
                                    // signed-out counts as success. signed-out is neutral only
                                    // once nothing is pending.
                                    loginState !in listOf("authorizing", "restoring", "signed-out") -> InteractionPhase.SUCCESS
                                    loginState == "signed-out" && !loginPending -> InteractionPhase.NEUTRAL
                                    else -> null
                                }
                                8 -> when {
                                    disconnecting -> null
                                    currentDeviceId == null -> InteractionPhase.SUCCESS
                                    else -> InteractionPhase.FAILURE
                                }
                                9 -> when (refreshState) {
                                    TaskState.RUNNING -> null
                                    TaskState.SUCCEEDED -> InteractionPhase.SUCCESS
                                    TaskState.FAILED -> InteractionPhase.FAILURE
                                    else -> InteractionPhase.NEUTRAL
                                }
                                else -> throw NoWhenBranchMatchedException()
                            }
                            // A settled outcome keeps the error message and detail only on
                            // FAILURE, and it blocks a new pending status in this pass. The next
                            // pass sees a non-RUNNING phase and may start one.
                            if (phase != null) {
                                status = status.copy(
                                    phase = phase,
                                    updatedAt = nextTimestamp,
                                    errorMessage = if (phase == InteractionPhase.FAILURE) snapshot.errorMessage else null,
                                    errorDetail = if (phase == InteractionPhase.FAILURE) snapshot.errorDetail else null,
                                )
                                startPending = false
                            } else if (status.action != InteractionAction.REFRESH_DEVICES) {
                                startPending = false
                            }
                        }
                    }
                    if (startPending && pending != null) {
                        status = InteractionStatus(
                            pending.action,
                            InteractionPhase.RUNNING,
                            pending.stage,
                            nextTimestamp,
                            nextTimestamp,
                            pending.target,
                            pending.label,
                        )
                    }
                }
                // Every path, including the early null, goes through resolveStatus with flag
                // before the state is written.
                statusState.value = resolveStatus(status, flag)
                (extra as MutableLongState).longValue = nextTimestamp
                return Unit
            }
            3 -> {
                result.getOrThrow()
                val state = target as KernelRtcState
                // A non-null sourceId is stored in the reference and then the body throws. The
                // boolean below is reached only when sourceId is null.
                state.sourceId?.let { id ->
                    val current = extra as AtomicReference<String?>
                    // Publish the id unless another one is already stored
                    while (!current.compareAndSet(null, id) && current.get() == null) Unit
                }
                if (state.sourceId != null) {
                    throw IllegalStateException("\u539f\u751f\u8fde\u63a5\u5931\u8d25")
                }
                // Returns true only when generation matches the permit's grant id, transport and
                // control are up, and, if flag is set, firstDecodedMs is present.
                return state.generation == (source as Permit).grant.id &&
                    state.transportConnected &&
                    state.controlOpen &&
                    (!flag || state.firstDecodedMs != null)
            }
            else -> {
                result.getOrThrow()
                val repository = target as PairedHostRepository
                // Works on a mutable copy of the list. Only the first host whose deviceId equals
                // extra is replaced, and no match throws IllegalArgumentException.
                val loaded = repository.loadHosts()
                val storage = repository.storage
                val hosts = loaded.toMutableList()
                val index = hosts.indexOfFirst { it.deviceId == extra as String }
                require(index >= 0) { "paired-host-not-found" }
                val updated = (source as (PairedHost) -> PairedHost)(hosts[index])
                // If validation throws, nothing has been changed or written yet.
                repository.validatePairedHost(updated)
                hosts[index] = updated
                // The whole collection is re-encoded under one preferences key, replacing every
                // stored host at once.
                val encoded = repository.serializer.encodeToString(
                    PairedHostCollection.serializer(),
                    PairedHostCollection(hosts),
                )
                // With flag set, commit writes synchronously and reports the result. Otherwise
                // apply queues the write and success is assumed, so the check can fail only after
                // commit.
                val ok = if (flag) storage.preferences.edit().putString("paired-hosts", encoded).commit()
                else { storage.preferences.edit().putString("paired-hosts", encoded).apply(); true }
                check(ok) { "Unable to persist paired Host" }
                return updated
            }
        }
    }
}
