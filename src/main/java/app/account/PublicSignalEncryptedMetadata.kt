/*
 * Metadata of a public signal; PublicSignalCodec.toCanonicalBytes writes every field, kind by its
 * value, into JSON.
 */
package app.account

data class PublicSignalEncryptedMetadata(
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
  val issuedAt: String,
  val expiresAt: String,
)
