/*
 * Collects a flow in one of three ways chosen by mode, reusing the four untyped fields differently
 * in each. Mode 0 keeps three running counters of start and end policy events, turns them into
 * active flags on an IdentitySigner and notifies only when a flag flips. Mode 1 shows or hides a
 * payment sheet depending on a Boolean. Any other mode keeps only the latest value, replacing the
 * previous child job with a new one for each emission.
 */
package app.coroutine

import app.concurrent.CoroutineRunner
import app.concurrent.CoroutineScope
import app.concurrent.CoroutineStart
import app.concurrent.SuspendAction
import app.flow.CancelledException
import app.flow.CollectLambda
import app.flow.LatestFlow
import app.input.Density
import app.input.PaymentLauncher
import app.notify.RemoteNotifier
import app.policy.CredentialEvent
import app.policy.PolicyEvent
import app.policy.PolicyExecutor
import app.policy.PolicyExecutorEnd
import app.policy.PolicyRequest
import app.policy.PolicyRequestEvent
import app.policy.PolicyResponse
import app.policy.PolicyResponseEvent
import app.state.StateHolder
import app.ui.Credential
import app.ui.Icon
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class CounterCollector(
    val countA: Any?,
    val countB: Any?,
    val countC: Any?,
    val target: Any?,
    val mode: Int
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                value as PolicyEvent
                val third = countC as Ref.IntRef
                val second = countB as Ref.IntRef
                val first = countA as Ref.IntRef
                // Each start event raises its counter and the matching end event lowers it. E.g.
                // two PolicyRequestEvents followed by one PolicyResponseEvent leave first at 1, so
                // requestActive stays true.
                when (value) {
                    is PolicyRequestEvent -> {
                        first.element++
                    }
                    is PolicyResponseEvent, is CredentialEvent -> {
                        first.element--
                    }
                    is PolicyRequest -> {
                        second.element++
                    }
                    is PolicyResponse -> {
                        second.element--
                    }
                    is PolicyExecutor -> {
                        third.element++
                    }
                    is PolicyExecutorEnd -> {
                        third.element--
                    }
                    else -> {}
                }
                // A flag is active while its counter is above zero; a counter pushed below zero by
                // extra end events also reads as inactive.
                val requestActive = first.element > 0
                val policyActive = second.element > 0
                val executorActive = third.element > 0
                val state = target as IdentitySigner
                // Only flags that flipped are written, and one notifyChanged covers any number of
                // flips in a single emission.
                var changed = false
                if (state.requestActive != requestActive) {
                    state.requestActive = requestActive
                    changed = true
                }
                if (state.policyActive != policyActive) {
                    state.policyActive = policyActive
                    changed = true
                }
                if (state.executorActive != executorActive) {
                    state.executorActive = executorActive
                    changed = true
                }
                if (changed) {
                    RemoteNotifier.notifyChanged(state)
                }
            }
            1 -> {
                val flag = value as Boolean
                val holder = countC as StateHolder
                val density = countA as Density
                // The sheet is shown only when the value is true and the density reports active;
                // every other case hides it.
                if (flag && density.isActive()) {
                    PaymentLauncher.show(
                        countB as Credential,
                        density,
                        holder.currentValue(),
                        target as Icon,
                        holder.options
                    )
                } else {
                    PaymentLauncher.hide(density)
                }
            }
            else -> {
                // cancel the previous child before starting a new one for the latest value
                val previous = (countA as Ref.ObjectRef<*>).element as SuspendAction?
                if (previous != null) {
                    previous.cancel(CancelledException("Child of the scoped flow was cancelled"))
                    // Joining waits for the cancelled child to finish, so the old and new children
                    // never run at the same time.
                    previous.join()
                }
                // The new job is stored back in the shared ref, which makes it the one cancelled
                // when the next value arrives.
                @Suppress("UNCHECKED_CAST")
                (countA as Ref.ObjectRef<Any?>).element = CoroutineRunner.launch(
                    countB as CoroutineScope,
                    null,
                    CoroutineStart.UNDISPATCHED,
                    CollectLambda(countC as LatestFlow, target as FlowCollector<Any?>, value, null),
                    1
                )
            }
        }
    }
}
