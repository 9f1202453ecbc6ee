package app.controller

import app.session.DecodeState
import app.session.FilteringDecoderFactory
import app.session.FrameSourceIdentity
import app.session.SeiFilteringDecoder
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.VideoDecoder
import org.webrtc.VideoFrame

/**
 * The callback a [SeiFilteringDecoder] hands its delegate for one [state]: a decoded frame goes on to [callback]
 * only while the state is active, the decoder is the factory's newest ([token]) and the SEI identity recorded for
 * the frame's capture time equals the tracker's current binding; the frame's identity is then published on the
 * tracker's store, which ends SessionHolder.awaitBinding. Every other frame is dropped.
 */
internal class DecoderCallback(
    private val state: DecodeState,
    private val decoder: SeiFilteringDecoder,
    private val factory: FilteringDecoderFactory,
    private val token: Any,
    private val callback: VideoDecoder.Callback,
) : VideoDecoder.Callback {
    override fun onDecodedFrame(frame: VideoFrame, decodeTimeMs: Int?, qp: Int?) {
        // The decoder reports the capture time it was given, in whole microseconds, as the frame's timestamp.
        val identity = state.entries.remove(frame.timestampNs / 1_000L * 1_000L)
        if (!state.active || decoder.state !== state || factory.generation !== token) return
        val tracker = factory.tracker
        if (identity == null || identity != tracker.current as? FrameSourceIdentity) return
        @Suppress("UNCHECKED_CAST")
        (tracker.store as? MutableStateFlow<Any?>)?.value = identity
        callback.onDecodedFrame(frame, decodeTimeMs, qp)
    }
}
