/*
 * Serializable holder for an encrypted token: algorithm name plus IV, ciphertext and
 * authentication tag, all as strings.
 */
package com.obdavan.remote.controller.session

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedSessionToken(
    val algorithm: String,
    val ivBase64: String,
    val ciphertextBase64: String,
    val authTagBase64: String,
)
