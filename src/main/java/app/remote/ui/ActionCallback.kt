package app.remote.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.remote.theme.SectionHint
import app.remote.theme.SectionTitle
import com.obdavan.remote.controller.ControllerViewModel

/**
 * Kind 0 updates the signals and returns their result. Every other kind draws the stored text and
 * returns Unit.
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
                val signals = p1 as Signals
                val value = p2 as Long
                ControllerViewModel.Companion
                return signals.update(value, text)
            }
            1 -> {
                val composer = p1 as Composer
                // The cast throws if the argument is not an Int. Its value is otherwise ignored.
                p2 as Int
                DeviceLabel(text, composer, updateChangedFlags(1))
            }
            2 -> {
                val composer = p1 as Composer
                p2 as Int
                StatusLabel(text, composer, updateChangedFlags(1))
            }
            3 -> {
                val composer = p1 as Composer
                p2 as Int
                SectionTitle(text, composer, updateChangedFlags(1))
            }
            else -> {
                val composer = p1 as Composer
                p2 as Int
                SectionHint(text, composer, updateChangedFlags(1))
            }
        }
        return unit
    }
}
