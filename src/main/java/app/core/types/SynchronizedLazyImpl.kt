/*
 * Computes the value once, on the first read, and shares it across threads. It uses double-checked
 * locking on the instance itself, and the volatile field lets later reads skip the lock.
 */
package app.core.types

import java.io.Serializable

internal class SynchronizedLazyImpl<out T>(initializer: () -> T) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    @Volatile private var _value: Any? = UNINITIALIZED_VALUE

    private val lock: Any = this

    override val value: T
        get() {
            val _v1 = _value
            // Fast path: a value already published by a finished initializer is returned without
            // locking.
            if (_v1 !== UNINITIALIZED_VALUE) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                // This second check is needed because another thread may have stored the value
                // while this one waited for the lock.
                val _v2 = _value
                if (_v2 !== UNINITIALIZED_VALUE) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    // If the initializer throws, nothing is stored and the initializer is kept, so
                    // the next read tries again.
                    val typedValue = initializer!!()
                    _value = typedValue
                    // Clearing the initializer releases whatever it captured, since it will not be
                    // called again.
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = _value !== UNINITIALIZED_VALUE

    override fun toString(): String = if (_value !== UNINITIALIZED_VALUE) value.toString() else "Lazy value not initialized yet."

}
