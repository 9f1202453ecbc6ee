package app.net

/** What [PreviewTunnel.channelOpen] does once the channel arrives. */
internal enum class TunnelOpenAction {
    CLOSE,
    HANDSHAKE,
    NONE,
}
