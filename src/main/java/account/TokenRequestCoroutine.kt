package account

// Refreshes the token at the endpoint's token path, or revokes it at its revocation path.
internal suspend fun AccountClient.tokenRequestCoroutine(
    endpoint: ClientRegistration,
    token: String,
    revoke: Boolean,
) = if (!revoke) {
    // The refresh grant sends the token as refresh_token.
    httpClient.send(
        url = baseUrl + endpoint.tokenPath,
        method = "POST",
        body = HttpUtils.formEncode(
            "grant_type" to "refresh_token",
            "refresh_token" to token,
        ),
        contentType = HttpTransport.FORM,
    )
} else {
    // Revocation sends it as token, with the type hint refresh_token.
    httpClient.send(
        url = baseUrl + endpoint.revocationPath,
        method = "POST",
        body = HttpUtils.formEncode(
            "token" to token,
            "token_type_hint" to "refresh_token",
        ),
        contentType = HttpTransport.FORM,
    )
}
