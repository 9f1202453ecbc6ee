/*
 * Renders a dialog panel's body from a DialogState: a connecting stage while loading, otherwise a
 * heading, a message and up to three full-width buttons. The two action callbacks and the icon
 * settings are fixed at construction, while each call to invoke reads the current state, so one
 * instance can redraw as the state changes. The context button needs no callback, since it builds
 * its click handler from the composition's Android Context.
 */
package app.remote.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.PanelBodyColor
import theme.PanelTitleColor
import theme.panelButtonBorder
import theme.panelButtonColors
import widgets.PanelButton
import widgets.PanelTextButton

private class AnimatedPanelContent(
    private val iconSize: Int,
    private val compact: Boolean,
    private val primaryAction: () -> Unit,
    private val secondaryAction: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        shown: DialogState,
    ) {
        // Padding comes before the width cap, so the 24dp margin sits outside the 360dp limit: in
        // a 300dp-wide space the content gets 252dp, and in a 600dp space it stops at 360dp.
        // Scrolling is applied last, so tall text scrolls inside that box.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 360.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // While loading, only the connecting stage shows; title, message and buttons stay
            // hidden even if they are set.
            if (shown.loading) {
                connectingStage(iconSize, compact)
            } else {
                // Read once into a local so the null check and the resolve call see the same
                // value.
                val title = shown.title
                if (title != null) {
                    Text(
                        text = title.resolve(),
                        modifier = Modifier.semantics { heading() },
                        color = PanelTitleColor,
                        fontSize = 17.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 24.sp,
                    )
                }
                val message = shown.message
                if (message != null) {
                    Text(
                        text = message.resolve(),
                        color = PanelBodyColor,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 21.sp,
                    )
                }
                val secondaryActionLabel = shown.secondaryActionLabel
                // The spacer is itself a column child, so with 14dp spacing on both sides it
                // widens the gap above the first button from 14dp to 32dp; it is skipped when no
                // button shows.
                if (shown.showContextAction || shown.showPrimaryAction || secondaryActionLabel != null) {
                    Spacer(Modifier.height(4.dp))
                }
                if (shown.showContextAction) {
                    // The Context is read here during composition, because the click lambda runs
                    // outside composition and cannot read composition locals.
                    val context = LocalContext.current
                    PanelButton(
                        onClick = { handleContextAction(context) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = panelButtonColors(),
                        border = panelButtonBorder(true),
                    ) {
                        ContextActionLabel()
                    }
                }
                // The primary and context buttons share size, shape and styling; either, both or
                // neither may show, with the context button first.
                if (shown.showPrimaryAction) {
                    PanelButton(
                        onClick = primaryAction,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = panelButtonColors(),
                        border = panelButtonBorder(true),
                    ) {
                        PrimaryActionLabel()
                    }
                }
                // The secondary button shows only when a label is set, drawn as a PanelTextButton
                // below the others.
                if (secondaryActionLabel != null) {
                    PanelTextButton(
                        onClick = secondaryAction,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) {
                        Text(text = secondaryActionLabel.resolve())
                    }
                }
            }
        }
    }
}
