/*
 * Carries one piece of composition text with its id, revision and final flag as a pending input
 * for a remote target. Its key and id are read through from the target, and it exposes no accepted
 * signal.
 */
package app.remote.ui

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

data class Composition(
    val id: String,
    val revision: Long,
    val text: String,
    val final: Boolean,
    override val target: RemoteInputTarget,
    override val result: CompletableDeferred<Unit>,
    override val dispatch: AtomicInteger = AtomicInteger(0),
) : PendingInput {
    override val targetKey: Any?
        get() = target.key

    /**
     * Always null, so a composition never offers an acceptance signal.
     */
    override val accepted: Deferred<*>?
        get() = null

    override val targetId: String
        get() = target.id
}
