package app.session

import android.os.SystemClock
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import app.api.ApiException
import app.callbacks.BindCallback
import app.codec.Checker
import app.codec.CodecChannel
import app.codec.CodecCheckException
import app.codec.CodecCheckState
import app.codec.CodecCheckStatus
import app.codec.CodecQuery
import app.common.CodecSupportParser
import app.common.RequestAwaitBlock
import app.common.TextRes
import app.common.UnsupportedReasons
import app.devices.PairingTarget
import app.pairing.PairingClient
import app.power.PowerRequests
import app.power.PreparePowerController
import app.store.SessionStore
import app.tabs.Session
import app.terminal.SessionStatus
import billing.ComponentInfo
import billing.Credential
import billing.LoginDetails
import billing.LoginStatus
import billing.LoginTicket
import datastore.DataStoreHolder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.VideoTrack

// The app's coroutine bodies that SuspendLambdaBody.kt holds as compiler output (its kinds 0, 1, 2,
// 4, 13, 14, 15, 17, 18, 19 and 21), in their Kotlin form; the other kinds there copy library
// internals.

/** Kind 0: waits up to 5 s for a request's reply, then stops tracking it. */
fun awaitRequestReply(host: RemoteSessionController, session: Permit, request: Pair<*, *>): suspend CoroutineScope.() -> Unit = {
    try {
        try {
            // The timeout ends the wait with TimeoutCancellationException, caught below like any
            // other failure.
            withTimeout(5000L, RequestAwaitBlock(request, null, 2) as suspend CoroutineScope.() -> Any?)
        } catch (e: Exception) {
            // Only the current session may clear its queue's active request.
            if (host.current === session) {
                host.queue.activeRequest = null
            }
        }
    } finally {
        if (host.current === session) {
            host.queue.pendingIds.remove((request.first as Number).toLong())
            // Timing is recorded only when the id was still pending, so it is not recorded twice.
            if (host.pending.remove(request.first) != null) {
                host.timings.record((request.first as Number).toLong(), SystemClock.elapsedRealtime())
            }
        }
    }
}

/** Kind 1: publishes a status level while the session and its video track are still current. */
fun publishTrackStatus(host: RemoteSessionController, session: Permit, track: VideoTrack, level: Int): suspend CoroutineScope.() -> Unit = {
    if (host.check(session) && host.peer === track) {
        host.status.value = level
    }
}

/** Kind 2: asks the host for H.264; a failed or timed-out answer falls back while the session lasts. */
fun checkKernelCodec(host: RemoteSessionController, session: Permit, abortSignal: () -> Boolean): suspend CoroutineScope.() -> Unit = {
    try {
        val json = host.run(session, "codec-h264") as JsonObject
        // The reply must be exactly {"codec": "H264"}.
        check(json.keys == setOf("codec") && json["codec"]?.jsonPrimitive?.content == "H264")
    } catch (e: CancellationException) {
        if (e !is TimeoutCancellationException || !host.check(session) || !abortSignal()) {
            throw e
        }
        host.fallback("kernel-codec-fallback")
    } catch (e: Throwable) {
        if (host.check(session) && abortSignal()) {
            host.fallback("kernel-codec-fallback")
        }
    }
}

