package com.obdavan.remote.controller.security

import kotlinx.serialization.Serializable

/**
 * Decryption needs the IV stored with its ciphertext, so both are kept here as Base64 text.
 */
@Serializable
data class StoredAccountSessionEnvelope(
    val schemaVersion: Int,
    val encryptionAlgorithm: String,
    val ivBase64: String,
    val ciphertextBase64: String,
) {
    // Every field is required when decoding; new envelopes use schema 1 and the keystore AES-GCM label.
    constructor(ivBase64: String, ciphertextBase64: String) : this(
        1,
        "android-keystore-aes-256-gcm",
        ivBase64,
        ciphertextBase64,
    )
}
