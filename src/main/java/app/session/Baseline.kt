/*
 * Records one sample, stamped with atMs, of a connection's transport label plus nullable pair,
 * video, packet and frame counters, as an immutable value.
 */
package app.session

internal data class Baseline(
    val atMs: Long,
    val pair: String?,
    val transport: String,
    val received: Double?,
    val sent: Double?,
    val video: String?,
    val frames: Double?,
    val packets: Double?,
    val lost: Double?,
    val processing: Double?,
    val decodeSeconds: Double?,
    val bufferSeconds: Double?,
    val emitted: Double?,
    val freezes: Double?,
    val dropped: Double?,
    val videoBytes: Double?,
    val receivedFrames: Double?,
)
