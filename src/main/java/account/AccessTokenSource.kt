package account

/** Gives the device's relay access token, fetched again when forceRefresh is set; null when none can be had. */
interface AccessTokenSource {
    suspend fun fetchAccessToken(forceRefresh: Boolean): String?
}
