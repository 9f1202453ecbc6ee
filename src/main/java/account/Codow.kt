/*
 * Wraps a single request identifier as a value type.
 */
package account

data class Codow(
    val requestId: String,
)
