package app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

const val SpacingDp: Float = 6f

/** Wraps button clicks; buttons hand their action to it instead of calling it directly. */
val LocalClickHandler = staticCompositionLocalOf<(() -> Unit) -> Unit> { { action -> action() } }

// MARK: - Button Component
/**
 * A bordered button showing a single text label, colored by its variant.
 *
 * @param text Label of the button
 * @param onClick Callback when button is clicked
 * @param modifier Modifier for the button
 * @param variant Color variant of the button
 * @param enabled Whether the button reacts to clicks
 * @param useClickHandler Whether the click goes through [LocalClickHandler]
 * @param maxLines Maximum number of lines of the label
 */
@Composable
fun ButtonWithVariant(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.SECONDARY,
    enabled: Boolean = true,
    useClickHandler: Boolean = true,
    maxLines: Int = 1,
) {
    val clickHandler = LocalClickHandler.current

    // first: label color, second: border color
    val colors: Pair<Color, Color> = when (variant) {
        ButtonVariant.PRIMARY -> Pair(AppColors.primary, AppColors.primaryBorder)
        ButtonVariant.SECONDARY -> Pair(AppColors.accent, AppColors.accentBorder)
        ButtonVariant.TERTIARY -> Pair(AppColors.textSecondary, AppColors.outline)
    }
    val contentColor = colors.first
    val borderColor = colors.second

    val shape = RoundedCornerShape(ButtonDimens.cornerRadius)
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .heightIn(min = ButtonDimens.minHeight)
            .clip(shape)
            .background(AppColors.surface, RectangleShape)
            .border(1.dp, if (!enabled) AppColors.outline else borderColor, shape)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = { if (useClickHandler) clickHandler(onClick) else onClick() },
            )
            .padding(horizontal = ButtonDimens.horizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (!enabled) AppColors.textDisabled else contentColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
}

// MARK: - Alert Dialog Template
/**
 * Dialog that scales in on show and plays its closing state before dismissing.
 * Back press and outside clicks only dismiss it when [dismissible] is set.
 */
@Composable
fun AlertDialogContent(
    onDismissRequest: () -> Unit,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier,
    confirmLabel: String? = null,
    confirmButton: (@Composable RowScope.() -> Unit)? = null,
    dismissible: Boolean = true,
    dismissButton: (@Composable RowScope.() -> Unit)? = null,
) {
    val reducedMotion = isReducedMotion()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Starting at 0 keeps the dialog invisible and shrunk to nothing until the effect first runs.
    val scale = remember { Animatable(0f) }
    val closing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on closing.value, so every change restarts the animation. Scale starts at 0, so the
    // first run scales in from 0 to 1 and setting closing animates it back to 0.
    LaunchedEffect(closing.value) {
        scale.animateTo(if (closing.value) 0f else 1f)
    }

    // Marks the dialog as closing, then runs the given action
    val dismiss: (() -> Unit) -> Unit = remember(scope) {
        { action ->
            scope.launch {
                // The flag retargets the effect above toward 0, and action() runs only once the
                // scale has reached 0.
                closing.value = true
                snapshotFlow { scale.value }.first { it <= 0f }
                action()
            }
        }
    }

    Dialog(
        onDismissRequest = { if (dismissible) dismiss(onDismissRequest) },
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible,
            usePlatformDefaultWidth = false
        )
    ) {
        // The platform default width is turned off, so width comes from this cap of the screen
        // width in dp.
        Column(
            modifier = modifier
                .widthIn(max = configuration.screenWidthDp.dp)
                .graphicsLayer {
                    // With reduced motion only alpha follows the animation, so the dialog fades
                    // without resizing.
                    if (!reducedMotion) {
                        scaleX = scale.value
                        scaleY = scale.value
                    }
                    alpha = scale.value
                }
                .background(AppColors.surface, RoundedCornerShape(ButtonDimens.cornerRadius))
                .padding(ButtonDimens.horizontalPadding)
        ) {
            PlainText(title)
            // Shown in secondary color under the title, and left out when null.
            confirmLabel?.let { PlainText(it, color = AppColors.textSecondary) }
            content()
            // The button row is emitted only when at least one button is given. The dismiss button
            // comes before the confirm button.
            if (dismissButton != null || confirmButton != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    dismissButton?.invoke(this)
                    confirmButton?.invoke(this)
                }
            }
        }
    }
}

// MARK: - Text Component
/**
 * Text at 14sp with a 21sp line height.
 *
 * @param text The text to display
 * @param modifier Modifier for the text
 * @param color The text color
 */
@Composable
fun PlainText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = AppColors.textPrimary,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 14.sp,
        lineHeight = 21.sp,
    )
}

/**
 * Snackbar with an action and a dismiss button that fades in, sliding up when motion is not reduced.
 */
@Composable
fun ActionSnackbar(
    text: String,
    action: String,
    onAction: () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: String,
    modifier: Modifier
) {
    val reduced = isReducedMotion()
    // Keyed on text, so new text gets a fresh hidden state and the enter animation plays again.
    val visible = remember(text) { MutableTransitionState(false) }
    // Setting the target after composition starts the transition from hidden to visible.
    LaunchedEffect(visible) { visible.targetState = true }

    val offsetPx = with(LocalDensity.current) { Spacing.slideOffset.roundToPx() }
    val enter = if (reduced) {
        fadeIn(tween(160))
    } else {
        // The positive start offset makes the content slide up from below into place over 160 ms.
        fadeIn(tween(160)) + slideInVertically(tween(160)) { offsetPx }
    }

    AnimatedVisibility(visibleState = visible, modifier = modifier, enter = enter) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text the width left over by both buttons, wrapping to at most
            // two lines before ellipsizing.
            Text(text, modifier = Modifier.weight(1f), maxLines = 2, softWrap = true, overflow = TextOverflow.Ellipsis)
            ButtonWithVariant(text = action, onClick = onAction)
            ButtonWithVariant(text = dismissLabel, onClick = onDismiss)
        }
    }
}

/**
 * Message that fades in, sliding up when motion is not reduced.
 */
@Composable
fun AnimatedMessage(
    text: String,
    modifier: Modifier = Modifier,
    maxLines: Int = 1
) {
    val reduced = isReducedMotion()
    // Same pattern as the snackbar: each new text replays the fade-in from hidden.
    val visible = remember(text) { MutableTransitionState(false) }
    LaunchedEffect(visible) { visible.targetState = true }

    val offsetPx = with(LocalDensity.current) { Spacing.slideOffset.roundToPx() }
    val enter = if (reduced) {
        fadeIn(tween(160))
    } else {
        fadeIn(tween(160)) + slideInVertically(tween(160)) { offsetPx }
    }

    AnimatedVisibility(visibleState = visible, modifier = modifier, enter = enter) {
        Text(
            text = text,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .animateContentSize()
        )
    }
}
