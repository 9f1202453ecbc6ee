package app.remote.actions

import androidx.compose.runtime.MutableState
import com.obdavan.remote.controller.remote.QuickReplyPreset

/**
 * The quick-reply row's remove button: takes [preset] out of [presets]; the last one stays (the row disables the
 * button then). [kind] is the row's action slot (3 for remove), as the first commit passes it.
 */
class QuickReplyRemoveAction(
    private val presets: MutableState<List<QuickReplyPreset>>,
    private val kind: Int,
    private val preset: QuickReplyPreset,
) : () -> Unit {
    override fun invoke() {
        val list = presets.value
        if (list.size > 1) presets.value = list.filterNot { it.id == preset.id }
    }
}
