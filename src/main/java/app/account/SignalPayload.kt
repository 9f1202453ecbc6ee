/*
 * Describes one signal message: its schema, service and id, its routing ids, sequence and kind, an
 * optional key exchange and encrypted body, and issue and expiry times held as strings.
 */
package app.account

public data class PublicSignalPayload(
    val schemaVersion: Int,
    val service: String,
    val signalId: String,
    val accountId: String,
    val sessionId: String,
    val connectionAttemptId: String,
    val sequence: Int,
    val kind: SignalKind,
    val fromDeviceId: String,
    val toDeviceId: String,
    val keyExchange: PublicSignalKeyExchange?,
    val encryptedBody: PublicSignalCiphertext?,
    val issuedAt: String,
    val expiresAt: String
)
