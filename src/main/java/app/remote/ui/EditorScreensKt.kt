/*
 * Compose screens for entering a code and for showing what it was bound to. DraftScreen chooses
 * between them from state.status: a Bound status shows ResultsScreen, and any other status shows
 * DraftEditor. The editor does not hold the draft text itself; the caller owns it, passes it in
 * and receives edits through onDraftChange. The editor derives its hint, an optional perk row and
 * the button's enabled flag from DraftState and the draft, while the results screen lists label
 * and value rows from the binding. NavigationRow is a separate clickable row that uses the same
 * surface color and screenPadding shape.
 */
package app.remote.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.commerce.Bound
import app.commerce.CanBind
import app.commerce.DraftKind
import app.ui.AppButtonDefaults
import app.ui.ThemeColors
import app.ui.TypographyDefaults

/**
 * An 18.dp rounded shape used to clip, fill and outline the outer cards and NavigationRow;
 * innerPadding is the 12.dp variant used for the field, the perk row and the button.
 */
val screenPadding: Shape = RoundedCornerShape(18.dp)

/**
 * Edits flow out through onDraftChange and only appear once the caller passes the new draft back
 * in.
 */
@Composable
fun DraftScreen(state: DraftState, draft: String, onDraftChange: (String) -> Unit, onConfirm: () -> Unit) {
    // Copying status into a local lets the is-check smart-cast it to Bound for the ResultsScreen
    // call.
    val status = state.status
    if (status is Bound) ResultsScreen(status) else DraftEditor(state, draft, onDraftChange, onConfirm)
}

@Composable
fun DraftEditor(state: DraftState, draft: String, onDraftChange: (String) -> Unit, onConfirm: () -> Unit) {
    // Computed once per recomposition and used by both the IME Done action and the button, so the
    // two always agree on whether confirming is allowed.
    val canSubmit = DraftRules.canSubmitDraft(draft, state)
    // Remembered so the same source survives recomposition; its focus state switches the field
    // border to outlineActive while the field is focused.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val codeLabel = localizedString(DraftRules.codeLabel)
    val kind = state.kind
    // Both vals are assigned exactly once in the if/else below, and the compiler checks that every
    // path sets them.
    val hintText: ActionItem; val hintColor: Boolean
    // A non-null kind replaces the default hint with a message for that kind and turns on the
    // green, live-region style; RATE_LIMITED and UNAVAILABLE share one message.
    if (kind != null) {
        hintText = TextRes(
            when (kind) {
                DraftKind.CODE_NOT_FOUND -> 2131690787
                DraftKind.SELF_REFERRAL -> 2131690791
                DraftKind.DISABLED -> 2131690786
                DraftKind.ALREADY_BOUND -> 2131690789
                DraftKind.WINDOW_EXPIRED -> 2131690788
                DraftKind.RATE_LIMITED, DraftKind.UNAVAILABLE -> 2131690790
            }
        )
        hintColor = true
    } else {
        hintText = DraftRules.defaultHint
        hintColor = false
    }
    Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
        // The field is disabled while state.submitting is true, so the draft cannot change during
        // a submission; the keyboard asks for uppercase ASCII without autocorrect, and Done
        // confirms only when canSubmit holds.
        BasicTextField(
            value = draft,
            onValueChange = { onDraftChange(it) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                .background(ThemeColors.backgroundDark, innerPadding)
                .border(1.dp, if (focused) ThemeColors.outlineActive else ThemeColors.outline, innerPadding)
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .semantics { contentDescription = codeLabel },
            enabled = !state.submitting,
            textStyle = TextStyle(color = ThemeColors.foregroundLight, fontSize = 20.sp, letterSpacing = 3.sp),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { if (canSubmit) onConfirm() }),
            singleLine = true,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(ThemeColors.accentTeal),
        )
        // When hintColor is true the hint is a polite live region, so accessibility services
        // announce a newly shown message without interrupting current speech.
        Text(
            text = hintText.resolve(),
            color = if (hintColor) ThemeColors.accentGreen else ThemeColors.foregroundDark,
            fontSize = 13.sp,
            lineHeight = 20.sp,
            modifier = Modifier.padding(start = 4.dp, top = 10.dp, end = 4.dp)
                .semantics { if (hintColor) liveRegion = LiveRegionMode.Polite },
        )
        // Yields a value only when status is CanBind and its perk is offered with a positive day
        // count; for example, an offered perk with days = 0 gives null and no row. The day count
        // serves as both the plural quantity and its format argument.
        val perkInfo = (state.status as? CanBind)?.let { it.perk }
            ?.takeIf { it.offered && it.days > 0 }
            ?.let { perk ->
                PerkInfo(
                    TextRes(2131690794),
                    PluralText(listOf(perk.days), 2131558422, perk.days),
                )
            }
        // The spacer sits inside the null check, so no gap is left when there is no perk.
        if (perkInfo != null) {
            Spacer(Modifier.height(18.dp))
            Row(
                modifier = Modifier.fillMaxWidth().background(ThemeColors.backgroundDark, innerPadding)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "\u2726", color = ThemeColors.accentTeal, fontSize = 15.sp)
                Spacer(Modifier.width(10.dp))
                Text(text = localizedString(perkInfo.title), color = ThemeColors.foregroundLight, fontSize = 15.sp)
                // Separate Texts let the title and the amount take different colors, and this
                // single space keeps them apart.
                Text(text = " ", fontSize = 15.sp)
                Text(text = localizedString(perkInfo.amount), color = ThemeColors.accentTeal, fontSize = 15.sp)
            }
        }
        Spacer(Modifier.height(28.dp))
        // onConfirm is wired directly, with enabled = canSubmit blocking clicks; primaryBorder
        // also receives canSubmit so the border follows the same state.
        Button(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
            enabled = canSubmit,
            shape = innerPadding,
            colors = AppButtonDefaults.primaryColors(),
            border = AppButtonDefaults.primaryBorder(canSubmit),
        ) {
            Text(
                text = "",
                color = ThemeColors.keyBarText,
                fontSize = TypographyDefaults.typography.bodyLarge.fontSize,
            )
        }
    }
}

