/*
 * Serializably pairs a LanDiscoveryPayload with a signature string and its algorithm name.
 */
package com.obdavan.remote.controller.discovery

import kotlinx.serialization.Serializable

@Serializable
data class LanDiscoveryAnnouncement(
    val payload: LanDiscoveryPayload,
    val signatureAlgorithm: String,
    val signatureBase64: String
)
