package app.session

import org.webrtc.CodowLowLatencyDecoderFactory
import org.webrtc.EglBase
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory

/** Offers H.264 and Main-profile H.265 decoders, each wrapped in a [SeiFilteringDecoder]. */
internal class FilteringDecoderFactory(
    context: EglBase.Context,
    val tracker: SessionHolder,
    hintMemory: CodowLowLatencyDecoderFactory.HintMemory,
    val onRejected: ChangeForwarder?,
) : VideoDecoderFactory {
    /**
     * The second policy is false only in release builds during the first 30 s of uptime.
     */
    val delegate = CodowLowLatencyDecoderFactory(
        context,
        CodowLowLatencyDecoderFactory.DecodePolicy { BuildConfig.DEBUG },
        CodowLowLatencyDecoderFactory.DecodePolicy {
            BuildConfig.DEBUG || android.os.SystemClock.uptimeMillis() !in 0..30_000L
        },
        hintMemory,
    )

    /** Whether H.265 is offered; false limits decoding to H.264. */
    val allowH265: Boolean = true

    /** Latest decode delegate plus whether it is hardware-backed (null = unknown). */
    @Volatile
    var cachedDecoder: Pair<VideoDecoder, Boolean?>? = null

    /** Token of the most recently created decoder. */
    @Volatile
    var generation: Any = Any()

    /**
     * Missing H.265 parameters default to accepted values. level-id is 30 times the level, so 93
     * is level 3.1 and 153 is level 5.1.
     */
    fun codecFor(info: VideoCodecInfo): VideoCodec? {
        if (info.name.contains("H264")) return VideoCodec.H264
        // Only Main-profile H.265 (profile-id 1), tier 0 or 1, levels 1 through 5.1.
        if (allowH265 && info.name.contains("H265") &&
            (info.params["profile-id"] ?: "1") == "1" && (info.params["tier-flag"] ?: "0") in setOf("0", "1") &&
            (info.params["level-id"] ?: "93") in setOf("30", "60", "63", "90", "93", "120", "123", "150", "153")
        ) return VideoCodec.H265

        return null
    }

    /**
     * Only H.265 retries. The forwarded check is evaluated again later and fails once a newer
     * decoder exists. Without onRejected nothing happens.
     */
    fun scheduleRetry(codec: VideoCodec, token: Any, action: () -> Boolean) {
        if (codec != VideoCodec.H265 || generation !== token || !action.invoke()) return
        onRejected?.invoke { generation === token && action() }
    }

    /**
     * Only codecs accepted by codecFor are advertised.
     */
    override fun getSupportedCodecs(): Array<VideoCodecInfo> =
        delegate.getSupportedCodecs(allowH265).filter { codecFor(it) != null }.toTypedArray()

    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? {
        val codec = codecFor(info) ?: return null
        // The generation is bumped before creation, so older decoders start dropping frames even
        // if this creation fails.
        val token = Any().also { generation = it }
        val inner = try {
            delegate.createDecoder(info)
        } catch (error: RuntimeException) {
            if (codec != VideoCodec.H265) throw error
            null
        }
        if (inner == null) {
            // No state exists yet, so nothing can invalidate the retry except a newer generation.
            scheduleRetry(codec, token) { true }
            return null
        }
        return SeiFilteringDecoder(codec, this, token, inner)
    }

    internal companion object {
        /** At most this many leading bytes of a frame are scanned for SEI. */
        const val MAX_PARSE_BYTES = 4096
    }
}
