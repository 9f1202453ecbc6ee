/*
 * Defaults describe a closed attachment with no image, error, progress or thumbnail.
 */
package app.remote.ui

data class RemoteImageAttachmentState(
    val phase: AttachmentPhase = AttachmentPhase.CLOSED,
    val png: ByteArray? = null,
    val error: ActionItem? = null,
    val progress: Float? = null,
    val thumbnail: ByteArray? = null,
)
