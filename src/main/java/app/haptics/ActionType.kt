package app.haptics

import android.view.HapticFeedbackConstants

/** The feedback a user action gets: a plain tap, a refused action, or a switch turned on or off. */
enum class ActionType(val feedbackConstant: Int) {
    TAP(HapticFeedbackConstants.VIRTUAL_KEY),
    WARNING(HapticFeedbackConstants.REJECT),
    TOGGLE_ON(HapticFeedbackConstants.TOGGLE_ON),
    TOGGLE_OFF(HapticFeedbackConstants.TOGGLE_OFF),
}