@Composable
fun ResultsScreen(bound: Bound) {
    val binding = bound.binding
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Header card that centers the badge above the bound title on the screenPadding
        // background.
        Column(
            modifier = Modifier.fillMaxWidth().background(ThemeColors.backgroundDark, screenPadding)
                .padding(horizontal = 18.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ResultBadge()
            Spacer(Modifier.height(14.dp))
            Text(
                text = localizedString(DraftRules.boundTitle),
                color = ThemeColors.foregroundLight,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Clipping to screenPadding keeps the dividers and the row content inside the rounded
        // corners.
        Column(
            modifier = Modifier.fillMaxWidth().clip(screenPadding).background(ThemeColors.backgroundDark, screenPadding),
        ) {
            // The partner and code rows are always present, and the highlighted perk row is added
            // only when perkDays > 0, so the list holds either two or three rows.
            val rows = buildList {
                add(ResultRow(TextRes(2131690792), LiteralText(binding.partnerName), false))
                add(ResultRow(DraftRules.codeLabel, LiteralText(binding.code), false))
                val perkDays = binding.perkDays
                if (perkDays > 0) {
                    add(
                        ResultRow(
                            TextRes(2131690795),
                            PluralText(listOf(perkDays), 2131558423, perkDays),
                            true,
                        )
                    )
                }
            }
            // Dividers are drawn only before rows with index > 0, so none appears above the first
            // row or below the last.
            rows.forEachIndexed { index, row ->
                if (index > 0) HorizontalDivider(color = ThemeColors.outline)
                // mergeDescendants turns each label and value pair into one accessibility node
                // that is read together.
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .padding(horizontal = 16.dp, vertical = 13.dp)
                        .semantics(mergeDescendants = true) {},
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = row.label.resolve(),
                        color = ThemeColors.foregroundLight,
                        fontSize = 15.sp,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the value the width left after the label and spacer,
                    // aligned to the end and cut to one line with an ellipsis; highlighted rows
                    // use accentTeal instead of accentBlue.
                    Text(
                        text = row.value.resolve(),
                        color = if (row.highlighted) ThemeColors.accentTeal else ThemeColors.accentBlue,
                        fontSize = 15.sp,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// Badge drawn above the result title
@Composable
private fun ResultBadge() {
    // drawCircle with no radius or center fills the 52.dp canvas, using half its shorter side as
    // the radius and its center as the center.
    Canvas(modifier = Modifier.size(52.dp)) {
        drawCircle(color = ThemeColors.accentTeal)
    }
}

/**
 * The whole row is one click target with the Button role, and its border turns outlineActive when
 * row.highlighted is true.
 */
@Composable
fun NavigationRow(row: RowState, onOpen: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(screenPadding)
            .background(ThemeColors.backgroundDark, screenPadding)
            .border(1.dp, if (row.highlighted) ThemeColors.outlineActive else ThemeColors.outline, screenPadding)
            .clickable(role = Role.Button, onClick = onOpen)
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = row.title.resolve(),
            color = ThemeColors.foregroundLight,
            fontSize = 16.sp,
            maxLines = 1,
        )
        Spacer(Modifier.width(12.dp))
        // The value takes the space between the title and the chevron, ends at the right edge and
        // is truncated with an ellipsis.
        Text(
            text = row.value.resolve(),
            color = ThemeColors.accentBlue,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.width(10.dp))
        SettingsIcon(BannerIconKind.CHEVRON, ThemeColors.foregroundDark, 13)
    }
}

val innerPadding: Shape = RoundedCornerShape(12.dp)
