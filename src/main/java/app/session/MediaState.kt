/*
 * Immutable snapshot of media state at one revision: requested and applied settings, limits,
 * capabilities and ceiling.
 */
package app.session

data class MediaState(
    val revision: Long,
    val requested: MediaStateRequest?,
    val applied: MediaStateApplied,
    val limits: List<String>,
    val caps: MediaStateCaps,
    val ceiling: MediaStateCeiling?,
    val supportsMagicButtons: Boolean,
)
