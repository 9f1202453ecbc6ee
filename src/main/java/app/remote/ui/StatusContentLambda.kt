/*
 * PanelContentLambda forwards its stored state and callbacks to PanelContent. StatusContentLambda
 * lays out a row holding a refresh-icon ShowSheet for onAction, only in the FAILED phase, followed
 * by a ShowSheet for onDismiss that shows label and is described by message. Both are at least 48
 * dp tall. SemanticsLabel is a function object whose behaviour depends on mode.
 */
package app.remote.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import app.commerce.CommercePhase

class PanelContentLambda(
    private val state: PanelState,
    private val onUpdate: (String) -> Unit,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onSubmit: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        PanelContent(state, onUpdate, onSelect, onDismiss, onSubmit)
    }
}

class StatusContentLambda(
    private val phase: CommercePhase,
    private val onAction: () -> Unit,
    private val onDismiss: () -> Unit,
    private val message: String,
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The extra action is offered only after a failure.
            if (phase == CommercePhase.FAILED) {
                PaymentSheets.ShowSheet(onAction, Modifier.heightIn(min = 48.dp)) {
                    Icon(Icons.Filled.Refresh, contentDescription = null)
                }
            }
            PaymentSheets.ShowSheet(
                onDismiss,
                Modifier.heightIn(min = 48.dp).semantics { contentDescription = message },
            ) {
                Text(label)
            }
        }
    }
}

/**
 * Modes 0 and 1 cast the argument to SemanticsPropertyReceiver and return Unit; any other mode
 * casts it to String.
 */
class SemanticsLabel(val mode: Int, val label: String, val detail: String?) : Function1<Any?, Any?> {
        override fun invoke(p1: Any?): Any? = when (mode) {
            // The description joins label and detail with a full-width comma.
            0 -> { val p = p1 as SemanticsPropertyReceiver; p.contentDescription = "$label，$detail"; Unit }
            1 -> with(p1 as SemanticsPropertyReceiver) {
                // stateDescription is set only when detail is non-null.
                contentDescription = label; detail?.let { stateDescription = it }; Unit
            }
            else -> when (val s = p1 as String) { label -> "profile-level-id=$detail"; else -> s }
        }
    }
