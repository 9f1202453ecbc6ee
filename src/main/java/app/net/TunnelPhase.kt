package app.net

/** Life of a [PreviewTunnel]: open the channel, await the host's reply, forward bytes, ended. */
internal enum class TunnelPhase {
    OPENING,
    AWAITING_REPLY,
    FORWARDING,
    ENDED,
}
