/*
 * Data holder for a prepared controller session: its ids, host device, ICE servers and negotiation
 * timings.
 */
package app.evlabex

internal data class PreparedSession(
    @JvmField val sessionId: String,
    @JvmField val connectionAttemptId: String,
    @JvmField val hostDeviceId: String,
    @JvmField val iceServers: List<PublicIceServer>,
    @JvmField val performanceTimings: NegotiationTimings
) {
    /**
     * Reports a differently named class and includes all five fields.
     */
    override fun toString(): String =
        "PublicControllerPreparedSession(sessionId=$sessionId, connectionAttemptId=$connectionAttemptId, " +
            "hostDeviceId=$hostDeviceId, iceServers=$iceServers, performanceTimings=$performanceTimings)"
}
