/*
 * Carries a serializable description of a device: its id, name, platform, app version and roles,
 * its public key algorithm, encoded key and fingerprint, and its timestamps as strings.
 */
package com.obdavan.remote.controller.discovery

import kotlinx.serialization.Serializable

@Serializable
data class DeviceIdentityPublic(
    val schemaVersion: Int,
    val deviceId: String,
    val displayName: String,
    val platform: String,
    val appVersion: String,
    val roles: List<String>,
    val publicKeyAlgorithm: String,
    val publicKeySpkiBase64: String,
    val publicKeyFingerprintSha256: String,
    val createdAt: String,
    val updatedAt: String
)
