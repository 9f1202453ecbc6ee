package app.session

/** The Annex B framing and the SEI identity payload that [SeiFilteringDecoder] looks for in each frame. */
internal object FrameHeaders {
    /**
     * The UUID that opens the host's identity SEI (user_data_unregistered). A guess: the first commit names it but
     * holds no value, so it is the 16 ASCII bytes of "codow-frame-id-1", which a host (or its stand-in) must write too.
     */
    val frameMagic: ByteArray = "codow-frame-id-1".toByteArray(Charsets.US_ASCII)

    /** The length of the Annex B start code at [index] of [bytes] (00 00 01 gives 3, 00 00 00 01 gives 4), else 0. */
    fun headerLength(index: Int, bytes: ByteArray): Int {
        fun at(i: Int) = if (i < bytes.size) bytes[i].toInt() and 0xFF else -1
        if (at(index) != 0 || at(index + 1) != 0) return 0
        if (at(index + 2) == 1) return 3
        return if (at(index + 2) == 0 && at(index + 3) == 1) 4 else 0
    }
}
