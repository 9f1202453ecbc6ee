package app.session

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One initDecode of a [SeiFilteringDecoder]: whether it still decodes ([active]), the SEI identity of each frame
 * sent to the decoder by capture time (µs-truncated ns, oldest first, at most 64), and whether a retry of the
 * decoder was scheduled for it ([recovering], once per state).
 */
internal class DecodeState {
    @Volatile
    var active = true

    val entries: MutableMap<Long, FrameSourceIdentity> = java.util.Collections.synchronizedMap(LinkedHashMap())

    val recovering = AtomicBoolean(false)
}
