/*
 * An immutable host id plus a continuedOn value that may be null.
 */
package app.remote.ui

internal data class RemoteTakenOverNotice(
    val hostId: String,
    val continuedOn: String?,
)
