package app.remote.ui

/**
 * One magic-button action: the key [command] it sends and its [naturalPriority] before usage counts. Guess: the
 * priority is the command's place in its rule's list (MagicButtonRules), the first ranking highest.
 */
internal data class MagicAction(val naturalPriority: Int, val command: String)
