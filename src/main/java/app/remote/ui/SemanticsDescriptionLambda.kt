/*
 * Fills the accessibility semantics of one on-screen key from its model, its modifier state and
 * two flags.
 */
package app.remote.ui

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import com.obdavan.remote.controller.R

/**
 * `semantics { ... }` 块把按键的标签和修饰键状态暴露给无障碍服务：
 * - role = [Role.Button]：按钮角色。
 * - contentDescription：按键标签后接修饰键状态文字（OFF 时为空）。
 * - selected：修饰键在 [active] 或 [latched] 时标为选中。
 */
class SemanticsDescriptionLambda(
    val key: KeyModel,
    val context: Context,
    val modifierState: ModifierState,
    val active: Boolean,
    val latched: Boolean,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(p1: SemanticsPropertyReceiver) {
        p1.role = Role.Button
        val label = key.spokenLabel.labelFor(context)
        // The when covers every ModifierState constant, so OFF adds nothing. A LOCKED key appends
        // the key_state_locked string directly after the label, with no separator added here.
        val stateSuffix = when (modifierState) {
            ModifierState.OFF -> ""
            ModifierState.ONCE -> context.getString(R.string.key_state_armed)
            ModifierState.LOCKED -> context.getString(R.string.key_state_locked)
        }
        p1.contentDescription = label + stateSuffix

        // Non-modifier keys never set selected, whatever active and latched hold.
        if (key.kind == KeyKind.MODIFIER) {
            p1.selected = active || latched
        }
    }
}
