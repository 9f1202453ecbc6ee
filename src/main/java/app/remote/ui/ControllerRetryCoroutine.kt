/*
 * Wraps a suspend call to ControllerViewModel.ensureReminderSession for one account session as a
 * restartable coroutine body. invoke builds a fresh instance through create with the caller's
 * continuation and starts it with Unit. invokeSuspend then steps through label: state 0 makes the
 * call and returns its result directly, which may be the suspension marker, and state 1 takes the
 * resumed result. kind is copied into each new instance but does not change the work.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.remote.ui

import app.account.AccountSession
import com.obdavan.remote.controller.ControllerViewModel
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Runs [ControllerViewModel.ensureReminderSession] for [target]; both kinds do the same work.
 */
internal class ControllerRetryCoroutine(
    private val model: ControllerViewModel,
    private val target: AccountSession,
    completion: Continuation<Any?>?,
    private val kind: Int,
) : SuspendLambda(1, completion), Function1<Continuation<Any?>, Any?> {
    /**
     * Starts at 0 and becomes 1 once the call is made; any other value makes invokeSuspend throw.
     */
    private var label = 0

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        when (kind) {
            0 ->
                ControllerRetryCoroutine(
                    model,
                    target,
                    completion as Continuation<Any?>,
                    kind = 0,
                )

            else ->
                ControllerRetryCoroutine(
                    model,
                    target,
                    completion as Continuation<Any?>,
                    kind = 1,
                )
        } as Continuation<Unit>

    override fun invoke(p1: Continuation<Any?>): Any? =
        (create(p1) as ControllerRetryCoroutine).invokeSuspend(Result.success(Unit))

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                label = 1
                // Calls the suspend function with this object as its continuation.
                return (
                    ControllerViewModel::ensureReminderSession
                        as Function3<ControllerViewModel, AccountSession, Continuation<Any?>, Any?>
                ).invoke(model, target, this)
            }
            // Reached when the suspended call resumes; it rethrows a failure or returns the value.
            1 -> return result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
