/*
 * Draws a text label on a rounded, surface-colored background with a one-dp outline border,
 * truncating with an ellipsis after maxLines lines and hiding the label from accessibility
 * services.
 */
package app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AnimatedTextContent(
    val text: String,
    val maxLines: Int
) {
    /**
     * Opting in is needed because invisibleToUser is an experimental semantics API.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun Content(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The same shape is passed to both background and border, so the fill and the outline
        // share their corners.
        val shape = RoundedCornerShape(LabelDimens.cornerRadius)
        // Background and border come before padding, so both cover the padded area around the
        // text.
        val modifier = Modifier
            .background(ThemeColors.surface, shape)
            .border(1.dp, ThemeColors.outline, shape)
            .padding(LabelDimens.horizontalPadding, LabelDimens.verticalPadding)
        // Hidden from accessibility. mergeDescendants is false, so child semantics are not merged
        // into it.
        val textModifier = modifier.semantics(false) { invisibleToUser() }
        val color = ThemeColors.textPrimary
        val fontSize = 14.sp
        // maxLines limits how many lines of text are shown.
        Text(
            text,
            textModifier,
            color = color,
            fontSize = fontSize,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
}
