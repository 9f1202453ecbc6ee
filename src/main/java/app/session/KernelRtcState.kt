package app.session

import org.webrtc.VideoTrack

/**
 * Every field has a default, so KernelRtcState() is the initial state; the nullable Ms timestamps
 * and videoTrack stay null until set.
 */
public data class KernelRtcState(
    public val generation: Long = 0,
    public val transportConnected: Boolean = false,
    public val controlOpen: Boolean = false,
    public val firstDecodedMs: Long? = null,
    public val firstRenderCallbackMs: Long? = null,
    public val firstAppliedInputAckMs: Long? = null,
    public val rendererAttachedMs: Long? = null,
    public val videoTrack: VideoTrack? = null,
    public val sourceId: String = "screen:primary",
    public val sourceEpoch: Long = 1,
    public val sourceSwitching: Boolean = false,
    public val sourceClosed: Boolean = false,
    public val error: String? = null,
    public val leaseRevision: Long = 0,
    public val sourceSelectionPending: Boolean = false,
    /** Current receive bitrate (bit/s), once the stats poll has measured it. */
    public val bitrate: Long? = null,
    /** The bitrate the session started with, reported until [bitrate] is known. */
    public val initialBitrate: Long? = null,
    /** Whether the stats poll reads the decoder side of each report (a guess: on unless the owner turns it off). */
    public val detailedStats: Boolean = true,
    /** When the session started (ms since boot; 0 until known). */
    public val startedAt: Long = 0,
)
