/*
 * Value pair of a binding tag and an epoch; equality compares both fields.
 */
package app.session

internal data class FrameSourceIdentity(
    val bindingTag: String,
    val epoch: Long,
)
