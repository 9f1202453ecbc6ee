/*
 * Holds one paired host as a serializable record: identity, public key and fingerprint, trust
 * state, allowed transports, granted capabilities, and timestamps kept as strings.
 */
package com.obdavan.remote.controller.trust

import kotlinx.serialization.Serializable

/**
 * permissionsVersion has no backing field, so it is never serialized; comparing two values by list
 * equality ignores changes to names or seen and connected times.
 */
@Serializable
data class PairedHost(
    val deviceId: String,
    val ownerAccountId: String? = null,
    val displayName: String,
    val platform: String,
    val publicKeySpkiBase64: String,
    val publicKeyFingerprintSha256: String,
    val trustState: String,
    val allowedTransports: List<String>,
    val grantedCapabilities: List<String>,
    val pairedAt: String,
    val lastSeenAt: String? = null,
    val lastConnectedAt: String? = null,
    val revokedAt: String? = null
) {
    /** Changes when the host's trust, transports or granted capabilities change. */
    val permissionsVersion: List<Any?>
        get() = listOf(trustState, revokedAt, allowedTransports, grantedCapabilities)
}
