/*
 * Immutable snapshot of receiver performance tracking: timing marks, a window of samples, and
 * overload status with its reason.
 */
package app.session

data class ReceiverPerfState(
    val startedAtMs: Long,
    val settleUntilMs: Long,
    val lastAtMs: Long? = null,
    val window: List<ReceiverSample> = emptyList(),
    val thermalSinceMs: Long? = null,
    val heldAtMs: Long? = null,
    val overloaded: Boolean = false,
    val reason: String? = null,
)
