/*
 * Serializable record that keeps stored ciphertext beside its IV.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.Serializable

/**
 * Input missing schemaVersion or algorithm decodes to these default values.
 */
@Serializable
data class ReminderStoreEnvelope(
    val schemaVersion: Int = 1,
    val algorithm: String = "android-keystore-aes-256-gcm",
    val ivBase64: String,
    val ciphertextBase64: String,
)
