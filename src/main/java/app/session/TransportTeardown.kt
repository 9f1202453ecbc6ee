package app.session

/** The transport half of a session's teardown (CancelSessionAction); it runs on the media source's IO dispatcher. */
object TransportTeardown {
    /**
     * Closes [source]'s channels, disposes its peer connection and forgets the session's transport: the permit,
     * the video track and whether the transport was connected. A second teardown finds nothing left to close.
     */
    fun teardown(source: RemoteSessionController) {
        val permit = source.currentSession
        source.closeChannels()
        val peer = source.peerConnection
        source.peerConnection = null
        source.remoteVideoTrack = null
        if (permit != null) source.outageTracker.clear(permit)
        source.currentSession = null
        source.sessionState.value = source.sessionState.value.copy(transportConnected = false, videoTrack = null)
        peer?.dispose()
    }
}
