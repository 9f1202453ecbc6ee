/*
 * Packs four one-argument callbacks into one class: kind picks the body, captured holds its
 * payload and flag adjusts it, and every path returns Unit. Kind 0 adds the four shortcut keys as
 * lazy-list items, kind 1 runs the stored action, kind 2 sets a content description and selected
 * state, and any other kind drives a graphics layer's alpha and scale from a float State.
 */
package app.remote.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected

/** Shared one-argument lambda; [kind] selects which body runs. */
class ActionLambda4 : (Any?) -> Any? {
    val kind: Int
    val captured: Any?
    val flag: Boolean

    constructor(kind: Int, captured: Any?, flag: Boolean) {
        this.kind = kind
        this.captured = captured
        this.flag = flag
    }

    /**
     * Always builds kind 1, so the stored action runs on invoke only when flag is true.
     */
    constructor(action: () -> Any?, flag: Boolean) {
        kind = 1
        this.flag = flag
        this.captured = action
    }

    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                // Esc / Tab / Backspace / Enter shortcut keys.
                val mods = listOf(Pair("escape", "Esc"), Pair("tab", "Tab"), Pair("backspace", "\u232b"), Pair("enter", "Enter"))
                (arg as LazyListScope).items(mods) { shortcut ->
                    ShortcutKeyButton(shortcut, captured, flag)
                }
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val action = captured as () -> Any?
                if (flag) {
                    action()
                }
                return Unit
            }
            2 -> {
                val receiver = arg as SemanticsPropertyReceiver
                receiver.contentDescription = captured as String
                receiver.selected = flag
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val progress = captured as State<Float>
                val layer = arg as GraphicsLayerScope
                layer.alpha = progress.value
                if (!flag) {
                    // Scales from 0.96 at progress 0 to about 1.0 at progress 1; for example, 0.5
                    // gives 0.5 × 0.04 + 0.96 = 0.98. With flag set, only alpha changes.
                    val scale = progress.value * 0.04000002f + 0.96f
                    layer.scaleX = scale
                    layer.scaleY = scale
                }
                return Unit
            }
        }
        return Unit
    }
}
