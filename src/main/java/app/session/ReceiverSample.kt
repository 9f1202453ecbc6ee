/*
 * One receiver measurement: times, received, shown and dropped values, optional loss and decode
 * time, thermal label.
 */
package app.session

data class ReceiverSample(
    val atMs: Long,
    val elapsedMs: Long,
    val received: Double,
    val shown: Double,
    val dropped: Double,
    val lossPercent: Double?,
    val decodeMs: Double?,
    val thermal: String,
)
