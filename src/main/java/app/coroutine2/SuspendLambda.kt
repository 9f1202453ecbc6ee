/*
 * Runs one of seven suspend bodies from a single continuation class, chosen by `kind`, with
 * `value` and `arg` as its two inputs. invoke builds a fresh instance through create and starts
 * it, and the coroutine machinery re-enters invokeSuspend after each suspension, using `label` to
 * tell a first run from a resume. Kinds 0 to 5 each make one suspending call and then finish with
 * Unit. Kind 6 loops for as long as p5.x.u(scope) holds.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine2

import U0.E_2
import Z.t0_2
import b1.s0_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import l0.I_2
import q0.C0_2
import q0.f0_2

// Body of several two-argument suspend lambdas; `kind` selects the one that runs.
// The standard library's SuspendLambda base class is internal, hence the suppressions above.
class SuspendLambda(val kind: Int, var value: Any?, val arg: Any?, completion: Continuation<Any?>?) :
    kotlin.coroutines.jvm.internal.SuspendLambda(2, completion), Function2<Any?, Continuation<Any?>, Any?> {

    /**
     * 0 before the first step and 1 once a suspending call has been issued; any other value makes
     * invokeSuspend throw.
     */
    private var label = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        // Kinds 0 and 2 keep their captured value; the others take the argument they are invoked with.
        val lambda = when (kind) {
            0, 2 -> SuspendLambda(kind, this.value, arg, continuation)
            1, 3, 4, 5 -> SuspendLambda(kind, value, arg, continuation)
            else -> SuspendLambda(6, value, arg, continuation)
        }
        return lambda as Continuation<Unit>
    }

    override fun invoke(input: Any?, completion: Continuation<Any?>): Any? {
        // Each call works on its own copy, so label and value are never shared between
        // invocations, and the first step starts with a successful Unit result.
        return (create(input, completion) as SuspendLambda).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val resumed = when (label) {
            0 -> false
            1 -> true
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Rethrows a failure delivered on resume, so an exception from the awaited call surfaces
        // here.
        result.getOrThrow()
        when (kind) {
            0 -> if (!resumed) {
                val target = (value as J6.d_2).c as W.c_2
                val spec = arg as W.i_2
                // label is set before the call so that a resume after suspension takes the resumed
                // path and returns Unit without repeating the call; kinds 1 to 5 follow the same
                // pattern.
                label = 1
                if (W.c_2.c(target, 0.0f, spec, null, this, 12) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }

            1 -> if (!resumed) {
                val event = value as E_2
                val block = I_2(arg as Function0<*>, 2)
                label = 1
                if (t0_2.d(event, null, block, this, 7) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }

            2 -> if (!resumed) {
                val flow = value as s5.g_2
                val collector = C0_2(arg as f0_2, 1)
                label = 1
                if (flow.collect(collector, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }

            3 -> if (!resumed) {
                val channel = value as r5.r_2
                val target = arg as t5.e_2
                label = 1
                if (target.b(channel, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }

            4 -> if (!resumed) {
                val collector = value as s5.h_2
                val target = arg as t5.f
                label = 1
                if (target.e(collector, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }

            5 -> if (!resumed) {
                val item = value
                val collector = arg as s5.h_2
                label = 1
                if (collector.emit(item, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }

            else -> {
                val scope = value as p5.v_2
                // A resume means the frame wait that suspended has finished, so the location check
                // that follows it in the loop must run here before the loop starts again.
                if (resumed) {
                    val owner = arg as z1.t_2
                    val location = owner.A
                    // x and y keep the previous coordinates before getLocationOnScreen overwrites
                    // the shared array; for example, stored (10, 40) becoming (10, 52) counts as a
                    // move and calls owner.l().
                    val x = location[0]
                    val y = location[1]
                    owner.l.getLocationOnScreen(location)
                    if (x != location[0] || y != location[1]) {
                        owner.l()
                    }
                }
                // Once per frame while active, re-read the on-screen location and react when it moved.
                while (p5.x.u(scope)) {
                    val frameBlock = z1.c_2.c
                    value = scope
                    label = 1
                    if (context[s0_2.a] != null) {
                        throw ClassCastException()
                    }
                    if (q0.d_2.K(context).l(frameBlock, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    // Reached only when the frame wait finished without suspending, so the same
                    // check runs inline.
                    val owner = arg as z1.t_2
                    val location = owner.A
                    val x = location[0]
                    val y = location[1]
                    owner.l.getLocationOnScreen(location)
                    if (x != location[0] || y != location[1]) {
                        owner.l()
                    }
                }
            }
        }
        return Unit
    }

}
