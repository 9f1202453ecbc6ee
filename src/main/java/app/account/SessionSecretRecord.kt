/*
 * Holds one session's refresh credential with its issue, refresh and expiry times as strings; only
 * refreshAfter may be null.
 */
package app.account

data class AccountSessionSecretRecord(
    val schemaVersion: Int,
    val providerId: String,
    val accountId: String,
    val sessionId: String,
    val refreshCredential: String,
    val issuedAt: String,
    val refreshAfter: String?,
    val expiresAt: String,
    val updatedAt: String,
) {
    /**
     * Prints *** in place of refreshCredential, so logging or string interpolation of the record
     * leaves the credential out.
     */
    override fun toString(): String {
        return "AccountSessionSecretRecord(schemaVersion=$schemaVersion, providerId=$providerId, " +
            "accountId=$accountId, sessionId=$sessionId, refreshCredential=***, " +
            "issuedAt=$issuedAt, refreshAfter=$refreshAfter, expiresAt=$expiresAt, " +
            "updatedAt=$updatedAt)"
    }
}
