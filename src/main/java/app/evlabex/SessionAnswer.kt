/*
 * Data holder for a controller session answer: SDP, grant id, capabilities and expiry, frame
 * binding, media mids with the active one, and a half-trickle flag. The ArrayList fields stay
 * mutable, so equality can change after creation.
 */
package app.evlabex

public data class SessionAnswer(
    @JvmField val sessionId: String,
    @JvmField val answerSdp: String,
    @JvmField val grantId: String,
    @JvmField val grantedCapabilities: ArrayList<String>,
    @JvmField val grantExpiresAt: String,
    @JvmField val frameBinding: String,
    @JvmField val mediaMids: ArrayList<String>,
    @JvmField val activeMediaMid: String,
    @JvmField val halfTrickle: Boolean
) {
    override fun toString(): String =
        "PublicControllerSessionAnswer(sessionId=$sessionId, answerSdp=$answerSdp, grantId=$grantId, " +
            "grantedCapabilities=$grantedCapabilities, grantExpiresAt=$grantExpiresAt, frameBinding=$frameBinding, " +
            "mediaMids=$mediaMids, activeMediaMid=$activeMediaMid, halfTrickle=$halfTrickle)"
}
