package app.haptics

import android.view.View

/** Plays the haptic feedback of an [ActionType] on the view that took the action. */
class ActionHaptics(private val view: View) {
    fun perform(type: ActionType) {
        view.performHapticFeedback(type.feedbackConstant)
    }
}
