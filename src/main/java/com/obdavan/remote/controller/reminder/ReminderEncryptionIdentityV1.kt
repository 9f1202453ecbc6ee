/*
 * Serializable key pair: Base64 PKCS#8 private key and Base64 SPKI public key.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.Serializable

@Serializable
data class ReminderEncryptionIdentityV1(
    val privateKeyPkcs8Base64: String,
    val publicKeySpkiBase64: String
)
