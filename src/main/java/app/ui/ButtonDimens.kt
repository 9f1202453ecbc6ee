package app.ui

import androidx.compose.ui.unit.dp

/** Sizes of [ButtonWithVariant] and of the dialog panel that reuses them. */
object ButtonDimens {
    val cornerRadius = 8.dp
    val minHeight = 40.dp
    val horizontalPadding = 16.dp
}
