package app.ui

import androidx.compose.ui.unit.dp

/** Sizes of the small animated text label (AnimatedTextContent): its corner and inner padding. */
object LabelDimens {
    val cornerRadius = 8.dp
    val horizontalPadding = 10.dp
    val verticalPadding = 6.dp
}
