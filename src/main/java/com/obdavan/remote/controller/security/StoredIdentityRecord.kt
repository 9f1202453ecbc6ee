/*
 * Serializable record pairing a public device identity with a private-key reference and an
 * encrypted payload; decoding requires every field.
 */
package com.obdavan.remote.controller.security

import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import kotlinx.serialization.Serializable

@Serializable
data class StoredIdentityRecord(
    val schemaVersion: Int,
    val identity: DeviceIdentityPublic,
    val privateKeyRef: String,
    val encryptionAlgorithm: String,
    val ivBase64: String,
    val ciphertextBase64: String,
)
