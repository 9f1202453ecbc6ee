/*
 * Serializable reply with protocolVersion and ok; focused and reason default to null when omitted.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteActionResponse(
    val protocolVersion: Int,
    val ok: Boolean,
    val focused: Boolean? = null,
    val reason: String? = null,
)
