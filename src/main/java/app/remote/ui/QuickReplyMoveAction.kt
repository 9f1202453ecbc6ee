package app.remote.ui

import androidx.compose.runtime.MutableState
import com.obdavan.remote.controller.remote.QuickReplyPreset

/**
 * The quick-reply row's move buttons: direction 0 moves the preset at [index] one place up, any other direction one
 * place down. A move past either end of the list leaves it as it is (the row disables those buttons).
 */
class QuickReplyMoveAction(
    private val presets: MutableState<List<QuickReplyPreset>>,
    private val index: Int,
    private val direction: Int,
) : () -> Unit {
    override fun invoke() {
        val list = presets.value
        val target = if (direction == 0) index - 1 else index + 1
        if (index !in list.indices || target !in list.indices) return
        presets.value = list.toMutableList().apply { add(target, removeAt(index)) }
    }
}