/** Kind 4: queries the host's codec support and publishes it while the check is still running. */
suspend fun runCodecCheck(checker: Checker) {
    val state = checker.state
    var connection: CodecChannel? = null
    try {
        val channel = (checker.connect as suspend (Any?) -> Any?).invoke(null) as CodecChannel
        connection = channel
        val support = CodecSupportParser.parse(channel.query(CodecQuery.create()) as JsonObject)
        val codecs = support.codecs
        if (state.value.status == CodecCheckStatus.CHECKING) {
            state.value = if (codecs.isEmpty()) {
                CodecCheckState(
                    CodecCheckStatus.UNSUPPORTED,
                    null,
                    UnsupportedReasons.textFor(support.reason) ?: TextRes(2131690089),
                    6,
                )
            } else {
                CodecCheckState(CodecCheckStatus.AVAILABLE, codecs, null, 12)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: CodecCheckException) {
        if (state.value.status == CodecCheckStatus.CHECKING) {
            state.value = CodecCheckState(CodecCheckStatus.CHECK_FAILED, null, e.toText(), 6)
        }
    } catch (e: Throwable) {
        if (state.value.status == CodecCheckStatus.CHECKING) {
            state.value = CodecCheckState(CodecCheckStatus.CHECK_FAILED, null, TextRes(2131690070), 6)
        }
    } finally {
        Checker.release(checker, connection)
    }
}

/** Kind 13: runs [first], waits 100 ms, runs [second]; only the second step's failure is returned. */
fun runSpacedSteps(first: suspend () -> Any?, second: suspend () -> Any?): suspend CoroutineScope.() -> Result<Unit> = {
    runCatching { first() }
    delay(100L)
    runCatching { second(); Unit }
}

/** Kind 14: binds the pairing target and reports BOUND, or hands the failure to the controller. */
fun bindPairingTarget(client: PairingClient, target: PairingTarget, controller: PreparePowerController): suspend CoroutineScope.() -> Unit = {
    try {
        client.bind(target, BindCallback(controller, 8, target))
        controller.stateFlow.value = ComponentInfo(LoginStatus.BOUND, false, 6)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        PreparePowerController.handleBindFailure(controller, e)
    }
}

/** Kind 15: answers a login request (TV or plain) and publishes the answer's status. */
fun confirmLoginRequest(accepted: Credential, requests: PowerRequests, controller: PreparePowerController): suspend CoroutineScope.() -> Unit = {
    val stateFlow = controller.stateFlow
    val ticket = requests.scope
    try {
        val extra = accepted == Credential.CONFIRM && requests.extra
        if (requests.isConfirmed()) {
            val repository = controller.repository ?: throw IllegalStateException("Required value was null.")
            repository.confirmTvLogin(ticket.loginId, accepted, extra)
        } else {
            controller.api.confirmLogin(ticket.loginId, accepted, extra)
        }
        controller.deviceId = null
        val status = when (accepted.ordinal) {
            0 -> if (requests.isConfirmed()) LoginStatus.TV_CONFIRMED else LoginStatus.CONFIRMED
            1 -> if (requests.isConfirmed()) LoginStatus.TV_DENIED else LoginStatus.DENIED
            else -> throw NoWhenBranchMatchedException()
        }
        stateFlow.value = ComponentInfo(status, false, 6)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        if ((e as? ApiException)?.code == "qr-login-extra-confirmation-required") {
            controller.deviceId = null
            val details = ticket.details
            val updated = LoginDetails(
                details.title,
                details.subtitle,
                details.location,
                details.address,
                details.trusted,
                details.requestedAt,
                details.verified,
                true,
            )
            stateFlow.value = PowerRequests.copy(requests, LoginTicket(ticket.loginId, ticket.createdAt, updated), null, true, false, 2)
        } else {
            PreparePowerController.handleFailure(controller, e, requests.isConfirmed())
        }
    }
}

/** Kind 17: loads the store's snapshot and resolves it for [version]. */
fun resolveSessionStore(store: SessionStore, version: String): suspend CoroutineScope.() -> Any? = {
    SessionStore.resolve(store, store.load(), version)
}

/** Kind 18: reads one preference, or [defaultValue] when the store has none. */
fun readPreference(holder: DataStoreHolder, key: Preferences.Key<*>, defaultValue: Any?): suspend CoroutineScope.() -> Any? = {
    holder.store.data.firstOrNull()?.get(key) ?: defaultValue
}

/** Kind 19: writes one preference. */
fun <T> writePreference(holder: DataStoreHolder, key: Preferences.Key<T>, value: T): suspend CoroutineScope.() -> Preferences = {
    holder.store.edit { it[key] = value }
}

/** Kind 21: waits while the tab [tabId] is still open and the session not closed. */
fun awaitTabClosed(job: Job, session: Session, tabId: String): suspend CoroutineScope.() -> Unit = {
    while (job.isActive) {
        if (session.state.value.tabs.none { it.id == tabId }) break
        if (session.state.value.phase == SessionStatus.CLOSED) break
        delay(20L)
    }
}
