package app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.invisibleToUser

/** Semantics set by the terminal's small decorative and caption elements (MultiActionLambda modes 0 and 6). */
object AccessibilityHelper {
    /** Decorative: screen readers skip the element. */
    fun hideFromAccessibility(receiver: SemanticsPropertyReceiver) {
        receiver.invisibleToUser()
    }

    /** A guess: the element is announced as a heading. */
    fun markSemantics(receiver: SemanticsPropertyReceiver) {
        receiver.heading()
    }
}
