/*
 * Serializable public-key record for one device; schema version, platform and algorithm fall back
 * to their defaults when missing from decoded input.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.Serializable

@Serializable
data class ReminderDeviceEncryptionRegistrationV1(
    val schemaVersion: Int = 1,
    val deviceId: String,
    val platform: String = "android",
    val publicKeyAlgorithm: String = "x25519",
    val publicKeySpkiBase64: String,
    val publicKeyFingerprintSha256: String,
    val updatedAt: String
)
