/*
 * Pairs an issued token set with the LoginState it came from.
 */
package account

data class SignedIn(
    val tokens: OidcTokenSet,
    val source: LoginState,
)
