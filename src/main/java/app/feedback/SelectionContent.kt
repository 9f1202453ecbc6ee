/*
 * Draws either a row of feedback-kind buttons with an optional hint, or a single line of text read
 * from app resources; the constructor used decides which. In the button form, each click calls the
 * supplied Function1 through a remembered CallbackAction tied to that button's kind.
 */
package app.feedback

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.actions.CallbackAction
import app.ui.ThemeColors
import app.remote.ui.ContentLambda
import app.remote.ui.resolveStringComposable

/**
 * The constructor fixes mode: 0 for a Function1 payload, 1 for a Context payload. Content casts
 * payload on that basis, so mode and payload type must stay paired.
 */
@OptIn(ExperimentalLayoutApi::class)
class SelectionContent {
    val mode: Int
    val payload: Any
    val enabled: Boolean

    constructor(
        payload: Context,
        enabled: Boolean,
    ) {
        mode = 1
        this.payload = payload
        this.enabled = enabled
    }

    constructor(
        payload: Function1<Any?, Any?>,
        enabled: Boolean,
    ) {
        mode = 0
        this.enabled = enabled
        this.payload = payload
    }

    @Composable
    fun Content(scope: Any?) {
        when (mode) {
            0 -> {
                scope as FlowRowScope
                val onSelect = payload as Function1<Any?, Any?>
                // One button per FeedbackKind entry, in declaration order.
                for (item in FeedbackKind.entries) {
                    // Keyed on the callback and the kind, so each button keeps its own action
                    // across recompositions and gets a new one when onSelect changes.
                    val action = remember(onSelect, item) { CallbackAction(onSelect, 2, item) }
                    Button(action as () -> Unit, Modifier.heightIn(min = 48.dp)) {
                        ContentLambda(11, item).Content(this)
                    }
                }
                // In this branch enabled only controls the hint, not whether the buttons respond.
                if (enabled) {
                    Text(
                        resolveStringComposable(FeedbackStrings.optionalHint),
                        color = ThemeColors.secondaryText,
                        fontSize = 13.sp,
                    )
                }
            }

            else -> {
                scope as RowScope
                val text = (payload as Context).getString(2131690202)
                // Here enabled only switches the text colour between emphasis and accentGreen.
                Text(
                    text,
                    color = if (enabled) ThemeColors.emphasis else ThemeColors.accentGreen,
                    fontSize = 14.sp,
                )
            }
        }
    }
}
