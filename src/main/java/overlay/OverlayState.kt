package overlay

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** What the activity shows over its screen: one short notice at a time, until it is dismissed or replaced. */
class OverlayState {
    /** The notice on display, or null while none shows. */
    var notice: String? by mutableStateOf(null)
        private set

    /** How many notices have been shown; a notice's display time restarts with each one. */
    var revision: Int by mutableStateOf(0)
        private set

    fun show(text: String) {
        notice = text
        revision++
    }

    fun dismiss() {
        notice = null
    }
}
