/*
 * A SessionEvent that carries an OidcTokenSet, compared by value.
 */
package account

internal data class Refreshed(
    val tokens: OidcTokenSet,
) : SessionEvent
