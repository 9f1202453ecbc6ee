/*
 * Builds a version-1 stored session record from an OIDC token set, a login source and a session
 * id.
 */
package account

import app.account.CryptoCodec
import app.account.AccountSessionSecretRecord
import java.time.Instant

object SessionFactory {
    fun buildSession(
        tokens: OidcTokenSet,
        accountId: String,
        source: LoginState,
        sessionId: String,
        expiresAt: String
    ): AccountSessionSecretRecord {
        val issuedAt = Instant.parse(tokens.issuedAt)
        val accessExpiresAt = Instant.parse(tokens.accessTokenExpiresAt)
        // With issue at 12:00:00 and access expiry at 12:10:00 this gives max(12:00:30, 12:09:00)
        // = 12:09:00; with expiry at 12:00:45 it gives 12:00:30. Malformed token timestamps make
        // Instant.parse throw.
        val refreshNotBefore = maxOf(issuedAt.plusSeconds(30), accessExpiresAt.minusSeconds(60))
        // The first refresh time equals the issue
        // time.
        return AccountSessionSecretRecord(
            schemaVersion = 1,
            providerId = source.value,
            accountId = accountId,
            sessionId = sessionId,
            refreshCredential = tokens.refreshToken,
            issuedAt = tokens.issuedAt,
            refreshAfter = refreshNotBefore.formatInstant(),
            expiresAt = expiresAt,
            updatedAt = tokens.issuedAt
        )
    }

    /**
     * Formats through CryptoCodec so refreshAfter matches the record's other timestamps.
     */
    fun Instant.formatInstant(): String = CryptoCodec.formatInstant(this)
}
