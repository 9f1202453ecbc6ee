/*
 * Pairs a public signal client with the account it serves.
 */
package app.evlabex

data class AuthenticatedPublicSignalClient(
    val client: PublicSignalClient,
    val accountId: String,
)
