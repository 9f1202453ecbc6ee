/*
 * Holds one issued access and refresh token pair with their issue and expiry times, all as
 * strings, compared by value over all five fields.
 */
package account

class OidcTokenSet(
    val accessToken: String,
    val refreshToken: String,
    val issuedAt: String,
    val accessTokenExpiresAt: String,
    val refreshTokenExpiresAt: String,
) {
    override fun equals(other: Any?): Boolean = this === other ||
        other is OidcTokenSet &&
        accessToken == other.accessToken &&
        refreshToken == other.refreshToken &&
        issuedAt == other.issuedAt &&
        accessTokenExpiresAt == other.accessTokenExpiresAt &&
        refreshTokenExpiresAt == other.refreshTokenExpiresAt

    /**
     * Combines the five fields in declaration order with multiplier 31, matching equals so equal
     * token sets hash alike.
     */
    override fun hashCode(): Int {
        var result = accessToken.hashCode()
        result = result * 31 + refreshToken.hashCode()
        result = result * 31 + issuedAt.hashCode()
        result = result * 31 + accessTokenExpiresAt.hashCode()
        result = result * 31 + refreshTokenExpiresAt.hashCode()
        return result
    }

    override fun toString(): String = "OidcTokenSet(accessToken=$accessToken, refreshToken=$refreshToken, " +
        "issuedAt=$issuedAt, accessTokenExpiresAt=$accessTokenExpiresAt, " +
        "refreshTokenExpiresAt=$refreshTokenExpiresAt)"
}
