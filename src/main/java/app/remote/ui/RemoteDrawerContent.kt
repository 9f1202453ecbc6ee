/*
 * Renders one of two composable bodies from a single class whose private constructor stores
 * loosely typed slots. Each public constructor fixes variant to 0 or 1 and places its arguments in
 * those slots. Content reads variant and casts source, value, extra and callback back to the types
 * that variant's constructor accepted. It then emits either a run of settings option rows built
 * from plan limits, or a full-size screen with artwork, status text, buttons and an optional
 * progress overlay. Nothing is kept between calls apart from remembered lambdas, and the caller
 * must pass the scope type that matches the variant.
 */
package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.account.SessionPlanLimits
import app.login.LoginStatus
import app.login.LoginWidgets
import app.login.PlatformStrings
import app.ui.ThemeColors
import com.obdavan.remote.controller.reminder.ReminderLambdas
import app.remote.ui.VideoTiers.adaptiveLabel
import app.remote.ui.VideoTiers.labelHd
import app.remote.ui.VideoTiers.tierForWidth

/**
 * Holds two composable bodies, selected by [variant]; [Content] emits the chosen one:
 *  - 0: the option rows of a remote drawer track, one row per entry of [buildOptions].
 *  - 1: the content of a BoxWithConstraints with a status line, an optional secondary button,
 *    a primary button and, while [highlighted] is set, a progress overlay.
 */
