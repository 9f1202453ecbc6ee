/*
 * Runs one of four short coroutine bodies, chosen by kind, each using the captured target, stamp
 * and payload. Kind 0 writes a pointer position into an Offset state as viewport fractions. Kinds
 * 1 and 2 apply a discovery result or a message to the view model, but only when stamp still
 * equals the sink's issueTimestampNanos. Kind 3 records the first decoded frame time of a session
 * and then settles the overlay plan. No body suspends, so invoke runs to completion and returns
 * Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.remote.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import app.session.Permit
import app.session.PrivacyScreenState
import app.session.RemoteSessionController
import app.session.SessionValidator
import com.obdavan.remote.controller.ControllerViewModel
import discovery.pendingDeviceRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import remote.session.ViewportRect

/**
 * Coroutine body shared by several controller launches; [kind] selects which one runs.
 */
internal class ControllerTaskCoroutine(
    private val target: Any?,
    private val stamp: Long,
    private val payload: Any?,
    completion: Continuation<Any?>?,
    private val kind: Int,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * Builds the first-frame body, kind 3: session goes into target, timestamp into stamp and
     * permit into payload.
     */
    constructor(
        session: RemoteSessionController,
        permit: Permit,
        timestamp: Long,
        completion: Continuation<Any?>?,
    ) : this(session, timestamp, permit, completion, 3)

    /**
     * Rebuilds an instance of the same kind with the new completion. The casts check that target
     * and payload have the types that kind's body expects, so a mismatch fails here with a
     * ClassCastException.
     */
    override fun create(
        value: Any?,
        completion: Continuation<*>,
    ): Continuation<Unit> =
        when (kind) {
            0 -> {
                val rect = target as ViewportRect
                val offsetState = payload as MutableState<Offset>
                ControllerTaskCoroutine(rect, stamp, offsetState, completion as Continuation<Any?>, 0)
            }
            1 -> {
                val model = target as ControllerViewModel
                val item = payload as discovery.CachedItem
                ControllerTaskCoroutine(model, stamp, item, completion as Continuation<Any?>, 1)
            }
            2 -> {
                val model = target as ControllerViewModel
                val message = payload as String
                ControllerTaskCoroutine(model, stamp, message, completion as Continuation<Any?>, 2)
            }
            else -> {
                ControllerTaskCoroutine(
                    target as RemoteSessionController,
                    payload as Permit,
                    stamp,
                    completion as Continuation<Any?>,
                )
            }
        } as Continuation<Unit>

    /**
     * Creates a fresh instance and starts it at once with Unit.
     */
    override fun invoke(
        p1: CoroutineScope,
        p2: Continuation<Any?>,
    ) = (create(p1, p2) as ControllerTaskCoroutine).invokeSuspend(Result.success(Unit))

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            0 -> {
                result.getOrThrow()
                // The packed pointer offset is mapped into the viewport as fractions clamped to 0..1.
                val coordX = stamp
                val rect = target as ViewportRect
                val coordY = rect.height
                val w = rect.width
                // A zero or negative width or height leaves the state unchanged, which also avoids
                // dividing by zero.
                if (w > 0.0 && coordY > 0.0) {
                    val offsetState = payload as MutableState<Offset>
                    // For example, with rect x = 100 and width = 200, a pointer x of 150 gives
                    // (150 - 100) / 200 = 0.25. A pointer x of 350 gives 1.25, which is clamped to
                    // 1.
                    offsetState.value =
                        Offset(
                            ((Offset(coordX).x - rect.x) / w).toFloat().coerceIn(0.0f, 1.0f),
                            ((Offset(coordX).y - rect.y) / coordY).toFloat().coerceIn(0.0f, 1.0f),
                        )
                }
                return Unit
            }
            1 -> {
                result.getOrThrow()
                val model = target as ControllerViewModel
                val sink = model.analyticsSink
                // Only a result from the current discovery round is applied.
                if (stamp == sink.issueTimestampNanos) {
                    val item = payload as discovery.CachedItem
                    val uiState = model.uiState
                    val knownFingerprints = model.pendingRequests
                    val channels = model.activeChannels
                    val identity = item.entry.identity
                    val deviceId = identity.deviceId
                    val displayName = identity.displayName
                    val fingerprint = identity.publicKeyFingerprintSha256

                    // When hasMatchingDevice rejects this id and key, the device's channel is
                    // removed, and the selection is cleared if the device was selected.
                    if (!model.hasMatchingDevice(
                            deviceId,
                            fingerprint,
                            identity.publicKeySpkiBase64,
                        )
                    ) {
                        channels.remove(deviceId)
                        if (model.selectedDeviceId == deviceId) {
                            model.selectedDeviceId = null
                        }
                    } else {
                        val prev = knownFingerprints[deviceId]
                        // A fingerprint that differs from the one already stored for this device
                        // id is refused with a diagnostic naming the device, and nothing is
                        // stored. The first fingerprint recorded for an id is kept.
                        if (prev != null && prev != fingerprint) {
                            uiState.value = uiState.value.copy(diagnostic = "已拒绝设备身份替换：$displayName")
                        } else {
                            knownFingerprints.put(deviceId, fingerprint)
                            channels.put(deviceId, item)
                            val current = uiState.value
                            // While any device is busy, the existing diagnostic is republished
                            // unchanged, so the verification notice does not replace it.
                            val verifiedMessage =
                                if (current.busyDeviceId != null) {
                                    current.diagnostic
                                } else {
                                    "已验证 $displayName 的 Ed25519 广播"
                                }
                            model.publishStatus(verifiedMessage)
                            // onDeviceVerified runs only for the selected device, after its
                            // fingerprint and channel are stored.
                            if (model.selectedDeviceId == deviceId) {
                                model.onDeviceVerified(deviceId)
                            }
                        }
                    }
                }
                return Unit
            }
            2 -> {
                result.getOrThrow()
                val model = target as ControllerViewModel
                val sink = model.analyticsSink
                if (stamp == sink.issueTimestampNanos) {
                    val message = payload as String
                    // Messages that mention signature, in any letter case, are never shown as the
                    // diagnostic.
                    if (!message.contains("signature", ignoreCase = true)) {
                        val uiState = model.uiState
                        uiState.value = uiState.value.copy(diagnostic = message)
                    }
                }
                return Unit
            }
            else -> {
                result.getOrThrow()
                val controller = target as RemoteSessionController
                // Stops when the permit is no longer current or a first decoded time is already
                // set, so a session's time is recorded once.
                if (!controller.isCurrent(payload as Permit) ||
                    controller.sessionState.value.firstDecodedMs != null
                ) {
                    return Unit
                }
                // Despite its name, this holds the current elapsedRealtime in milliseconds.
                val frameRate = SystemClock.elapsedRealtime()
                val state = controller.sessionState
                // The supplied stamp is checked against the bounds lastGeneration to now; when
                // SessionValidator.inRangeOrNull yields null, now is stored instead.
                val updated =
                    state.value.copy(
                        firstDecodedMs =
                            SessionValidator.inRangeOrNull(
                                value = stamp,
                                minInclusive = controller.lastGeneration,
                                maxInclusive = frameRate,
                            ) ?: frameRate,
                    )
                state.value = updated

                // Runs after firstDecodedMs has been stored in the session state.
                controller.maybeOpenSoundChannel()

                // The overlay and capability steps run only while the controller's current session
                // is still current.
                controller.currentSession?.let { session ->
                    if (controller.isCurrent(session)) {
                        val plan = controller.overlayController
                        var overlayResult: Boolean? = null
                        // The plan is resolved at most once.
                        if (!plan.done) {
                            plan.done = true
                            // An armed plan with no chosen value defaults to true when the state
                            // reports a privacy screen is available, before resolve reads it.
                            if (plan.armed && plan.pendingValue == null &&
                                (plan.state as PrivacyScreenState).privacyScreenAvailable
                            ) {
                                plan.pendingValue = true
                            }
                            overlayResult = plan.resolve()
                        }
                        // A plan that was already done leaves overlayResult null, so capture is
                        // not set again. publishCapabilities still runs on every pass that gets
                        // here.
                        if (overlayResult != null) {
                            controller.setCaptureEnabled(overlayResult)
                        }
                        controller.publishCapabilities()
                    }
                }
                return Unit
            }
        }
    }
}
