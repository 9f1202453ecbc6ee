/*
 * Keeps a volatile current value beside a store whose type depends on the constructor: a factory,
 * a CopyOnWriteArraySet for kind 2, or a MutableStateFlow otherwise. bind publishes a
 * FrameSourceIdentity that awaitBinding waits for on the flow. getOrCreate lazily builds current
 * from the factory. Methods cast store to the type they need, so using a holder built another way
 * throws ClassCastException.
 */
package app.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CopyOnWriteArraySet

class SessionHolder {

    @Volatile
    var current: Any? = null
    val store: Any

    constructor(factory: () -> Any) {
        store = factory
    }

    constructor(kind: Int) {
        store = when (kind) {
            2 -> CopyOnWriteArraySet<Any>()
            else -> MutableStateFlow<Any?>(null)
        }
    }

    /** Waits up to five seconds for the binding and fails if it was replaced meanwhile. */
    suspend fun awaitBinding(bindingTag: String, id: Long) {
        val binding = FrameSourceIdentity(bindingTag, id)
        withTimeout(5000L) {
            @Suppress("UNCHECKED_CAST")
            (store as MutableStateFlow<Any?>).first { it == binding }
        }
        // A later bind may replace the binding right after the flow matched, so current is checked
        // again. A timeout throws from withTimeout instead.
        if (binding == current as FrameSourceIdentity?) return
        throw IllegalStateException("kernel-source-retired")
    }

    fun bind(id: Long, bindingTag: String) {
        require(Regex("").matches(bindingTag) && id > 0L)
        current = FrameSourceIdentity(bindingTag, id)
        @Suppress("UNCHECKED_CAST")
        (store as MutableStateFlow<Any?>).value = current
    }

    /** Returns the cached value, creating it once; the flag tells whether it was already cached. */
    fun getOrCreate(): Pair<Any, Boolean> {
        val cached = current
        if (cached != null) {
            return Pair(cached, true)
        }
        // The volatile read skips the lock once a value exists, and the re-check under the lock
        // keeps two callers from both invoking the factory.
        return synchronized(this) {
            val existing = current
            if (existing == null) {
                @Suppress("UNCHECKED_CAST")
                val created = (store as () -> Any).invoke()
                current = created
                Pair(created, false)
            } else {
                Pair(existing, true)
            }
        }
    }
}
