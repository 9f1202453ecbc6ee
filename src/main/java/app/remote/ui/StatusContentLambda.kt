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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.commerce.CommercePhase

/**
 * Forwards the panel state and all four callbacks to PanelContent unchanged, so one instance can
 * be passed around and invoked as a composable.
 */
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
                // Both buttons keep a 48 dp minimum height so they stay usable as touch targets.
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
