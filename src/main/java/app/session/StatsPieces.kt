package app.session

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import app.kpi.KpiSample
import app.kpi.KpiThresholds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** The decoder's cumulative inbound-video counters of one stats poll (seconds for the times). */
data class DecodeCounters(
    val jitterBufferDelay: Double,
    val jitterBufferEmittedCount: Double,
    val totalDecodeTime: Double,
    val framesDecoded: Double,
)

/**
 * The decoder side of the latest stats report: the decoder's implementation name, the codec ("H.264", "H.265"),
 * why H.264 is used when it is a fallback, and the cumulative decoded and dropped frames and decode time.
 */
data class QualitySnapshot(
    val decoder: String?,
    val codec: String?,
    val h264Reason: String?,
    val framesDecoded: Double,
    val framesDropped: Double,
    val totalDecodeTime: Double,
)

/** The receive latency estimate (ms) and the playout depth that follows from it. */
class LatencyWindow {
    @Volatile var latencyMs: Double? = null

    /** The target depth in frames of ~16 ms each (one per started frame interval of the latency). */
    fun level(): Int = latencyMs?.let { kotlin.math.ceil(it / FRAME_MS).toInt() } ?: 0

    companion object {
        private const val FRAME_MS = 16.0

        /** Smooths [sample] into [current]: an exponential average with weight 1/4 (a guess). */
        fun blend(current: Double?, sample: Double): Double = current?.let { it + (sample - it) / 4.0 } ?: sample
    }
}

/** The playout buffer that the latency estimate sizes. */
class PlayoutBuffer {
    @Volatile var targetFrames = 0
}

/** Latency window and playout buffer, read and written together under the state's lock. */
class LatencyState {
    val window = LatencyWindow()
    val buffer = PlayoutBuffer()
}

/** The session's receive latency model (StatsCollector feeds it once a second). */
class LatencyModel {
    val state = LatencyState()
}

/** The decoder KPI samples of the session, newest last published. */
class KpiSamples {
    val latest = MutableStateFlow<KpiSample?>(null)

    fun publish(sample: KpiSample) {
        latest.value = sample
    }
}

/** What the session reports about itself for [sessionId]: the latest bitrate (bit/s), codec and refresh rate. */
class SessionTelemetry(val sessionId: String) {
    @Volatile var bitrate: Long? = null
    @Volatile var codec: String? = null
    @Volatile var decoder: String? = null
    @Volatile var refreshRate: Int? = null

    fun updateBitrate(value: Long) {
        bitrate = value
    }

    fun updateCodec(snapshot: QualitySnapshot, refresh: Int?) {
        codec = snapshot.codec
        decoder = snapshot.decoder
        refreshRate = refresh
    }
}

/** The device's decoders by name, loaded once ([RemoteSessionController.prepareStats]); it says which are hardware. */
object CodecRegistry {
    class Snapshot(val byImplementationName: Map<String, MediaCodecInfo>)

    val current = MutableStateFlow<Snapshot?>(null)

    fun load() {
        if (current.value != null) return
        val decoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { !it.isEncoder }
        current.value = Snapshot(decoders.associateBy { it.name })
    }
}

/** A numeric member of a stats JSON object, or null when it is absent or not a number. */
fun JsonObject.readDouble(name: String): Double? = (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

/** Loads the codec registry (a device query, run on the IO dispatcher before the stats poll begins). */
fun RemoteSessionController.prepareStats() = CodecRegistry.load()

/** The decoder KPI thresholds of the session (defaults; a guess: no caller gives other values). */
fun RemoteSessionController.kpiThresholds(): KpiThresholds = KpiThresholds()

/** The decoder side of [RemoteSessionController.latestStatsReport], or null without an inbound video stream. */
fun RemoteSessionController.buildQualitySnapshot(): QualitySnapshot? {
    val stats = latestStatsReport ?: return null
    val video = stats.values.singleOrNull { it.type == "inbound-rtp" && it.members["kind"] == "video" } ?: return null
    val members = video.members
    val mime = (members["codecId"] as? String)?.let { stats[it] }?.members?.get("mimeType") as? String
    val codec = when (mime?.lowercase()) {
        "video/h264" -> "H.264"
        "video/h265" -> "H.265"
        else -> mime
    }
    fun number(name: String) = (members[name] as? Number)?.toDouble() ?: 0.0
    return QualitySnapshot(
        decoder = members["decoderImplementation"] as? String,
        codec = codec,
        h264Reason = if (codec == "H.264") h264Reason else null,
        framesDecoded = number("framesDecoded"),
        framesDropped = number("framesDropped"),
        totalDecodeTime = number("totalDecodeTime"),
    )
}

/**
 * Records what a stats poll shows about the stream of [permit]: the first time a frame was decoded, and the
 * current receive bitrate (bit/s) from the stats collector.
 */
fun RemoteSessionController.recordFrameStats(permit: Permit, now: Long, decoding: QualitySnapshot?) {
    if (!isCurrent(permit)) return
    val state = sessionState.value
    val bytesPerSecond = statsCollector?.snapshot(now)?.videoBytesPerSecond
    var next = state
    if (decoding != null && decoding.framesDecoded > 0.0 && state.firstDecodedMs == null) next = next.copy(firstDecodedMs = now)
    if (bytesPerSecond != null) next = next.copy(bitrate = (bytesPerSecond * 8).toLong())
    if (next != state) sessionState.value = next
}

/**
 * One quality report of [permit]'s session: the stats collector's current network snapshot goes into the quality
 * trace's event log, with the height of the decoded video.
 */
fun RemoteSessionController.reportQuality(permit: Permit, connection: org.webrtc.PeerConnection) {
    if (!isCurrent(permit) || this.connection !== connection) return
    val log = qualityLog ?: return
    val snapshot = statsCollector?.snapshot(android.os.SystemClock.elapsedRealtime()) ?: return
    val height = latestStatsReport?.values
        ?.singleOrNull { it.type == "inbound-rtp" && it.members["kind"] == "video" }
        ?.members?.get("frameHeight") as? Number
    log.recordSample(snapshot, height?.toInt())
}
