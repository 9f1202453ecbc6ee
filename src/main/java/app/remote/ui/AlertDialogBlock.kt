/*
 * Builds small composable pieces for dialogs and lists. Most functions draw one dialog button
 * through Dialogs.ButtonWithVariant. Each passes a fixed string resource and the caller's click
 * handler, and some add a PRIMARY or DANGER variant. The other functions return lambdas that the
 * caller invokes later: one adds an item to a LazyListScope, one draws a Button with a Modifier
 * the caller supplies, and one fills a ColumnScope. None of them holds state, and each click goes
 * straight to the onClick it was given.
 */
package app.remote.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.ButtonVariant
import app.ui.Dialogs

@Composable
fun neutralDialogButton(onClick: () -> Unit) {
    Dialogs.ButtonWithVariant(
        text = stringResource(2131689686),
        onClick = onClick,
    )
}

/**
 * maxLines = 3 lets a long label wrap onto as many as three lines.
 */
@Composable
fun wrappingPrimaryDialogButton(onClick: () -> Unit) {
    Dialogs.ButtonWithVariant(
        text = stringResource(2131690988),
        onClick = onClick,
        variant = ButtonVariant.PRIMARY,
        maxLines = 3,
    )
}

@Composable
fun secondNeutralDialogButton(onClick: () -> Unit) {
    Dialogs.ButtonWithVariant(
        text = stringResource(2131689686),
        onClick = onClick,
    )
}

@Composable
fun thirdNeutralDialogButton(onClick: () -> Unit) {
    Dialogs.ButtonWithVariant(
        text = stringResource(2131691000),
        onClick = onClick,
    )
}

@Composable
fun fourthNeutralDialogButton(onClick: () -> Unit) {
    Dialogs.ButtonWithVariant(
        text = stringResource(2131691000),
        onClick = onClick,
    )
}

/**
 * Nothing is added until the returned lambda is called with a list scope. Each call then adds one
 * unkeyed item that holds scanButton inside a full-width Row.
 */
@Composable
fun scanButtonItem(onClick: () -> Unit): ((LazyListScope) -> Unit) =
    { scope ->
        scope.item {
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                scanButton(
                    onClick = onClick,
                )
            }
        }
    }

/**
 * Like scanButtonItem, each call of the returned lambda adds one item, here drawFeedbackButton,
 * without the Row wrapper.
 */
@Composable
fun feedbackButtonItem(onClick: () -> Unit): ((LazyListScope) -> Unit) =
    { scope ->
        scope.item {
            drawFeedbackButton(
                onClick = onClick,
            )
        }
    }

/**
 * heightIn keeps the button at least 48 dp tall, applied on top of whatever modifier the caller
 * passes, so the caller still controls width and placement.
 */
@Composable
fun minHeightButton(onClick: () -> Unit): (@Composable (Modifier) -> Unit) =
    { buttonModifier ->
        Button(
            onClick = onClick,
            modifier = buttonModifier.heightIn(
                min = 48.dp
            ),
        ) {}
    }

/**
 * Uses the same 48 dp minimum as minHeightButton, with colors and border taken from
 * TypographyDefaults; fieldBorder is called with true.
 */
@Composable
fun fieldStyledButton(onClick: () -> Unit): (@Composable (Modifier) -> Unit) =
    { buttonModifier ->
        Button(
            onClick = onClick,
            modifier = buttonModifier.heightIn(
                min = 48.dp
            ),
            colors = TypographyDefaults.rememberFieldColors(),
            border = TypographyDefaults.fieldBorder(true),
        ) {}
    }

@Composable
fun fifthNeutralDialogButton(onClick: () -> Unit) {
    Dialogs.ButtonWithVariant(
        text = stringResource(2131690619),
        onClick = onClick,
    )
}

@Composable
fun primaryDialogButton(onClick: () -> Unit) {
    Dialogs.ButtonWithVariant(
        text = stringResource(2131690452),
        onClick = onClick,
        variant = ButtonVariant.PRIMARY,
    )
}

@Composable
fun sixthNeutralDialogButton(onClick: () -> Unit) {
    Dialogs.ButtonWithVariant(
        text = stringResource(2131690461),
        onClick = onClick,
    )
}

/**
 * The returned ColumnScope lambda draws pageHeader with a null first argument and the click
 * handler, and then an empty pageSection, in that order.
 */
@Composable
fun pageColumnContent(onClick: () -> Unit): (@Composable ColumnScope.() -> Unit) =
    {
        pageHeader(null, onClick)
        pageSection {}
    }

/**
 * Unlike the other buttons here, the label comes from resolveStringComposable on PlatformStrings
 * instead of a numeric resource id.
 */
@Composable
fun dangerDialogButton(onClick: () -> Unit) {
    Dialogs.ButtonWithVariant(
        text = resolveStringComposable(PlatformStrings.destructiveActionLabel),
        onClick = onClick,
        variant = ButtonVariant.DANGER,
    )
}

@Composable
fun secondDangerDialogButton(onClick: () -> Unit) {
    Dialogs.ButtonWithVariant(
        text = stringResource(2131691041),
        onClick = onClick,
        variant = ButtonVariant.DANGER,
    )
}

@Composable
fun seventhNeutralDialogButton(onClick: () -> Unit) {
    Dialogs.ButtonWithVariant(
        text = stringResource(2131689686),
        onClick = onClick,
    )
}

@Composable
fun eighthNeutralDialogButton(onClick: () -> Unit) {
    Dialogs.ButtonWithVariant(
        text = stringResource(2131690798),
        onClick = onClick,
    )
}
