/*
 * Builds the body of one lazy-list item: a small centred spinner for variant 0, or a line of
 * secondary text for any other variant. Both branches sit inside the same full-width clickable
 * area that carries the caller's focus requester, so focus can be moved onto the item either way.
 * Here that area has no ripple, no role and an empty click handler. The spinner takes its content
 * description from a string resource, and both colours come from the app theme.
 */
package app.remote.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.AppColors

/** LazyColumn item content: a centered progress spinner for variant 0, a text row otherwise. */
internal fun itemContentRenderer(
    focusRequester: FocusRequester,
    variant: Int,
): @Composable LazyItemScope.() -> Unit = {
    when (variant) {
        // Only variant 0 shows the spinner; every other value, negatives included, takes the text
        // branch.
        0 -> {
            // The Box fills the width through the shared modifier and centres the 20 dp spinner
            // within that width.
            Box(
                modifier = focusClickable(focusRequester, false, false) {},
                contentAlignment = Alignment.Center,
            ) {
                // No progress value is passed, so the indicator is indeterminate and keeps
                // spinning.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp).describedBy(2131691028),
                    color = spinnerColor,
                    strokeWidth = 2.dp,
                )
            }
        }
        else -> {
            // The modifier is passed as Text's second positional parameter, so the focus and click
            // area attaches to the text itself.
            Text(
                stringResource(2131691026),
                focusClickable(focusRequester, false, false) {},
                color = itemTextColor,
                fontSize = 13.sp,
            )
        }
    }
}

/** The item's focusable, clickable area: [focusRequester] attached, a press ripple only with [indicated], the button role only with [asButton]. */
@Composable
private fun focusClickable(focusRequester: FocusRequester, indicated: Boolean, asButton: Boolean, onClick: () -> Unit): Modifier =
    Modifier.fillMaxWidth().focusRequester(focusRequester).clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = if (indicated) LocalIndication.current else null,
        role = if (asButton) Role.Button else null,
        onClick = onClick,
    )

/** Gives the element the string [id] as its content description. */
@Composable
private fun Modifier.describedBy(id: Int): Modifier {
    // The string is read here, in composable scope, because the semantics block below is not
    // composable and cannot call stringResource.
    val description = stringResource(id)
    // Chains onto the receiver, so the size set before this call is kept.
    return semantics { contentDescription = description }
}

/** The loading item's spinner colour. */
private val spinnerColor: Color = AppColors.progress

/** The empty item's text colour. */
private val itemTextColor: Color = AppColors.textSecondary
