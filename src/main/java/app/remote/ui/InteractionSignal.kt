/*
 * Immutable snapshot of one interaction's kind, status and stage with start and update times, plus
 * optional target, connection failure and result details that default to null.
 */
package app.remote.ui

data class InteractionSignal(
    val kind: InteractionKind,
    val status: InteractionStatus,
    val stage: InteractionStage,
    val startedAtMillis: Long,
    val updatedAtMillis: Long,
    val targetId: String? = null,
    val targetName: String? = null,
    val connectionFailureKind: RemoteErrorKind? = null,
    val resultText: ActionItem? = null,
    val connectionFailureDetail: ActionItem? = null,
) {
    /**
     * The text names the type AndroidInteractionSignal and lists every property in declaration
     * order.
     */
    override fun toString(): String =
        "AndroidInteractionSignal(kind=$kind, status=$status, stage=$stage, " +
            "startedAtMillis=$startedAtMillis, updatedAtMillis=$updatedAtMillis, " +
            "targetId=$targetId, targetName=$targetName, " +
            "connectionFailureKind=$connectionFailureKind, resultText=$resultText, " +
            "connectionFailureDetail=$connectionFailureDetail)"
}
