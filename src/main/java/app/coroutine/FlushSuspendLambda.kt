/*
 * Implements a three-argument suspend lambda by hand as a small state machine. invoke builds a
 * fresh instance that carries the record and the packed offset, then starts it, so each call has
 * its own state. mode decides whether the owner is cast to CatalogList or GestureController.
 * invokeSuspend runs the scoped handler only while the owner is enabled and has an event source.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import app.concurrent.CoroutineRunner
import app.geometry.Offset
import app.pointer.StateRecord
import app.session.SwitchCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class FlushSuspendLambda(
    val owner: ClickBase,
    completion: Continuation<Any?>?,
    val mode: Int
) : SuspendLambda(3, completion), Function3<StateRecord, Offset, Continuation<Any?>, Any?> {
    /**
     * Resume point: 0 before the first run, 1 once the scoped call has started; any other value
     * means resume came before invoke.
     */
    var state = 0
    var value: StateRecord? = null
    var timestamp: Long = 0

    override fun invoke(record: StateRecord, offset: Offset, continuation: Continuation<Any?>): Any? {
        return when (mode) {
            0 -> {
                val next = FlushSuspendLambda(owner as CatalogList, continuation, 0)
                next.value = record
                next.timestamp = offset.packedValue
                next.invokeSuspend(Result.success(Unit))
            }
            else -> {
                val next = FlushSuspendLambda(owner as GestureController, continuation, 1)
                next.value = record
                next.timestamp = offset.packedValue
                next.invokeSuspend(Result.success(Unit))
            }
        }
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspendState = COROUTINE_SUSPENDED
        when (state) {
            0 -> {
                result.getOrThrow()
                val record = value
                val timestamp = this.timestamp
                val target: ClickBase = if (mode == 0) owner as CatalogList else owner as GestureController
                if (target.enabled) {
                    // state is set to 1 before the call, so a resume after suspension enters the
                    // branch that only checks the result.
                    state = 1
                    target.eventSource?.let {
                        if (CoroutineRunner.runScoped(
                                SwitchCoroutine(
                                    record,
                                    timestamp,
                                    it,
                                    target,
                                    null
                                ), this) === suspendState) {
                            return suspendState
                        }
                    }
                }
            }
            // On resume, rethrows any failure carried by result; otherwise the lambda completes
            // with Unit.
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
