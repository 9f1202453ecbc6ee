/*
 * An inline wrapper over an untyped value: a FailureResult means failure and any other value, null
 * included, means success. The companion helpers apply the same test to raw values and pull out
 * the exception.
 */
package app.core.types

import java.io.Serializable

@JvmInline value class ResultBox<out T>@PublishedApi internal constructor(val value: Any?) : Serializable {

    override fun toString(): String = when (value) {
        is FailureResult -> value.toString() // "Failure($exception)"
        else -> "Success($value)"
    }

    companion object {
        fun isFailure(value: Any?): Boolean = value is FailureResult

        fun exceptionOrNull(value: Any?): Throwable? = when (value) {
            is FailureResult -> value.exception
            else -> null
        }
    }
}
