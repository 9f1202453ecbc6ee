/*
 * Defines a record that kotlinx.serialization can encode, carrying ciphertext and key material
 * sent from a source device ID to a target device ID on a channel.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.Serializable

/**
 * Binary values travel as Base64 text, and timestamps stay plain strings that callers must parse.
 */
@Serializable
data class ReminderRelayEnvelopeV1(
    val schemaVersion: Int,
    val envelopeId: String,
    val sourceDeviceId: String,
    val targetDeviceId: String,
    val channelId: String,
    val ciphertextBase64: String,
    val ephemeralPublicKeySpkiBase64: String,
    val nonceBase64: String,
    val createdAt: String,
    val expiresAt: String,
    val idempotencyKey: String,
)
