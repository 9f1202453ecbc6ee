/*
 * Serializable request body for finalizing a LAN source switch. It carries the request, session,
 * slot and source identifiers, the action, the required and actual frame binding, and the media
 * mid.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteLanSourceSwitchFinalizeRequest(
    val requestId: String,
    val sessionId: String,
    val slotId: String,
    val sourceId: String,
    val action: String,
    val requiredFrameBinding: String,
    val frameBinding: String,
    val mediaMid: String
) {
    /**
     * This secondary constructor sets requiredFrameBinding to "fresh-mid-v1", so callers only pass
     * frameBinding. Deserialization still uses the primary constructor, so a payload that lacks
     * requiredFrameBinding fails to decode.
     */
    constructor(
        requestId: String,
        sessionId: String,
        slotId: String,
        sourceId: String,
        action: String,
        frameBinding: String,
        mediaMid: String
    ) : this(
        requestId = requestId,
        sessionId = sessionId,
        slotId = slotId,
        sourceId = sourceId,
        action = action,
        requiredFrameBinding = "fresh-mid-v1",
        frameBinding = frameBinding,
        mediaMid = mediaMid
    )
}
