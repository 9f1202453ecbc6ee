package app.session

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.CodowLowLatencyDecoderFactory
import org.webrtc.EglBase
import org.webrtc.EncodedImage
import org.webrtc.VideoCodecStatus
import org.webrtc.VideoDecoder
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class SeiFilteringDecoderTest {
    private val uid = ByteArray(16) { (0x11 + it).toByte() }
    private val uidHex = uid.joinToString("") { "%02x".format(it) }

    /** One H.264 access unit holding only the identity SEI (no byte pair needs emulation prevention). */
    private fun frame(uidBytes: ByteArray, sequence: Long, captureNs: Long): EncodedImage {
        val sei = byteArrayOf(0, 0, 0, 1, 0x06, 5, 41) + FrameHeaders.frameMagic + byteArrayOf(1) + uidBytes +
            ByteArray(8) { (sequence shr (56 - 8 * it)).toByte() } + byteArrayOf(0x80.toByte())
        return EncodedImage.builder().setBuffer(ByteBuffer.wrap(sei), null).setCaptureTimeNs(captureNs)
            .createEncodedImage()
    }

    @Test
    fun onlyFramesOfTheCurrentBindingAreDecodedAndShown() {
        val tracker = SessionHolder(0)
        tracker.current = FrameSourceIdentity(uidHex, 7L)
        val factory = FilteringDecoderFactory(
            object : EglBase.Context { override fun getNativeEglContext() = 0L }, tracker,
            object : CodowLowLatencyDecoderFactory.HintMemory {
                override fun rejected(codecName: String) = false
                override fun recordRejected(codecName: String) {}
            },
            null,
        )
        val shown = ArrayList<Long>()
        var decoded = 0
        val delegate = object : VideoDecoder {
            var callback: VideoDecoder.Callback? = null
            override fun initDecode(s: VideoDecoder.Settings, c: VideoDecoder.Callback): VideoCodecStatus {
                callback = c
                return VideoCodecStatus.OK
            }
            override fun release() = VideoCodecStatus.OK
            override fun decode(image: EncodedImage, info: VideoDecoder.DecodeInfo): VideoCodecStatus {
                decoded++
                val buffer = object : VideoFrame.Buffer {
                    override fun getWidth() = 1
                    override fun getHeight() = 1
                    override fun toI420() = throw UnsupportedOperationException()
                    override fun retain() {}
                    override fun release() {}
                    override fun cropAndScale(a: Int, b: Int, c: Int, d: Int, e: Int, f: Int) = this
                }
                callback!!.onDecodedFrame(VideoFrame(buffer, 0, image.captureTimeNs / 1_000 * 1_000), null, null)
                return VideoCodecStatus.OK
            }
            override fun getImplementationName() = "fake"
        }
        val token = Any().also { factory.generation = it }
        val decoder = SeiFilteringDecoder(VideoCodec.H264, factory, token, delegate)
        val sink = object : VideoDecoder.Callback {
            override fun onDecodedFrame(frame: VideoFrame, decodeTimeMs: Int?, qp: Int?) { shown += frame.timestampNs }
        }
        decoder.initDecode(VideoDecoder.Settings(1, 1, 1), sink)
        val info = VideoDecoder.DecodeInfo(false, 0L)

        decoder.decode(frame(uid, 7L, 1_234_567_891L), info)
        decoder.decode(frame(ByteArray(16) { 0x22 }, 7L, 2_000_000_000L), info) // another source: not decoded
        decoder.decode(frame(uid, 6L, 3_000_000_000L), info) // an older epoch: decoded, not shown

        assertEquals(2, decoded)
        assertEquals(listOf(1_234_567_000L), shown)
        assertEquals(FrameSourceIdentity(uidHex, 7L), (tracker.store as kotlinx.coroutines.flow.MutableStateFlow<*>).value)
    }
}
