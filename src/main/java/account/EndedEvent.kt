/*
 * A SessionEvent that carries only a string code, compared by value.
 */
package account

internal data class Ended(
    val code: String,
) : SessionEvent
