/*
 * Carries one reading of connection metrics, from route and candidates to video, decode and
 * receiver-frame figures; nearly every field is nullable or defaulted, so a snapshot can be built
 * from partial data. Its one behaviour, describeRoute, turns route, protocol and networkScope into
 * a ResourceString, nesting other resources as format arguments.
 */
package app.session

import com.obdavan.remote.controller.R
import app.remote.ui.LiteralText
import app.remote.ui.ResourceString

data class ConnectionNetworkSnapshot(
    val route: String? = null,
    val protocol: String? = null,
    val downloadBytesPerSecond: Double? = null,
    val uploadBytesPerSecond: Double? = null,
    val rttMs: Double? = null,
    val fps: Double? = null,
    val lossPercent: Double? = null,
    val codec: String? = null,
    val decoder: String? = null,
    val elapsedMs: Long = 0,
    val relayMs: Long = 0,
    val firstP2PMs: Long? = null,
    val localAddress: String? = null,
    val remoteAddress: String? = null,
    val receiveProcessingMs: Double? = null,
    val networkScope: String? = null,
    val host: NetworkHostStatus? = null,
    val decoderHardware: Boolean? = null,
    val localRelay: Boolean = false,
    val remoteRelay: Boolean = false,
    val decodeMs: Double? = null,
    val jitterBufferMs: Double? = null,
    val jankFrames: Double? = null,
    val videoBytesPerSecond: Double? = null,
    val videoPacketsReceived: Double? = null,
    val videoPacketsLost: Double? = null,
    val localCandidateType: String? = null,
    val remoteCandidateType: String? = null,
    val media: MediaPanelStatus? = null,
    val receiverFrames: ReceiverFrames? = null,
    val h264Reason: String? = null,
) {
    /**
     * Chooses by route: "relay", "direct", or anything else, null included, which gives the lookup
     * string; protocol is uppercased wherever it appears.
     */
    fun describeRoute(): ResourceString = when (route) {
        "relay" -> protocol?.let {
            // With a protocol, ConnectionHelper.resourceLabel2131690022 and the uppercased
            // protocol fill the relay format; without one, that label is returned alone.
            ResourceString(R.string.r2_status_relay_protocol, listOf(ConnectionHelper.resourceLabel2131690022, it.uppercase()))
        } ?: ConnectionHelper.resourceLabel2131690022
        "direct" -> {
            // Only "lan" and "wan" map to a scope resource; any other scope, null included, gives
            // LiteralText("").
            val base = when (networkScope) {
                "lan" -> ResourceString(R.string.r2_status_direct_lan)
                "wan" -> ResourceString(R.string.r2_status_direct_wan)
                else -> LiteralText("")
            }
            // Protocol "tcp" yields "TCP P2P"; a null protocol yields plain "P2P".
            ResourceString(R.string.r2_status_direct_with_protocol, listOf(base, protocol?.uppercase()?.let{"$it P2P"} ?: "P2P"))
        }
        else -> ResourceString(R.string.r2_status_lookup)
    }

    companion object
}
