/*
 * Computes the value on the first read with no locking and no volatile field, then keeps it and
 * drops the initializer.
 */
package app.core.types

import java.io.Serializable

internal class UnsafeLazyImpl<out T>(initializer: () -> T) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer

    @Suppress("UNCHECKED_CAST")
    private var _value: Any? = UNINITIALIZED_VALUE

    override val value: T
        get() {
            if (_value === UNINITIALIZED_VALUE) {
                // If the initializer throws, nothing is stored and the next read calls it again.
                _value = initializer!!()
                initializer= null
            }
            @Suppress("UNCHECKED_CAST")
            return _value as T
        }

    override fun isInitialized(): Boolean = _value !== UNINITIALIZED_VALUE

    /**
     * Reports the uninitialized state instead of forcing initialization.
     */
    override fun toString(): String = if (_value !== UNINITIALIZED_VALUE) value.toString() else "Lazy value not initialized yet."

}
