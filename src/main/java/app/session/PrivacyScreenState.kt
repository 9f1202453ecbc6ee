/*
 * Five flags defaulting to false, except pending, which defaults to null.
 */
package app.session

internal data class PrivacyScreenState(
    val available: Boolean = false,
    val on: Boolean = false,
    val pending: Boolean? = null,
    val unsupported: Boolean = false,
    val answered: Boolean = false,
)
