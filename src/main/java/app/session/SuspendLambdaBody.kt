/*
 * Runs thirty coroutine bodies through one suspend-lambda class, and caseIndex chooses the body in
 * create, invoke and invokeSuspend. A caller builds an instance with one of the constructors and
 * calls invoke. invoke casts the receiver, and create copies the captured fields (and, for some
 * bodies, the receiver) into a fresh instance, which invokeSuspend then runs. Each body is a small
 * state machine: stateLabel 0 starts it, a positive label records which suspending call is
 * pending, and the same invokeSuspend is entered again with that call's Result when it resumes.
 * firstArg and secondArg also store values that must survive a suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package app.session

import android.os.SystemClock
import app.api.ApiException
import app.callbacks.BindCallback
import app.codec.Checker
import app.codec.CodecChannel
import app.codec.CodecCheckException
import app.codec.CodecCheckState
import app.codec.CodecCheckStatus
import app.codec.CodecQuery
import app.common.CodecSupportParser
import app.common.GestureBlock
import app.common.LifecycleBlock
import app.common.MutateBlock
import app.common.RequestAwaitBlock
import app.common.SessionRequest
import app.common.TextRes
import app.common.UnsupportedReasons
import app.common.ViewerController
import app.devices.PairingTarget
import app.input.PressGestureBlock
import app.pairing.PairingClient
import app.settings.GenericStore
import app.store.SessionStore
import app.store.StoreSnapshot
import app.tabs.Session
import app.terminal.SessionStatus
import billing.ComponentInfo
import billing.Credential
import billing.LoginDetails
import billing.LoginStatus
import billing.LoginTicket
import app.power.PowerRequests
import app.power.PreparePowerController
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.VideoTrack

/**
 * Several coroutine bodies sharing one suspend-lambda class.
 *
 * [caseIndex] selects the body. [firstArg], [secondArg] and [extraArg] hold the
 * captured values (and values kept across suspension points); [stateLabel] is the
 * resume point, except for body 1, which reads it as a plain value.
 */
