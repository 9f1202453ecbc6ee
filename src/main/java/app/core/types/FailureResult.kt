/*
 * Wraps a Throwable as a serializable failure marker. Two instances are equal when their
 * exceptions are equal, and the hash follows the exception.
 */
package app.core.types

import java.io.Serializable

class FailureResult(@JvmField val exception: Throwable) : Serializable {

    override fun equals(other: Any?): Boolean = other is FailureResult && exception == other.exception

    override fun hashCode(): Int = exception.hashCode()

    override fun toString(): String = "Failure($exception)"
}
