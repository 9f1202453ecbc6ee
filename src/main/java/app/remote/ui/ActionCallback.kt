package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel

/**
 * Kind 0 updates the signals and returns their result.
 */
class ActionCallback : (Any?, Any?) -> Any? {
    val kind: Int
    val text: String

    constructor(text: String) {
        kind = 0
        this.text = text
    }

    /**
     * The middle argument is not used.
     */
    constructor(text: String, ignored: Int, kind: Int) {
        this.kind = kind
        this.text = text
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = Unit
        when (kind) {
            0 -> {
                val signals = p1 as MagicButtonState
                val value = p2 as Long
                ControllerViewModel.Companion
                return signals.applyAction(value, text)
            }
            // Kinds 1 to 4 were the Compose restart lambdas of DeviceLabel, StatusLabel,
            // SectionTitle and SectionHint (compiler output).
        }
        return unit
    }
}
