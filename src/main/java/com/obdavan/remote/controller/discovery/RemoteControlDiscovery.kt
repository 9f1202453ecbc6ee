/*
 * Serializable remote-control section of a discovery payload; all three properties are required
 * when decoding.
 */
package com.obdavan.remote.controller.discovery

import kotlinx.serialization.Serializable

@Serializable
data class RemoteControlDiscovery(
    val protocolVersion: Int,
    val transport: String,
    val capabilities: RemoteHostCapabilities
)
