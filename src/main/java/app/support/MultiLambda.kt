package app.support

import io.github.jaredmdobson.concentus.OpusDecoder

/**
 * One small function per kind. Kind 15 decodes one desktop sound packet (Opus, 48 kHz stereo) with
 * the decoder [owner] (DesktopSoundCoroutine builds it once per pipeline): a packet gives its PCM
 * samples, null (a lost packet) gives the decoder's concealment frame.
 */
class MultiLambda(
    val kind: Int,
    val owner: Any?,
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? =
        when (kind) {
            15 -> decode(value as ByteArray?)
            else -> throw IllegalArgumentException("kind $kind")
        }

    private fun decode(packet: ByteArray?): ShortArray {
        val decoder = owner as OpusDecoder
        val pcm = ShortArray(FRAME_SAMPLES * CHANNELS)
        val frames =
            if (packet == null) {
                decoder.decode(null, 0, 0, pcm, 0, FRAME_SAMPLES, false)
            } else {
                decoder.decode(packet, 0, packet.size, pcm, 0, FRAME_SAMPLES, false)
            }
        return if (frames == FRAME_SAMPLES) pcm else pcm.copyOf(frames * CHANNELS)
    }

    private companion object {
        const val CHANNELS = 2

        /** 20 ms per channel at 48 kHz. */
        const val FRAME_SAMPLES = 960
    }
}
