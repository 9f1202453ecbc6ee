/*
 * Immutable record of an interaction's kind, stage and optional target.
 */
package app.remote.ui

internal data class ActiveAndroidInteraction(
    val kind: InteractionKind,
    val stage: InteractionStage,
    val targetId: String? = null,
    val targetName: String? = null,
)
