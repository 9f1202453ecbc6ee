/*
 * Serializable reply listing the available capture sources with the protocol version.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteSourcesResponse(
    val protocolVersion: Int,
    val sources: List<RemoteCaptureSource>,
)
