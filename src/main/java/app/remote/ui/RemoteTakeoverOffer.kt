/*
 * Value grouping host id, optional occupant and otherComputer flag, compared field by field.
 */
package app.remote.ui

internal data class RemoteTakeoverOffer(
    val hostId: String,
    val occupant: String?,
    val otherComputer: Boolean,
)
