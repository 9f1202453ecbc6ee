/*
 * Top-level serializable discovery message that nests identity, remote-control, connection and
 * pairing objects. No property has a default, so decoding fails unless every field is present. The
 * nonce and timestamps are kept as plain strings.
 */
package com.obdavan.remote.controller.discovery

import kotlinx.serialization.Serializable

@Serializable
data class LanDiscoveryPayload(
    val protocolVersion: Int,
    val service: String,
    val identity: DeviceIdentityPublic,
    val remoteControl: RemoteControlDiscovery,
    val connection: LanDiscoveryConnection,
    val pairing: LanDiscoveryPairing,
    val nonce: String,
    val issuedAt: String,
    val expiresAt: String
)
