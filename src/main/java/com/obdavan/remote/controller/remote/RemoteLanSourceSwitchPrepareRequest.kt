/*
 * Serializable request body for preparing a LAN source switch. It names the session, slot and
 * source, and the frame binding the switch requires.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteLanSourceSwitchPrepareRequest(
    val requestId: String,
    val sessionId: String,
    val slotId: String,
    val sourceId: String,
    val requiredFrameBinding: String
) {
    /**
     * This secondary constructor fills requiredFrameBinding with "fresh-mid-v1", the same value
     * the finalize request's shorter constructor uses.
     */
    constructor(
        requestId: String,
        sessionId: String,
        slotId: String,
        sourceId: String
    ) : this(
        requestId = requestId,
        sessionId = sessionId,
        slotId = slotId,
        sourceId = sourceId,
        requiredFrameBinding = "fresh-mid-v1"
    )
}
