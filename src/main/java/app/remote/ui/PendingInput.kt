package app.remote.ui

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * An input that waits to be sent to its [target] (a composition of typed text): [result] completes once it is
 * sent, [dispatch] counts its send attempts, and [accepted] completes when the host accepts it, where the input
 * has an acceptance step.
 */
interface PendingInput {
    val target: RemoteInputTarget
    val result: CompletableDeferred<Unit>
    val dispatch: AtomicInteger
    val targetKey: Any?
    val accepted: Deferred<*>?
    val targetId: String
}
