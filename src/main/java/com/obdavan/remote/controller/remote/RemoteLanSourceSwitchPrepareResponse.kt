package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs every key. The secondary constructor sets
 * requiredFrameBinding and frameBinding to the same value, marks prepared, and reports zero switch
 * time.
 */
@Serializable
data class RemoteLanSourceSwitchPrepareResponse(
    val protocolVersion: Int,
    val requestId: String,
    val sessionId: String,
    val slotId: String,
    val sourceId: String,
    val requiredFrameBinding: String,
    val prepared: Boolean,
    val switchDurationMs: Double,
    val frameBinding: String,
    val mediaMid: String,
) {
    // Builds a prepared response for protocol version 6 bound to fresh media frames.
    constructor(
        requestId: String,
        sessionId: String,
        slotId: String,
        sourceId: String,
        mediaMid: String,
    ) : this(
        protocolVersion = 6,
        requestId = requestId,
        sessionId = sessionId,
        slotId = slotId,
        sourceId = sourceId,
        requiredFrameBinding = "fresh-mid-v1",
        prepared = true,
        switchDurationMs = 0.0,
        frameBinding = "fresh-mid-v1",
        mediaMid = mediaMid,
    )

    /** The names app.network's abort gives the finalize values; RemoteSession.abortLanSourceSwitch sends frameBinding and mediaMid. */
    val switchId: String get() = frameBinding
    val switchToken: String get() = mediaMid
}
