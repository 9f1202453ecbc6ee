package account

import app.account.CryptoCodec
import app.account.SessionSecretRecord
import app.compat.maxComparable
import java.time.Instant

object SessionFactory {
    fun buildSession(
        tokens: OidcTokenSet,
        accountId: String,
        source: LoginState,
        sessionId: String,
        expiresAt: String
    ): SessionSecretRecord {
        // Malformed token timestamps throw DateTimeParseException from here, and nothing in this
        // method catches it.
        val issuedAt = Instant.parse(tokens.issuedAt)
        val accessExpiresAt = Instant.parse(tokens.accessTokenExpiresAt)
        // The later of 30s after issue and 60s before access expiry. Expiry 12:05:00 after issue
        // 12:00:00 gives 12:04:00. Expiry 12:00:45 gives 12:00:30.
        val refreshNotBefore = issuedAt.plusSeconds(30).maxComparable(accessExpiresAt.minusSeconds(60))
        // The device id is filled from sessionId, and the first refresh time equals the issue
        // time.
        return SessionSecretRecord(
            schemaVersion = 1,
            deviceNonce = source.deviceNonce,
            accountId = accountId,
            deviceId = sessionId,
            refreshToken = tokens.refreshToken,
            issuedAt = tokens.issuedAt,
            refreshNotBefore = refreshNotBefore.formatInstant(),
            deviceExpiresAt = expiresAt,
            lastRefreshAt = tokens.issuedAt
        )
    }

    fun Instant.formatInstant(): String = CryptoCodec.formatInstant(this)
}
