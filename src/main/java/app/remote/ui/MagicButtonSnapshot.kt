package app.remote.ui

/**
 * Binding, signal state and sending flag of the magic button, held as one value.
 */
internal data class MagicButtonSnapshot(
    val binding: String? = null,
    val signals: MagicButtonState = MagicButtonState(),
    val sending: Boolean = false,
)
