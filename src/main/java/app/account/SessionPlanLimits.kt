package app.account

data class SessionPlanLimits(
    val tier: String,
    val maxVideoHeight: Int,
    val maxFps: Int,
    val relayMaxBitrateKbps: Int?,
    val terminalsPerHost: Int,
) {
    /**
     * The extension lives in the companion, so outside code must import it to call it.
     */
    companion object {
        /** Copies these limits with the given maximum video height and frame rate. */
        fun SessionPlanLimits.withVideoLimits(maxVideoHeight: Int, maxFps: Int): SessionPlanLimits =
            copy(maxVideoHeight = maxVideoHeight, maxFps = maxFps)
    }
}
