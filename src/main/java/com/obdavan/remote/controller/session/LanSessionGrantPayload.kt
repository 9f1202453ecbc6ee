/*
 * Serializable grant body naming both devices, the capabilities, ports, nonces, the host's
 * ephemeral public key, an encrypted token and issue and expiry times.
 */
package com.obdavan.remote.controller.session

import kotlinx.serialization.Serializable

/**
 * Only workspacePort has a default (null), so input may omit it; kotlinx.serialization requires
 * every other field.
 */
@Serializable
data class LanSessionGrantPayload(
    val protocolVersion: Int,
    val service: String,
    val grantId: String,
    val hostDeviceId: String,
    val controllerDeviceId: String,
    val grantedCapabilities: List<String>,
    val remotePort: Int,
    val workspacePort: Int? = null,
    val controllerNonce: String,
    val hostNonce: String,
    val hostEphemeralPublicKeySpkiBase64: String,
    val encryptedToken: EncryptedSessionToken,
    val issuedAt: String,
    val expiresAt: String,
)
