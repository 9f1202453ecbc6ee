package app.session

import org.webrtc.CodowLowLatencyDecoderFactory
import org.webrtc.VideoCodecInfo

/**
 * A decoder to prepare ahead of a session (a standby peer): the factory that prepares it, the codec, the
 * expected size (width, height) and the preparation generation ([CodowLowLatencyDecoderFactory.beginPreparation])
 * that a newer preparation invalidates. BackgroundJob runs the preparation off the main thread.
 */
class DecoderPreparation(
    val decoderFactory: CodowLowLatencyDecoderFactory,
    val format: VideoCodecInfo,
    val size: IntArray,
    val ticket: Long,
)
