/*
 * Carries a receiver overload verdict, its generation and an optional reason.
 */
package app.session

internal data class ReceiverPerfVerdict(
    val generation: Long = 0,
    val overloaded: Boolean = false,
    val reason: String? = null,
)
