/*
 * Completes one shared deferred from either a WebRTC stats callback, with stats mapped per entry,
 * or a video frame, with Unit. Whichever arrives first sets the value; any later complete call on
 * the finished deferred has no effect.
 */
package app.session

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class StatsAndFrameSink(private val channel: CompletableDeferred<Any?>) : RTCStatsCollectorCallback, VideoSink {
    constructor(channel: CompletableDeferred<Any?>, scope: CoroutineScope, mode: Int) : this(channel)

    override fun onStatsDelivered(report: RTCStatsReport?) {
        // Oversized or unreadable reports complete the channel with null.
        val parsed = runCatching {
            // Both a null report, through the non-null assertion, and a report over 512 entries
            // throw here.
            require(report!!.statsMap.size <= 512)
            report.statsMap.mapValues { (_, stats) -> KernelReceiverStat(stats.type, stats.members) }
        }
        channel.complete(parsed.getOrNull())
    }

    override fun onFrame(frame: VideoFrame?) {
        // The frame's contents are not read; only its arrival is signalled.
        channel.complete(Unit)
    }
}
