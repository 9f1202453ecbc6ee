/*
 * Serializable reply to a finalize request, with the same identifier and binding fields plus
 * protocolVersion and ok. A missing reason decodes as null.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteLanSourceSwitchFinalizeResponse(
    val protocolVersion: Int,
    val requestId: String,
    val sessionId: String,
    val slotId: String,
    val sourceId: String,
    val action: String,
    val ok: Boolean,
    val requiredFrameBinding: String,
    val frameBinding: String,
    val mediaMid: String,
    val reason: String? = null
)
