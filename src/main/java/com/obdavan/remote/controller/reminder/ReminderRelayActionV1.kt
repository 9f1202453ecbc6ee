/*
 * Defines a kotlinx-serializable record for relaying a reminder action between devices, holding
 * routing identifiers, Base64-encoded payload fields and timestamps kept as strings.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.Serializable

/**
 * Only schemaVersion has a default (1), so every other field must be supplied when constructing or
 * decoding.
 */
@Serializable
data class ReminderRelayActionV1(
    val schemaVersion: Int = 1,
    val envelopeId: String,
    val accountScope: String,
    val accountId: String,
    val hostDeviceId: String,
    val sessionEpoch: String,
    val sourceDeviceId: String,
    val targetDesktopDeviceId: String,
    val channelId: String,
    val ciphertextBase64: String,
    val ephemeralPublicKeySpkiBase64: String,
    val nonceBase64: String,
    val createdAt: String,
    val expiresAt: String,
    val idempotencyKey: String
)
