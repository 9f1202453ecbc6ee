package app.remote.gestures

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * The semantics the controller keeps in fullscreen, handed to clearAndSetSemantics: [kind] is the callers' case number
 * (4 for fullscreen). Guess: it sets no property, so fullscreen content shows no semantics of its own.
 */
class ModifierConfigLambda(val kind: Int) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
    }
}