class RemoteDrawerContent private constructor(
    val variant: Int,
    val source: Any?,
    val value: Any?,
    val extra: Any?,
    val highlighted: Boolean,
    val loading: Boolean,
    val callback: Function<*>?,
) {

    /**
     * Variant 0. value is the currently selected option value. extra is an optional width handed
     * to tierForWidth for the adaptive row. highlighted gates whether rows are enabled, loading
     * feeds the plan badge, and callback receives the chosen option value.
     */
    constructor(
        sessionPlanLimits: SessionPlanLimits,
        value: String,
        extra: Int?,
        highlighted: Boolean,
        loading: Boolean,
        callback: (String) -> Unit,
    ) : this(0, sessionPlanLimits, value, extra, highlighted, loading, callback)

    /**
     * Variant 1. source draws the full-size background, value is the primary button's action, and
     * extra is the optional login status. highlighted shows the progress overlay, loading swaps
     * the status line for the pending text, and a null callback hides the secondary button.
     */
    constructor(
        source: @Composable (Modifier) -> Unit,
        value: () -> Unit,
        highlighted: Boolean,
        loading: Boolean,
        extra: LoginStatus?,
        callback: (() -> Unit)?,
    ) : this(1, source, value, extra, highlighted, loading, callback)

    /**
     * scope must match the cast for the chosen variant (a RowScope for 0, a BoxWithConstraintsScope
     * otherwise). A wrong type fails with ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    fun Content(scope: Any?) {
        when (variant) {
            0 -> {
                val rowScope = scope as RowScope
                // Both false flags go to buildOptions unchanged. Every returned entry must be a
                // Choice whose value is a String, because each one is cast below.
                val options = RemoteHelpers2.buildOptions(source as SessionPlanLimits, false, false)
                val stringVal = value as String?
                val extraValue = extra as Int?
                val onSelect = callback as (String) -> Unit
                val size = options.size
                for (index in 0 until size) {
                    val option = options[index] as Choice
                    val optionValue = option.value as String
                    var adaptiveDetail: TextRes? = null
                    // The extra detail line belongs only to the adaptive row, and only when it is
                    // the selected one. For example, with stringVal "adaptive" and extraValue
                    // 1920, the adaptive row asks tierForWidth(1920) for a second line. A selected
                    // "1080p" row never gets one, and a null tier also leaves no detail.
                    if (optionValue == "adaptive" && stringVal == optionValue) {
                        adaptiveDetail = tierForWidth(extraValue)
                    }
                    // Every branch wraps its inner text in the same outer resource. Any option
                    // value other than 1080p, 4k or adaptive falls through to the last branch.
                    val resolutionLabel = when (optionValue) {
                        "1080p" -> TextRes(2131690096, listOf(TextRes(2131689872)))
                        "4k" -> TextRes(2131690096, listOf(TextRes(2131689874, listOf(labelHd))))
                        "adaptive" -> {
                            // The width is consulted only for the selected adaptive row; an
                            // unselected adaptive row passes null. When no tier results, the
                            // generic adaptiveLabel is used instead of the tier text.
                            val tier = tierForWidth(if (stringVal == optionValue) extraValue else null)
                            TextRes(
                                2131690096,
                                listOf(if (tier != null) TextRes(2131689875, listOf(tier)) else adaptiveLabel)
                            )
                        }
                        else -> TextRes(2131690096, listOf(TextRes(2131689873)))
                    }
                    // The title is the option label followed by a newline and the detail when a
                    // detail exists. Otherwise the null check below falls back to the bare label.
                    var str: String? = if (adaptiveDetail == null) {
                        null
                    } else {
                        option.label.resolve() + "\n" +
                            resolveStringComposable(adaptiveDetail)
                    }
                    if (str == null) {
                        str = option.label.resolve()
                    }
                    // A row can be selected yet disabled. Selection depends only on matching the
                    // current value, while enabled requires both the drawer's highlighted flag and
                    // the option's own enabled flag.
                    val selected = stringVal == optionValue
                    val enabled = highlighted && option.enabled
                    // The plan badge, which depends on the option's enabled flag and on loading,
                    // is appended directly after the resolution label with no separator.
                    val baseLabel = resolveStringComposable(resolutionLabel) +
                        RemoteHelpers2.planBadge(option.enabled, loading).resolve()
                    // The lambda is rebuilt only when onSelect or the option value changes.
                    val onClick = remember(onSelect, optionValue) { { onSelect(optionValue) } }
                    // SettingsOption is called as an extension of the caller's RowScope, so rows
                    // from every loop pass land in that same row. The fifth argument is null and
                    // the false flag is passed as is.
                    with(rowScope) {
                        SettingsOption(str, selected, enabled, baseLabel, null, false, onClick)
                    }
                }
            }
            else -> {
                // This branch handles every variant other than 0, not only 1, so any other value
                // is treated as the box layout.
                val boxScope = scope as BoxWithConstraintsScope
                // A cast to the function type would check the lambda's arity and refuse Compose's lambda class.
                val background = source as androidx.compose.runtime.internal.ComposableLambda
                // The background is emitted first and fills the box, so everything emitted after
                // it is layered above it.
                background(Modifier.fillMaxSize(), androidx.compose.runtime.currentComposer, 6)
                // The artwork takes 68% of the shorter constraint, at most 300.
                // For example, a base of 400 gives 272, which is kept. A base of 500 gives
                // 340, which is capped to 300.
                val scaled = (minOf(boxScope.maxWidth, boxScope.maxHeight).value * 0.68f).dp
                val maxSize = 300f.dp
                val artworkSize = if (scaled > maxSize) maxSize else scaled
                // The artwork receives the computed size while its modifier fills the box, so its
                // placement inside the box is left to Artwork.
                LoginWidgets.Artwork(artworkSize, Modifier.fillMaxSize())
                val status = extra as LoginStatus?
                val secondaryAction = callback as (() -> Unit)?
                val textColor = ThemeColors.textPrimary
                // 22 dp is both the vertical padding of the scrolling column and the corner
                // radius of the secondary button, so changing it changes both.
                val cornerSize = 22f
                // The two weighted spacers split the leftover height evenly. The fixed spacer
                // equal to the artwork size sits between them, so the scrolling text begins below
                // the artwork region. The inner column scrolls when its content exceeds its half.
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Spacer(Modifier.weight(1.0f, true))
                    Spacer(Modifier.height(artworkSize))
                    Column(
                        Modifier.fillMaxWidth()
                            .weight(1.0f, true)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 28f.dp, vertical = cornerSize.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Loading takes priority, so the pending text shows even when a status is
                        // present. With neither loading nor a status, no status box or its spacer
                        // is drawn.
                        val statusText: String? = if (loading) {
                            resolveStringComposable(PlatformStrings.pendingStatus)
                        } else if (status != null) {
                            // Only ordinals 0 and 1 map to messages. Any other ordinal throws
                            // NoWhenBranchMatchedException during composition.
                            val message = when (status.ordinal) {
                                0 -> TextRes(2131690703)
                                1 -> TextRes(2131690758)
                                else -> throw NoWhenBranchMatchedException()
                            }
                            resolveStringComposable(message)
                        } else {
                            null
                        }
                        if (statusText != null) {
                            val radius = 12f
                            // 14 dp is both the horizontal padding of the status box and the
                            // spacer after it.
                            val gap = 14f
                            // The semantics block has no inputs, so it is built once and reused.
                            val semanticsBlock = remember { ReminderLambdas(15) }
                            Text(
                                statusText,
                                Modifier.background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(radius.dp))
                                    .border(1f.dp, ThemeColors.statusBorder, RoundedCornerShape(radius.dp))
                                    .padding(horizontal = gap.dp, vertical = 8f.dp)
                                    .semantics(false, semanticsBlock as SemanticsPropertyReceiver.() -> Unit),
                                color = ThemeColors.statusText,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                            )
                            Spacer(Modifier.height(gap.dp))
                        }
                        // The instruction text is always shown. It sits below the status box and
                        // its 14 dp spacer when those are present.
                        Text(
                            resolveStringComposable(PlatformStrings.instructions),
                            color = textColor,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center,
                        )
                        // The 16 dp spacer and the outlined button appear only when a secondary
                        // callback was given.
                        if (secondaryAction != null) {
                            Spacer(Modifier.height(16f.dp))
                            // clip comes before clickable, so the press indication stays inside
                            // the rounded shape. heightIn keeps the button at least 44 dp tall
                            // even when the text is short.
                            Box(
                                Modifier.heightIn(min = 44f.dp)
                                    .clip(RoundedCornerShape(cornerSize.dp))
                                    .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(cornerSize.dp))
                                    .border(1f.dp, ThemeColors.outline, RoundedCornerShape(cornerSize.dp))
                                    .clickable(role = Role.Button, onClick = secondaryAction)
                                    .padding(horizontal = 18f.dp, vertical = 10f.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    resolveStringComposable(PlatformStrings.secondaryAction),
                                    color = textColor,
                                    fontSize = 15.sp,
                                )
                            }
                        }
                    }
                }
                // The primary button is emitted after both columns, so it is a direct child of
                // the box scope rather than part of the scrolling column.
                LoginWidgets.PrimaryButton(
                    resolveStringComposable(PlatformStrings.primaryAction),
                    value as () -> Unit,
                    true,
                )
                // The overlay is emitted after the background, both columns and the primary
                // button, so it draws over all of them and dims the whole box.
                if (highlighted) {
                    // Dimmed full-size overlay with a centered progress indicator.
                    Box(
                        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f), RectangleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            // No progress value is passed, so the indeterminate indicator is used
                            // and keeps spinning as long as highlighted stays set.
                            CircularProgressIndicator(
                                Modifier.size(32f.dp),
                                color = ThemeColors.accent,
                                strokeWidth = 2f.dp,
                            )
                            // A 14 dp gap separates the spinner from the busy message, matching
                            // the status box spacing above.
                            Spacer(Modifier.height(14f.dp))
                            Text(
                                resolveStringComposable(PlatformStrings.busyMessage),
                                color = textColor,
                                fontSize = 15.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
