package app.net

/** Life of a [PreviewTunnel]: open the channel, await the host's reply, forward bytes, end. */
internal enum class TunnelPhase {
    OPENING,
    AWAITING_REPLY,
    FORWARDING,
    ENDED,
}

/** What [PreviewTunnel.channelOpen] does once the channel arrives. */
internal enum class TunnelOpenAction {
    CLOSE,
    HANDSHAKE,
    NONE,
}
