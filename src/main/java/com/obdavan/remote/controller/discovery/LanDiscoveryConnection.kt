/*
 * Serializable connection details for LAN discovery; the three ports default to null, so decoding
 * accepts them missing.
 */
package com.obdavan.remote.controller.discovery

import kotlinx.serialization.Serializable

@Serializable
data class LanDiscoveryConnection(
    val mode: String,
    val remotePort: Int? = null,
    val workspacePort: Int? = null,
    val pairingPort: Int? = null
)
