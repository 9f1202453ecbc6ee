/*
 * One SDP media section: mid, position index, ICE ufrag, rejected flag.
 */
package app.evlabex

internal data class SdpMedia(
    @JvmField val mid: String,
    @JvmField val index: Int,
    @JvmField val ufrag: String,
    @JvmField val rejected: Boolean
)
