package app.session

/** Checks of the numeric codes that session SDP lines carry (feedback LambdaDispatcher kind 13). */
object SessionCodes {
    /**
     * An RTP payload type is a 7-bit number, 0..127 (the range is a guess from the rtpmap lines the
     * session parses; its callers give no other bound).
     */
    fun isValid(code: Int): Boolean = code in 0..127
}