class SuspendLambdaBody : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Set once per instance. create passes it on unchanged, except that any value not matched by 0
     * to 28 gives a copy with index 29, which invokeSuspend runs in its else branch.
     */
    @JvmField val caseIndex: Int
    /**
     * For bodies 5, 7, 8, 9, 11, 13, 20, 23, 24, 25, 27 and 29, create puts the receiver from
     * invoke here. Bodies 4, 12, 13 and 17 also keep in-progress values here, such as a channel or
     * a store, so that they are still available after a suspension.
     */
    @JvmField var firstArg: Any? = null
    /**
     * Body 12 keeps its channel iterator here between suspensions, so that a resume can go on with
     * the same iteration.
     */
    @JvmField var secondArg: Any? = null
    /**
     * Declared val, so it keeps the constructor value for the whole life of the instance; create
     * hands it to the copy in every case.
     */
    @JvmField val extraArg: Any?
    @JvmField var stateLabel: Int = 0

    /**
     * Constructor for body 1. Here stateLabel is not a resume point: it holds level, the number
     * body 1 writes into host.status. create copies it into the instance that runs.
     */
    constructor(
        host: SessionHost,
        session: StreamSession,
        track: VideoTrack,
        level: Int,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        caseIndex = 1
        firstArg = host
        secondArg = session
        extraArg = track
        // Body 1 never suspends, so keeping the level in stateLabel cannot clash with a resume
        // point.
        stateLabel = level
    }

    /**
     * Constructor for body 9. firstArg stays null until create stores the receiver there.
     */
    constructor(
        scrollingLogic: Z.i0_2,
        block: Function2<Any?, Any?, Any?>,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        caseIndex = 9
        secondArg = scrollingLogic
        extraArg = block
    }

    /**
     * Constructor for body 16. All three values are captured here, and create casts them back to
     * the same types when it builds the running copy.
     */
    constructor(
        responder: e0.f,
        node: a1.b0_2,
        bounds: Function0<Any?>,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        caseIndex = 16
        firstArg = responder
        secondArg = node
        extraArg = bounds
    }

    /**
     * Constructor for body 13. invokeSuspend runs the function in secondArg first and the one in
     * extraArg second, with a pause between them.
     */
    constructor(
        first: Function1<Any?, Any?>,
        second: Function1<Any?, Any?>,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        caseIndex = 13
        secondArg = first
        extraArg = second
    }

    /**
     * Constructor for body 10. The three-argument function, the value passed to it and the change
     * whose c value is sampled are kept in order in the three fields.
     */
    constructor(
        block: Function3<Any?, Any?, Any?, Any?>,
        scope: Z.N_2,
        change: U0.s_2,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        caseIndex = 10
        firstArg = block
        secondArg = scope
        extraArg = change
    }

    /**
     * Captures a single value in extraArg. create uses this for bodies 4 and 12, whose firstArg
     * and secondArg start null and are filled only while the body runs.
     */
    constructor(captured: Any?, completion: Continuation<Any?>?, index: Int) : super(2, completion) {
        caseIndex = index
        extraArg = captured
    }

    /**
     * Captures two values and leaves firstArg null, so that create can put the receiver there.
     * Body 6 also uses it to build a body-5 template whose completion is null.
     */
    constructor(second: Any?, captured: Any?, completion: Continuation<Any?>?, index: Int) : super(2, completion) {
        caseIndex = index
        secondArg = second
        extraArg = captured
    }

    /**
     * Captures three values. create uses it for bodies 0, 2, 3, 6, 14, 15, 18, 19, 21, 22, 26 and
     * 28, and those bodies ignore the receiver.
     */
    constructor(
        first: Any?,
        second: Any?,
        captured: Any?,
        completion: Continuation<Any?>?,
        index: Int,
    ) : super(2, completion) {
        caseIndex = index
        firstArg = first
        secondArg = second
        extraArg = captured
    }

    /**
     * Builds the instance that actually runs, with the real continuation. A new instance starts at
     * stateLabel 0, so every body begins at its first step, except body 1, whose constructor puts
     * the copied level into stateLabel. value is the receiver from invoke and is kept only where
     * the copy's firstArg is set from it.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        when (caseIndex) {
            0 -> return SuspendLambdaBody(firstArg, secondArg, extraArg, continuation, 0)
            // stateLabel is passed on as the level, so the copy writes the same number as the
            // template.
            1 -> return SuspendLambdaBody(
                firstArg as SessionHost,
                secondArg as StreamSession,
                extraArg as VideoTrack,
                stateLabel,
                continuation,
            )
            2 -> return SuspendLambdaBody(firstArg, secondArg, extraArg, continuation, 2)
            3 -> return SuspendLambdaBody(firstArg, secondArg, extraArg, continuation, 3)
            // Body 4 keeps only its Checker. firstArg is filled with the open channel, or with a
            // pending outcome, while the body runs.
            4 -> return SuspendLambdaBody(extraArg, continuation, 4)
            5 -> {
                // The receiver becomes firstArg; body 5 later passes it to the callback held in
                // extraArg.
                val body = SuspendLambdaBody(secondArg, extraArg, continuation, 5)
                body.firstArg = value
                return body
            }
            6 -> return SuspendLambdaBody(firstArg, secondArg, extraArg, continuation, 6)
            7 -> {
                val body = SuspendLambdaBody(secondArg, extraArg, continuation, 7)
                body.firstArg = value
                return body
            }
            8 -> {
                val body = SuspendLambdaBody(secondArg, extraArg, continuation, 8)
                body.firstArg = value
                return body
            }
            9 -> {
                val body = SuspendLambdaBody(
                    secondArg as Z.i0_2,
                    extraArg as Function2<Any?, Any?, Any?>,
                    continuation,
                )
                body.firstArg = value
                return body
            }
            10 -> return SuspendLambdaBody(
                firstArg as Function3<Any?, Any?, Any?, Any?>,
                secondArg as Z.N_2,
                extraArg as U0.s_2,
                continuation,
            )
            11 -> {
                val body = SuspendLambdaBody(secondArg, extraArg, continuation, 11)
                body.firstArg = value
                return body
            }
            // Body 12 keeps only the channel. The iterator and the saved channel are filled in on
            // its first run.
            12 -> return SuspendLambdaBody(extraArg, continuation, 12)
            13 -> {
                val body = SuspendLambdaBody(
                    secondArg as Function1<Any?, Any?>,
                    extraArg as Function1<Any?, Any?>,
                    continuation,
                )
                body.firstArg = value
                return body
            }
            14 -> return SuspendLambdaBody(firstArg, secondArg, extraArg, continuation, 14)
            15 -> return SuspendLambdaBody(firstArg, secondArg, extraArg, continuation, 15)
            16 -> return SuspendLambdaBody(
                firstArg as e0.f,
                secondArg as a1.b0_2,
                extraArg as Function0<Any?>,
                continuation,
            )
            // Body 17 starts with firstArg empty and stores the store there before its first
            // suspension.
            17 -> return SuspendLambdaBody(secondArg, extraArg, continuation, 17)
            18 -> return SuspendLambdaBody(firstArg, secondArg, extraArg, continuation, 18)
            19 -> return SuspendLambdaBody(firstArg, secondArg, extraArg, continuation, 19)
            20 -> {
                val body = SuspendLambdaBody(secondArg, extraArg, continuation, 20)
                body.firstArg = value
                return body
            }
            21 -> return SuspendLambdaBody(firstArg, secondArg, extraArg, continuation, 21)
            22 -> return SuspendLambdaBody(firstArg, secondArg, extraArg, continuation, 22)
            23 -> {
                val body = SuspendLambdaBody(secondArg, extraArg, continuation, 23)
                body.firstArg = value
                return body
            }
            24 -> {
                val body = SuspendLambdaBody(secondArg, extraArg, continuation, 24)
                body.firstArg = value
                return body
            }
            25 -> {
                val body = SuspendLambdaBody(secondArg, extraArg, continuation, 25)
                body.firstArg = value
                return body
            }
            26 -> return SuspendLambdaBody(firstArg, secondArg, extraArg, continuation, 26)
            27 -> {
                val body = SuspendLambdaBody(secondArg, extraArg, continuation, 27)
                body.firstArg = value
                return body
            }
            28 -> return SuspendLambdaBody(firstArg, secondArg, extraArg, continuation, 28)
            else -> {
                // Any caseIndex outside 0 to 28 lands here and the copy is labelled 29. For
                // example, an instance built with index 40 yields a body-29 copy.
                val body = SuspendLambdaBody(secondArg, extraArg, continuation, 29)
                body.firstArg = value
                return body
            }
        }
    }

    /**
     * Coroutine entry point. It casts the receiver to the type each body expects, so a receiver of
     * the wrong type fails here with ClassCastException before the body starts.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (caseIndex) {
            1 -> {
                // Body 1 never suspends, so the value from its invokeSuspend is dropped and Unit
                // is returned directly.
                val body = create(p1 as CoroutineScope, p2 as Continuation<*>) as SuspendLambdaBody
                val unit = Unit
                body.invokeSuspend(Result.success(unit))
                return unit
            }
            // For these and all remaining bodies, the value of invokeSuspend is returned as it is:
            // either the body's result, or COROUTINE_SUSPENDED, after which the body completes
            // through the continuation.
            5, 9 -> return (create(p1 as Z.O_2, p2 as Continuation<*>) as SuspendLambdaBody)
                .invokeSuspend(Result.success(Unit))
            7 -> return (create(p1 as o0.l_2, p2 as Continuation<*>) as SuspendLambdaBody)
                .invokeSuspend(Result.success(Unit))
            8 -> return (create(p1 as Z.h0_2, p2 as Continuation<*>) as SuspendLambdaBody)
                .invokeSuspend(Result.success(Unit))
            20, 23, 24 -> return (create(p1 as U0.E_2, p2 as Continuation<*>) as SuspendLambdaBody)
                .invokeSuspend(Result.success(Unit))
            else -> return (create(p1 as CoroutineScope, p2 as Continuation<*>) as SuspendLambdaBody)
                .invokeSuspend(Result.success(Unit))
        }
    }

    /**
     * Every body follows the same pattern. Label 0 is the first entry, where result must be a
     * success. A positive label means resuming from that pending call, with result carrying its
     * outcome. Any other label throws IllegalStateException.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (caseIndex) {
            0 -> {
                // Body 0 waits up to 5000 ms for the request, then removes its bookkeeping from
                // host. The cleanup changes host only while host.current is still this session, so
                // a session that replaced it is left alone.
                val host = firstArg as SessionHost
                val session = secondArg as StreamSession
                val request = extraArg as Pair<*, *>
                if (stateLabel == 0) {
                    result.throwOnFailure()
                } else if (stateLabel != 1) {
                    // Any other label means an instance that was never started is being resumed;
                    // the same guard appears in every body.
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    try {
                        // The timed wait starts only on the first entry. On resume, result carries
                        // its outcome, and throwOnFailure sends a failure into the catches below.
                        if (stateLabel == 0) {
                            stateLabel = 1
                            val outcome = (suspend {
                                withTimeout(5000L, RequestAwaitBlock(request, null, 2) as suspend CoroutineScope.() -> Any?)
                            }).startCoroutineUninterceptedOrReturn(this)
                            if (outcome === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        } else {
                            result.throwOnFailure()
                        }
                    } catch (e: Exception) {
                        // Any Exception, including a timeout or a cancellation, is swallowed here
                        // after the queue's active request is cleared, and the cleanup after the
                        // try still runs, so the body returns Unit.
                        if (host.current === session) {
                            host.queue.activeRequest = null
                        }
                    }
                } catch (e: Throwable) {
                    // The request is no longer tracked once it finished, failed or timed out.
                    if (host.current === session) {
                        // Reached by Throwables the inner catch does not take, such as Errors. It
                        // does the same cleanup and then rethrows.
                        val queue = host.queue
                        // request.first holds a numeric id, which is removed from pendingIds as a
                        // Long. The timing is recorded only when host.pending still held an entry
                        // under that key, so cleaning up the same id twice records once.
                        val requestId = (request.first as Number).toLong()
                        queue.pendingIds.remove(requestId)
                        if (host.pending.remove(request.first) != null) {
                            host.timings.record((request.first as Number).toLong(), SystemClock.elapsedRealtime())
                        }
                    }
                    throw e
                }
                // Cleanup for normal completion and for swallowed Exceptions, the same as in the
                // catch above.
                if (host.current === session) {
                    val queue = host.queue
                    val requestId = (request.first as Number).toLong()
                    queue.pendingIds.remove(requestId)
                    if (host.pending.remove(request.first) != null) {
                        host.timings.record((request.first as Number).toLong(), SystemClock.elapsedRealtime())
                    }
                }
                // Both the success path and the swallowed-Exception path end here with Unit.
                return Unit
            }
            1 -> {
                // Body 1 runs straight through. It writes the level kept in stateLabel to
                // host.status only when host.check accepts the session and host.peer is still the
                // same track, so a stale track cannot overwrite a newer status.
                result.throwOnFailure()
                val store = firstArg as SessionHost
                if (store.check(secondArg as StreamSession) && store.peer === extraArg as VideoTrack) {
                    store.status.value = stateLabel
                }
                return Unit
            }
            2 -> {
                // Body 2 asks the token for an H264 check through run(session, "codec-h264"). It
                // accepts only a JSON object whose single key is codec with the content H264;
                // abortSignal decides whether a failure triggers the fallback.
                val abortSignal = extraArg as Function0<Boolean>
                val session = secondArg as StreamSession
                val token = firstArg as SessionHost
                if (stateLabel == 0) {
                    result.throwOnFailure()
                } else if (stateLabel != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    val response: Any?
                    if (stateLabel == 0) {
                        stateLabel = 1
                        response = (suspend { token.run(session, "codec-h264") })
                            .startCoroutineUninterceptedOrReturn(this)
                        if (response === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    } else {
                        result.throwOnFailure()
                        response = result.getOrNull()
                    }
                    val json = response as JsonObject
                    // For example, {"codec":"H264"} returns Unit, while {"codec":"VP8"} or
                    // {"codec":"H264","x":1} reaches the IllegalStateException below, which the
                    // Throwable catch then handles.
                    if (json.keys == setOf("codec")) {
                        val codec = json["codec"]
                        if ((if (codec != null) codec.jsonPrimitive.content else null) == "H264") {
                            return Unit
                        }
                    }
                    throw IllegalStateException("Check failed.")
                } catch (e: CancellationException) {
                    // The fallback runs only for a timeout while the session still passes check
                    // and abortSignal returns true. Any other cancellation is rethrown, so the
                    // coroutine still cancels.
                    if (e !is TimeoutCancellationException || !token.check(session) || !abortSignal()) {
                        throw e
                    }
                    token.fallback("kernel-codec-fallback")
                } catch (e: Throwable) {
                    // Every other failure, including the failed check above, is swallowed. The
                    // fallback runs only while the session still passes check and abortSignal
                    // returns true, and the body returns Unit either way.
                    if (token.check(session) && abortSignal()) {
                        token.fallback("kernel-codec-fallback")
                    }
                }
                return Unit
            }
            3 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // Body 3 awaits source.a(interaction) and then disposes the optional handle in
                    // extraArg. If that call fails, either at once or on resume, the exception
                    // propagates and dispose is not reached.
                    val source = firstArg as a0.k_2
                    val interaction = secondArg as a0.j_2
                    stateLabel = 1
                    val outcome = (suspend { source.a(interaction) }).startCoroutineUninterceptedOrReturn(this)
                    if (outcome === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                val disposable = extraArg as DisposableHandle?
                disposable?.dispose()
                return Unit
            }
            4 -> {
                var outcome: Any? = Unit
                // Body 4 opens a codec channel with s01.connect, queries it, turns the answer into
                // a CodecCheckState in s01.state, and ends with Checker.release on every path.
                // Labels 1 and 2 mark a pending connect and query. Labels 3 to 7 mark a pending
                // release and record how the body must finish afterwards.
                val s01 = extraArg as Checker
                val ct = s01.state
                when (stateLabel) {
                    // The release finished after the state had already left CHECKING. firstArg
                    // holds the outcome saved before the release.
                    3 -> {
                        outcome = firstArg as Unit
                        result.throwOnFailure()
                        return outcome
                    }
                    // The release finished after the state was written or a failure was recorded
                    // in it, so the body completes normally.
                    4, 5, 6 -> {
                        result.throwOnFailure()
                        return outcome
                    }
                    // The release finished after a failure that must propagate. firstArg holds
                    // that failure, and it is rethrown now.
                    7 -> {
                        val failure = firstArg as Throwable
                        result.throwOnFailure()
                        throw failure
                    }
                    0, 1, 2 -> {
                        if (stateLabel == 0) result.throwOnFailure()
                        var connection: CodecChannel? = null
                        var failure: Throwable? = null
                        var releaseLabel = 0
                        try {
                            val response: Any?
                            if (stateLabel == 2) {
                                // Resumed after the query. The channel saved in firstArg before
                                // the suspension is taken back, so it can still be released.
                                connection = firstArg as CodecChannel
                                result.throwOnFailure()
                                response = result.getOrNull()
                            } else {
                                val opened: Any?
                                if (stateLabel == 0) {
                                    stateLabel = 1
                                    // Label 1 is set before connect is called, so that if connect
                                    // suspends, the resume takes the channel from result and goes
                                    // on to the query.
                                    opened = s01.connect.invoke(null, this)
                                    if (opened === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                                } else {
                                    result.throwOnFailure()
                                    opened = result.getOrNull()
                                }
                                val channel = opened as CodecChannel
                                connection = channel
                                // Saved before the query can suspend, so the label-2 branch can
                                // restore it.
                                firstArg = channel
                                stateLabel = 2
                                response = (suspend { channel.query(CodecQuery.create()) })
                                    .startCoroutineUninterceptedOrReturn(this)
                                if (response === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                            }
                            val support = CodecSupportParser.parse(response as JsonObject)
                            val codecs = support.codecs
                            // The state is written only while it still reads CHECKING. A result
                            // that arrives after something else changed the state is dropped
                            // (label 3) rather than overwriting it.
                            if (ct.value.status != CodecCheckStatus.CHECKING) {
                                releaseLabel = 3
                            } else {
                                // An empty codec list gives UNSUPPORTED with the text
                                // UnsupportedReasons returns for support.reason, or a fixed text
                                // when it returns null. A non-empty list, for example two codecs,
                                // gives AVAILABLE carrying that list.
                                val checked = if (codecs.isEmpty()) {
                                    CodecCheckState(
                                        CodecCheckStatus.UNSUPPORTED,
                                        null,
                                        UnsupportedReasons.textFor(support.reason) ?: TextRes(2131690089),
                                        6,
                                    )
                                } else {
                                    CodecCheckState(CodecCheckStatus.AVAILABLE, codecs, null, 12)
                                }
                                ct.value = checked
                                releaseLabel = 4
                            }
                        } catch (e: CancellationException) {
                            // The cancellation is kept and rethrown only after the release, so the
                            // channel is still released when the coroutine is cancelled.
                            failure = e
                            releaseLabel = 7
                        } catch (e: CodecCheckException) {
                            // A CodecCheckException becomes CHECK_FAILED with its own text, again
                            // only while the status is CHECKING. If writing the state throws, that
                            // error becomes the one rethrown after the release.
                            releaseLabel = 5
                            try {
                                if (ct.value.status == CodecCheckStatus.CHECKING) {
                                    ct.value = CodecCheckState(CodecCheckStatus.CHECK_FAILED, null, e.toText(), 6)
                                }
                            } catch (t: Throwable) {
                                failure = t
                                releaseLabel = 7
                            }
                        } catch (e: Throwable) {
                            // Any other failure becomes CHECK_FAILED with a fixed text under the
                            // same CHECKING rule, and is otherwise swallowed.
                            releaseLabel = 6
                            try {
                                if (ct.value.status == CodecCheckStatus.CHECKING) {
                                    ct.value = CodecCheckState(CodecCheckStatus.CHECK_FAILED, null, TextRes(2131690070), 6)
                                }
                            } catch (t: Throwable) {
                                failure = t
                                releaseLabel = 7
                            }
                        }
                        // The connection is released on every path, failures included.
                        val held = connection
                        // firstArg carries what labels 3 and 7 need once a suspended release
                        // resumes; the other labels need nothing. connection may be null when
                        // connect itself failed.
                        firstArg = when (releaseLabel) {
                            3 -> outcome
                            7 -> failure
                            else -> null
                        }
                        // The label is set before the release starts, so a suspended release
                        // resumes into the matching branch above.
                        stateLabel = releaseLabel
                        val released = (suspend { Checker.release(s01, held) })
                            .startCoroutineUninterceptedOrReturn(this)
                        // If the release finished without suspending, a pending failure is thrown
                        // at once. If it suspended, the label-7 branch rethrows the failure on
                        // resume.
                        if (releaseLabel == 7 && released !== COROUTINE_SUSPENDED) {
                            throw failure!!
                        }
                        if (released === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        return outcome
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            5 -> {
                // Body 5 sets the Boolean in secondArg's d to true while the callback in extraArg
                // runs with the receiver scope. It resets the value to false when the callback
                // finishes, throws, or resumes with a failure.
                val event = (secondArg as Z.m_2).d
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    try {
                        result.throwOnFailure()
                    } catch (e: Throwable) {
                        event.value = false
                        throw e
                    }
                } else {
                    result.throwOnFailure()
                    val scope = firstArg as Z.O_2
                    event.value = true
                    try {
                        val cb = extraArg as Function2<Any?, Any?, Any?>
                        stateLabel = 1
                        if (cb.invoke(scope, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    } catch (e: Throwable) {
                        event.value = false
                        throw e
                    }
                }
                event.value = false
                return Unit
            }
            6 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // Body 6 builds a body-5 template that takes this body's firstArg as its
                    // secondArg and shares the same callback. Its completion is null because
                    // invoke on it goes through create, which builds a running copy with a real
                    // continuation.
                    val current = firstArg as Z.m_2
                    val individualTask = current.c
                    val key = current.b
                    val priority = secondArg as X.a0_2
                    val t51 = SuspendLambdaBody(current, extraArg, null, 5)
                    stateLabel = 1
                    // MutateBlock receives the priority, current.c, the template and current.b.
                    // coroutineScope makes body 6 wait until that block and any child coroutines
                    // it starts have completed.
                    val da1 = (suspend {
                        coroutineScope(
                            MutateBlock(priority, individualTask, t51, key, null, 2) as suspend CoroutineScope.() -> Any?
                        )
                    }).startCoroutineUninterceptedOrReturn(this)
                    if (da1 === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }
            7 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val ps = firstArg as o0.l_2
                    val st = secondArg as Z.D_2
                    // Body 7 wraps the receiver and extraArg in a C0.v_2 with the constant 24 and
                    // passes it to secondArg's invoke. The body finishes when that call finishes.
                    val action = C0.v_2(ps, 24, extraArg as Z.H_2)
                    stateLabel = 1
                    if (st.invoke(action, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }
            8 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val v = firstArg as Z.h0_2
                    val resource = secondArg as Z.D_2
                    // Body 8 does the same as body 7 with the constant 25 and a Z.i0_2 from
                    // extraArg, passing the action to secondArg's invoke.
                    val action = C0.v_2(v, 25, extraArg as Z.i0_2)
                    stateLabel = 1
                    if (resource.invoke(action, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }
            9 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val v = firstArg as Z.O_2
                    val flow17 = secondArg as Z.i0_2
                    // The receiver is written to flow17.h before block is invoked with flow17.i,
                    // so h already holds the new receiver while block runs.
                    flow17.h = v
                    val block = extraArg as Function2<Any?, Any?, Any?>
                    val target = flow17.i
                    stateLabel = 1
                    if (block.invoke(target, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }
            10 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val sampler = firstArg as Function3<Any?, Any?, Any?, Any?>
                    val ck1 = secondArg as Z.N_2
                    // Body 10 builds an I0.c_2 from the c value of extraArg and passes it,
                    // together with secondArg, to the three-argument function; this instance is
                    // the continuation argument.
                    val position = (extraArg as U0.s_2).c
                    val handle = I0.c_2(position)
                    stateLabel = 1
                    if (sampler.invoke(ck1, handle, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }
            11 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val task = firstArg as CoroutineScope
                    // Main.immediate runs the LifecycleBlock on the main thread and does not
                    // dispatch again when the caller is already on it. withContext suspends body
                    // 11 until the block completes.
                    val dispatcher = Dispatchers.Main.immediate
                    val block = LifecycleBlock(
                        secondArg as androidx.lifecycle.w_2,
                        task,
                        extraArg as ViewerController,
                        null,
                        13,
                    )
                    stateLabel = 1
                    val outcome = (suspend {
                        withContext(dispatcher, block as suspend CoroutineScope.() -> Any?)
                    }).startCoroutineUninterceptedOrReturn(this)
                    if (outcome === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }
            12 -> {
                if (stateLabel != 0 && stateLabel != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                if (stateLabel == 0) result.throwOnFailure()
                // Body 12 drains the channel in extraArg. On resume, the channel and iterator come
                // back from firstArg and secondArg, where they were saved before each hasNext.
                val pulse = (if (stateLabel == 0) extraArg else firstArg) as ReceiveChannel<Any?>
                try {
                    val iterator: ChannelIterator<Any?> =
                        if (stateLabel == 0) pulse.iterator() else secondArg as ChannelIterator<Any?>
                    var hasNext: Any?
                    if (stateLabel == 0) {
                        firstArg = pulse
                        secondArg = iterator
                        stateLabel = 1
                        hasNext = (suspend { iterator.hasNext() }).startCoroutineUninterceptedOrReturn(this)
                        if (hasNext === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    } else {
                        result.throwOnFailure()
                        hasNext = result.getOrNull()
                    }
                    // Each element serves only as a signal: its value is dropped, and b1.q0_2.b is
                    // reset to false before the check for pending snapshot changes.
                    while (hasNext as Boolean) {
                        iterator.next()
                        b1.q0_2.b.set(false)
                        // Sends apply notifications only when the global snapshot has pending changes.
                        val changed = synchronized(A0.q_2.b) {
                            val modified = (A0.q_2.i.get() as A0.d_2).h
                            modified != null && modified.h()
                        }
                        if (changed) {
                            A0.q_2.a()
                        }
                        // Saved again before each hasNext, because a suspension there resumes
                        // through label 1, which reloads both from the fields.
                        firstArg = pulse
                        secondArg = iterator
                        stateLabel = 1
                        hasNext = (suspend { iterator.hasNext() }).startCoroutineUninterceptedOrReturn(this)
                        if (hasNext === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                } catch (e: Throwable) {
                    // On the failure path the channel is cancelled with the failure itself when it
                    // is a CancellationException, and otherwise with a new CancellationException
                    // whose cause is the failure. Normal completion cancels it with null.
                    val cause = e as? CancellationException
                        ?: CancellationException("Channel was consumed, consumer had failed").also { it.initCause(e) }
                    pulse.cancel(cause)
                    throw e
                }
                pulse.cancel(null)
                return Unit
            }
            13 -> {
                if (stateLabel !in 0..3) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                if (stateLabel == 0 || stateLabel == 1) {
                    // Body 13 runs the function in secondArg, waits 100 ms, runs the function in
                    // extraArg, and returns a Result for that second call. Label 1 marks the first
                    // call as pending, label 2 the delay and label 3 the second call.
                    val task59 = firstArg as CoroutineScope
                    // A failure of the first step is ignored.
                    if (stateLabel == 0) {
                        result.throwOnFailure()
                        val first = secondArg as Function1<Any?, Any?>
                        try {
                            firstArg = task59
                            stateLabel = 1
                            if (first.invoke(this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        } catch (e: Throwable) {
                            Result.failure<Unit>(e)
                        }
                    } else {
                        try {
                            result.throwOnFailure()
                        } catch (e: Throwable) {
                            Result.failure<Unit>(e)
                        }
                    }
                    firstArg = task59
                    stateLabel = 2
                    // The pause follows the first step whether that step succeeded or failed,
                    // either at once or on resume.
                    val paused = (suspend { delay(100L) }).startCoroutineUninterceptedOrReturn(this)
                    if (paused === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                } else if (stateLabel == 2) {
                    result.throwOnFailure()
                }
                if (stateLabel == 2) {
                    val second = extraArg as Function1<Any?, Any?>
                    try {
                        // The scope is no longer needed, so firstArg is cleared before the second
                        // step.
                        firstArg = null
                        stateLabel = 3
                        if (second.invoke(this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    } catch (e: Throwable) {
                        // A failure of the second step is not thrown: it is returned as
                        // Result.failure, and success returns Result.success(Unit).
                        return Result.failure<Unit>(e)
                    }
                } else {
                    try {
                        result.throwOnFailure()
                    } catch (e: Throwable) {
                        return Result.failure<Unit>(e)
                    }
                }
                return Result.success(Unit)
            }
            14 -> {
                // Body 14 binds the target through the pairing client with a BindCallback for p21.
                // On success the state flow becomes BOUND; cancellation is rethrown, and any other
                // failure goes to handleBindFailure.
                val p21 = extraArg as PreparePowerController
                if (stateLabel == 0) {
                    result.throwOnFailure()
                } else if (stateLabel != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    if (stateLabel == 0) {
                        val client = firstArg as PairingClient
                        val target = secondArg as PairingTarget
                        val callback = BindCallback(p21, 8, target)
                        stateLabel = 1
                        val outcome = (suspend { client.bind(target, callback) })
                            .startCoroutineUninterceptedOrReturn(this)
                        if (outcome === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    } else {
                        result.throwOnFailure()
                    }
                    p21.stateFlow.value = ComponentInfo(LoginStatus.BOUND, false, 6)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    PreparePowerController.handleBindFailure(p21, e)
                }
                return Unit
            }
            15 -> {
                // Body 15 sends the user's answer for a pending login. isConfirmed() chooses
                // repository.confirmTvLogin (label 1) or api.confirmLogin (label 2); both receive
                // the login id, the credential and cont.
                val accepted = firstArg as Credential
                val selector = extraArg as PreparePowerController
                val callback60 = selector.stateFlow
                val i111 = secondArg as PowerRequests
                val dispatcher = i111.scope
                if (stateLabel == 0) {
                    result.throwOnFailure()
                } else if (stateLabel != 1 && stateLabel != 2) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    if (stateLabel == 0) {
                        // cont is true only when the credential is CONFIRM and the request's extra
                        // is set; any other credential passes false.
                        val cont = accepted == Credential.CONFIRM && i111.extra
                        if (i111.isConfirmed()) {
                            // A null repository throws here. That IllegalStateException is not a
                            // CancellationException, so it ends in handleFailure.
                            val time = selector.repository ?: throw IllegalStateException("Required value was null.")
                            val t63 = dispatcher.loginId
                            stateLabel = 1
                            val t64 = (suspend { time.confirmTvLogin(t63, accepted, cont) })
                                .startCoroutineUninterceptedOrReturn(this)
                            if (t64 === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        } else {
                            val area = selector.api
                            val callback65 = dispatcher.loginId
                            stateLabel = 2
                            val callback66 = (suspend { area.confirmLogin(callback65, accepted, cont) })
                                .startCoroutineUninterceptedOrReturn(this)
                            if (callback66 === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        }
                    } else {
                        result.throwOnFailure()
                    }
                    selector.deviceId = null
                    // The status follows the credential's ordinal: 0 gives CONFIRMED and 1 gives
                    // DENIED, each in its TV form when isConfirmed() is true. Any other ordinal
                    // throws, and the catch below handles it as a failure.
                    val status = when (accepted.ordinal) {
                        0 -> if (i111.isConfirmed()) LoginStatus.TV_CONFIRMED else LoginStatus.CONFIRMED
                        1 -> if (i111.isConfirmed()) LoginStatus.TV_DENIED else LoginStatus.DENIED
                        else -> throw NoWhenBranchMatchedException()
                    }
                    callback60.value = ComponentInfo(status, false, 6)
                    return Unit
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    val apiError = e as? ApiException
                    // This API code is not treated as a failure. The details are copied with their
                    // last argument set to true, and a copy of the request carrying a new ticket
                    // with the same login id and createdAt is published to the state flow.
                    if ((if (apiError != null) apiError.code else null) == "qr-login-extra-confirmation-required") {
                        selector.deviceId = null
                        val details = dispatcher.details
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
                        val loginId = dispatcher.loginId
                        val createdAt = dispatcher.createdAt
                        val requests = PowerRequests.copy(i111, LoginTicket(loginId, createdAt, updated), null, true, false, 2)
                        callback60.value = requests
                    } else {
                        // Every other error goes to handleFailure together with whether the
                        // request was confirmed.
                        PreparePowerController.handleFailure(selector, e, i111.isConfirmed())
                    }
                }
                return Unit
            }
            16 -> {
                var outcome: Any? = Unit
                // Body 16 handles a bringIntoView request, as the cancellation message below names
                // it. If the provider yields null bounds, or node.M0 accepts them with node.u, it
                // returns at once. Otherwise it suspends until the request queued on node.q is
                // resumed or cancelled.
                val v67 = firstArg as e0.f
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val node = v67.n
                    val boundsProvider = e0.e_2(v67, secondArg as a1.b0_2, extraArg as Function0<Any?>)
                    stateLabel = 1
                    // stateLabel is set before the call, so a resume lands in the label-1 branch,
                    // which only checks result.
                    val bounds = boundsProvider.invoke() as I0.d_2?
                    val requested: Any?
                    if (bounds != null && !node.M0(bounds, node.u)) {
                        requested = (suspend {
                            suspendCancellableCoroutine<Unit> { continuation ->
                                val request = Z.h_2(boundsProvider, continuation)
                                val queue = node.q
                                val requests = queue.a
                                val currentBounds = boundsProvider.invoke() as I0.d_2?
                                if (currentBounds == null) {
                                    continuation.resume(Unit)
                                } else {
                                    // The handler is registered before queuing, so that cancelling
                                    // the waiting coroutine hands the queue and this request to
                                    // C0.v_2 with the constant 22.
                                    continuation.invokeOnCancellation(
                                        C0.v_2(queue, 22, request) as (Throwable?) -> Unit
                                    )
                                    // Requests are kept nested: a request is placed after the
                                    // last one whose bounds contain it.
                                    run enqueue@{
                                        // The scan starts at the last queued request. When
                                        // requests.c is 0 the range is empty and last is -1, so
                                        // the loop is skipped and the request goes to position 0.
                                        var index = IntProgression.fromClosedRange(0, requests.c - 1, 1).last
                                        if (index >= 0) {
                                            while (true) {
                                                val otherBounds = (requests.a[index] as Z.h_2).a.invoke() as I0.d_2?
                                                if (otherBounds != null) {
                                                    val intersection = currentBounds.d(otherBounds)
                                                    // When d returns the new bounds unchanged, the new
                                                    // request is inserted at index + 1, right after that
                                                    // entry, and the scan stops. For example, a match at
                                                    // index 1 in a three-entry queue places it at 2.
                                                    if (intersection == currentBounds) {
                                                        requests.a(index + 1, request)
                                                        return@enqueue
                                                    }
                                                    // When d returns something other than the queued
                                                    // request's bounds, every request from this index to
                                                    // the end is cancelled with the interruption
                                                    // message, and the scan continues toward index 0.
                                                    if (intersection != otherBounds) {
                                                        val cause = CancellationException(
                                                            "bringIntoView call interrupted by a newer, non-overlapping call"
                                                        )
                                                        var position = requests.c - 1
                                                        if (position >= index) {
                                                            while (true) {
                                                                (requests.a[position] as Z.h_2).b.cancel(cause)
                                                                if (position == index) break
                                                                position--
                                                            }
                                                        }
                                                    }
                                                }
                                                if (index == 0) break
                                                index--
                                            }
                                        }
                                        // No queued request matched, so the new request goes to
                                        // the front.
                                        requests.a(0, request)
                                    }
                                    // node.N0() is called only while node.v is false.
                                    if (!node.v) {
                                        node.N0()
                                    }
                                }
                            }
                        }).startCoroutineUninterceptedOrReturn(this)
                    } else {
                        requested = Unit
                    }
                    // The body returns COROUTINE_SUSPENDED while the request waits, and Unit
                    // otherwise.
                    if (requested === COROUTINE_SUSPENDED) {
                        outcome = COROUTINE_SUSPENDED
                    }
                }
                return outcome
            }
            17 -> {
                val response: SessionStore
                val snapshot: Any?
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // Body 17 loads a snapshot from the store, keeping the store in firstArg
                    // across the suspension. The coroutine's result is then SessionStore.resolve
                    // called with that snapshot and the string in extraArg.
                    response = firstArg as SessionStore
                    result.throwOnFailure()
                    snapshot = result.getOrNull()
                } else {
                    result.throwOnFailure()
                    response = secondArg as SessionStore
                    firstArg = response
                    stateLabel = 1
                    snapshot = (suspend { response.load() }).startCoroutineUninterceptedOrReturn(this)
                    if (snapshot === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                val version2 = extraArg as String
                return SessionStore.resolve(response, snapshot as StoreSnapshot, version2)
            }
            18 -> {
                val loaded: Any?
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                    loaded = result.getOrNull()
                } else {
                    result.throwOnFailure()
                    // Body 18 reads the first value of the holder's flow, which is null when the
                    // flow is empty, and looks up the key in secondArg. extraArg is returned as
                    // the default when there is no entry or no value.
                    val data = ((firstArg as GenericStore).holder.b as W1.e_2).e()
                    stateLabel = 1
                    loaded = (suspend { data.firstOrNull() }).startCoroutineUninterceptedOrReturn(this)
                    if (loaded === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                val matchEntry = loaded as a2.b_2?
                if (matchEntry != null) {
                    val match = secondArg as a2.d_2
                    var callback68: Any? = matchEntry.a[match]
                    // A ByteArray is copied, so the caller cannot change the array held by the
                    // entry.
                    if (callback68 is ByteArray) {
                        callback68 = callback68.copyOf()
                    }
                    if (callback68 != null) {
                        return callback68
                    }
                }
                return extraArg
            }
            19 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                    return result.getOrNull()
                }
                result.throwOnFailure()
                val p21 = (firstArg as GenericStore).holder
                // Body 19 builds a SessionRequest from the key and the optional Long, wraps it in
                // a2.c_2 and passes it to the holder's b. The value of that call is the result,
                // returned either directly or by the label-1 branch after a suspension.
                val surface = SessionRequest(secondArg as a2.d_2, extraArg as Long?, null, 12)
                stateLabel = 1
                val updated = (suspend { p21.b(a2.c_2(surface, null, 1)) }).startCoroutineUninterceptedOrReturn(this)
                if (updated === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                return updated
            }
            20 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val ref = firstArg as U0.E_2
                    // Body 20 runs a GestureBlock for the receiver inside coroutineScope, so it
                    // ends only after the block and any coroutines it launched have finished.
                    val result5 = GestureBlock(ref, secondArg as h0.f0_2, extraArg as l0.E_2, null, 7)
                    stateLabel = 1
                    val t71 = (suspend {
                        coroutineScope(result5 as suspend CoroutineScope.() -> Any?)
                    }).startCoroutineUninterceptedOrReturn(this)
                    if (t71 === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }
            21 -> {
                val sub = secondArg as Session
                if (stateLabel != 0 && stateLabel != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                result.throwOnFailure()
                // Body 21 polls every 20 ms while the job in firstArg is active, the tab whose id
                // is extraArg is still listed and the session phase is not CLOSED. For example,
                // removing the tab ends the loop at the next check, one delay later at most.
                while ((firstArg as Job).isActive) {
                    val info1 = sub.state.value.tabs
                    val callback74 = extraArg as String
                    if (!info1.any { it.id == callback74 }) break
                    if (sub.state.value.phase == SessionStatus.CLOSED) break
                    stateLabel = 1
                    val t76 = (suspend { delay(20L) }).startCoroutineUninterceptedOrReturn(this)
                    if (t76 === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }
            22 -> {
                val c77 = secondArg as c0.w_2
                val callback79 = firstArg as List<*>
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // Body 22 acts only when the list is non-empty, the Boolean state in extraArg
                    // is true and c77.i.a() returns false. It then calls c0.w_2.i with the last
                    // index, for example 4 for a five-element list.
                    if (callback79.isNotEmpty() && (extraArg as q0.T_2<Boolean>).value && !c77.i.a()) {
                        val task81 = callback79.size - 1
                        stateLabel = 1
                        val t82 = (suspend { c0.w_2.i(c77, task81) }).startCoroutineUninterceptedOrReturn(this)
                        if (t82 === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            23 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val callback84 = firstArg as U0.E_2
                    // Body 23 passes the receiver and a PressGestureBlock built over the two
                    // states to P3.a_2.L, and finishes when that call finishes.
                    val block = PressGestureBlock(secondArg as q0.T_2<*>, extraArg as q0.T_2<*>, null)
                    stateLabel = 1
                    val t85 = (suspend { P3.a_2.L(callback84, block) }).startCoroutineUninterceptedOrReturn(this)
                    if (t85 === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }
            24 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val token86 = firstArg as U0.E_2
                    // Body 24 derives an id from the receiver's a1.f.v(...).t through A0.G_2. It
                    // then hands an i0.a_2 built from that id, secondArg and extraArg to P3.a_2.L
                    // together with the receiver.
                    val configuration = a1.f.v(token86).t
                    val id87 = A0.G_2(configuration)
                    val c88 = secondArg as X1.a_2
                    val ct89 = extraArg as h0.f0_2
                    val br = i0.a_2(c88, id87, ct89, null)
                    stateLabel = 1
                    val c90 = (suspend { P3.a_2.L(token86, br) }).startCoroutineUninterceptedOrReturn(this)
                    if (c90 === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }
            25 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val outputRange = firstArg as CoroutineScope
                    // Body 25 collects the flow built from secondArg with a G2.q_2 collector
                    // around extraArg and the receiver scope; the body ends when that collection
                    // ends.
                    val flow92 = q0.d_2.b0(l0.w_2(secondArg as q0.E0_2, 1))
                    val result6 = G2.q_2(extraArg as W.c_2, 2, outputRange)
                    stateLabel = 1
                    val t94 = (suspend { flow92.collect(result6) }).startCoroutineUninterceptedOrReturn(this)
                    if (t94 === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }
            26 -> {
                val interaction = extraArg as a0.m_2
                val artifact = secondArg as m0.c_2
                // Body 26 awaits h.a() and then calls interactions.g(interaction) and
                // a1.f.n(artifact) on every outcome: normal completion, an immediate failure, and
                // a failed resume.
                val interactions = artifact.x_2
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    try {
                        result.throwOnFailure()
                    } catch (e: Throwable) {
                        interactions.g(interaction)
                        a1.f.n(artifact)
                        throw e
                    }
                } else {
                    result.throwOnFailure()
                    try {
                        val h = firstArg as m0.j_2
                        stateLabel = 1
                        val route = (suspend { h.a() }).startCoroutineUninterceptedOrReturn(this)
                        if (route === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    } catch (e: Throwable) {
                        interactions.g(interaction)
                        a1.f.n(artifact)
                        throw e
                    }
                }
                interactions.g(interaction)
                a1.f.n(artifact)
                return Unit
            }
            27 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                    return Unit
                }
                result.throwOnFailure()
                // Body 27 starts collecting the flow held in secondArg's a with a G2.q_2 collector
                // around extraArg and the receiver scope. Label 1 handles the resume.
                val scope = firstArg as CoroutineScope
                val interactions = (secondArg as a0.k_2).a
                val collector = G2.q_2(extraArg as m0.a_2, 3, scope)
                stateLabel = 1
                // Collecting a shared flow never completes normally.
                (suspend { interactions.collect(collector) }).startCoroutineUninterceptedOrReturn(this)
                // Returns COROUTINE_SUSPENDED whatever the start call returned, so the body
                // completes only through the continuation.
                return COROUTINE_SUSPENDED
            }
            28 -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // Body 28 invokes the function in firstArg with secondArg. Only after that
                    // call succeeds does it cancel the scope in extraArg with an o0.c_2; a failure
                    // is thrown before the cancel is reached.
                    val payload = firstArg as Function2<Any?, Any?, Any?>
                    val value = secondArg
                    stateLabel = 1
                    val outcome98 = payload.invoke(value, this)
                    if (outcome98 === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                (extraArg as CoroutineScope).cancel(o0.c_2())
                return Unit
            }
            else -> {
                if (stateLabel != 0) {
                    if (stateLabel != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // Body 29, which also serves any unmatched index, collects the flow built from
                    // the function in secondArg. Its V.s_2 collector holds a new x instance, the
                    // receiver scope and the function in extraArg.
                    val pendingHandle = firstArg as CoroutineScope
                    val previous = kotlin.jvm.internal.x()
                    val t100 = q0.d_2.b0(secondArg as Function0<Any?>)
                    val collector = V.s_2(previous, pendingHandle, extraArg as Function2<Any?, Any?, Any?>, 1)
                    stateLabel = 1
                    val t102 = (suspend { t100.collect(collector) }).startCoroutineUninterceptedOrReturn(this)
                    if (t102 === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }
        }
    }
}
