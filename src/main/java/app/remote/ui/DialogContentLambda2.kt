/*
 * Renders one of eleven pieces of dialog or settings content, chosen by index. The pieces are a
 * link text, a permission status message, several buttons, a scrolling message column with error
 * and progress rows, two option lists, a settings header row, a flow-row slot pair and a move
 * button. The host builds a DialogContentLambda2 with the captured and extra values that match the
 * index. It then calls Content from a layout slot, and Content reads those fields and the scope
 * and emits composables. Click handlers are remembered objects keyed on the values they capture,
 * so they survive recomposition until those inputs change.
 */
package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import common.ClickLambda
import components.ButtonStyle
import components.DialogParts
import components.Locals
import components.Palette
import components.RowModifierFactory
import files.MoveLambda
import files.MoveState
import kotlinx.coroutines.CoroutineScope
import selection.SelectLambda

/**
 * Composable content shared by several dialogs and list items; [index] selects which one runs.
 */
class DialogContentLambda2(
    @JvmField val captured: Any?,
    @JvmField val index: Int,
    @JvmField val extra: Any?,
) {
    /**
     * Each branch casts captured, extra and [scope] to its own types, so pairing an index with the
     * wrong captured or extra value throws ClassCastException. The scope is the LazyItemScope,
     * RowScope, ColumnScope or FlowRowScope of the slot the content fills.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    fun Content(scope: Any?) {
        // Indices 0 through 9 pick their own branches; any other value, including a negative one,
        // falls to the move button in else.
        when (index) {
            0 -> {
                // The captured UiText is resolved with argument 0 and drawn at 13 sp in the link
                // colour.
                val text = (captured as UiText).resolve(0)
                val color = LinkStyle.color
                // extra supplies the shape handed to LinkStyle.modifier, together with two false
                // flags and the click handler.
                val focus = extra as RoundedCornerShape
                // One ClickLambda is remembered, so later passes keep the same handler instance.
                val onClick = remember { ClickLambda(7) }
                Text(text, LinkStyle.modifier(focus, false, false, onClick as () -> Unit), color = color, fontSize = 13.sp)
            }

            1 -> {
                val actions = extra as SettingsActions
                val permissionState = captured as PermissionState
                val blockedBy = permissionState.blockedBy
                // blockedBy takes precedence, so when it is non-null the status text is not drawn
                // even if status is also set.
                if (blockedBy != null) {
                    // A new actions value gets a new MessageEffectLambda.
                    val effect = remember(actions) { MessageEffectLambda(actions, null, 0) }
                    // Only blockedBy is a key, so the effect restarts when blockedBy changes; a
                    // changed actions alone leaves the running effect in place.
                    LaunchedEffect(blockedBy, block = effect as suspend CoroutineScope.() -> Unit)
                    // In the blocked case this footer is the only thing drawn.
                    ItemDecorations.footer(0)
                } else {
                    val status = permissionState.status
                    // When blockedBy and status are both null, nothing is drawn.
                    if (status != null) {
                        // The status is converted with toInt and passed as the single format
                        // argument of the resource text resolved below.
                        val statusValue = status.toInt()
                        SettingsTexts.defaultText
                        val text = UiTexts.resolve(ResourceText(2131689776, listOf(statusValue)))
                        Text(
                            text,
                            Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 12.dp),
                            color = Palette.accent,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            2 -> {
                val actionText = DialogTexts.actionText
                // The fifth argument is the negation of inProgress, so it is true only while no
                // operation is running; captured is the click handler.
                DialogParts.button(
                    UiTexts.resolve(actionText),
                    captured as () -> Unit,
                    null,
                    null,
                    !(extra as ActionDialogState).inProgress,
                    false,
                    0,
                )
            }

            3 -> {
                val dialogState = captured as ActionDialogState
                val messages = extra as DialogMessages
                // The column scrolls vertically, so a long message list stays reachable; children
                // are spaced 6 dp apart and start-aligned.
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Children appear in a fixed order: header title, each message line, the
                    // optional error, then the optional progress row.
                    DialogParts.text(dialogState.header.title, null, Palette.primaryText)
                    // An empty lines list draws no message rows.
                    for (line in messages.lines as List<UiText>) {
                        DialogParts.text(line.resolve(0))
                    }
                    val validationMessage = dialogState.error
                    // The error text appears only for a non-null error.
                    if (validationMessage != null) {
                        val errorMessage = validationMessage.resolve(0)
                        // The semantics lambda is created once and then reused.
                        val semantics = remember { SemanticsLambda(4) }
                        Text(
                            errorMessage,
                            Modifier.semantics(mergeDescendants = false, properties = semantics as SemanticsPropertyReceiver.() -> Unit),
                            color = Palette.errorText,
                            fontSize = 13.sp,
                        )
                    }
                    // The progress row exists only while inProgress.
                    if (dialogState.inProgress) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val accent = Palette.accent
                            // The 14 dp spinner and the text beside it share the accent colour
                            // read once for the row.
                            CircularProgressIndicator(Modifier.size(14.dp), color = accent, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            val progressText = DialogTexts.progressText
                            Text(UiTexts.resolve(progressText), color = accent, fontSize = 13.sp)
                        }
                    }
                }
            }

            4 -> {
                val onSelect = extra as Function1<*, *>
                val listState = captured as OptionListState
                // A change of either listState or onSelect rebuilds the list content.
                val content = remember(listState, onSelect) { ListContentLambda(listState, 11, onSelect) }
                // heightIn caps the list at 420 dp, so longer option lists scroll within that
                // height instead of growing the dialog.
                LazyColumn(
                    Modifier.fillMaxWidth().heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    content = content as LazyListScope.() -> Unit,
                )
            }

            5 -> {
                val selected = captured as OptionItem
                val onSelect = extra as Function1<*, *>
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    // Every entry in OptionItems.all gets a row, and the selected one is matched
                    // by identity (===) rather than equals, so an equal but distinct instance is
                    // not marked.
                    for (option in OptionItems.all as List<OptionItem>) {
                        val background = Modifier.fillMaxWidth().background(
                            if (option === selected) Palette.selectedBackground else Color.Transparent,
                            RoundedCornerShape(12.dp),
                        )
                        // The selected row is not clickable, so tapping the current choice does
                        // nothing.
                        val enabled = option !== selected
                        // Keying on onSelect and option gives each row its own SelectLambda, which
                        // is kept across recompositions.
                        val onClick = remember(onSelect, option) { SelectLambda(onSelect, 16, option) }
                        val clickable = background.clickable(enabled = enabled, onClick = onClick as () -> Unit)
                        // The same 14 is used for both padding axes.
                        Row(clickable.padding(horizontal = 14.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                            val label = UiTexts.resolve(OptionTexts.labelOf(option))
                            // weight with fill true lets the label take the remaining width,
                            // pushing the marker to the row's end.
                            Text(label, Modifier.weight(1.0f, true), color = Palette.primaryText, fontSize = 15.sp, fontWeight = FontWeight.Normal)
                            // The marker is drawn only on the selected row.
                            if (option === selected) {
                                Text(stringResource(2131690989), color = Palette.secondaryText, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }

            6 -> {
                // All layout for this branch is delegated, and extra is the callback handed to the
                // info section.
                SettingsSections.infoSection(captured as InfoState, extra as () -> Unit)
            }

            7 -> {
                Locals.rowStyle
                // The modifier goes through composed, so RowModifierFactory runs in composition
                // for each element that uses it.
                val styledModifier = Modifier.fillMaxWidth().composed(factory = RowModifierFactory(0) as @Composable Modifier.() -> Modifier)
                val items = captured as ArrayList<*>
                val onAction = extra as (() -> Unit)?
                Row(styledModifier, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(2131689814),
                        Modifier.weight(1.0f, true),
                        color = SettingsSections.titleColor,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // items.size is both the plural quantity and the format argument; for example,
                    // 3 items selects the plural form for 3 and inserts 3.
                    Text(
                        pluralStringResource(2131558403, items.size, items.size),
                        color = SettingsSections.subtitleColor,
                        fontSize = 13.sp,
                    )
                    // A null onAction drops both the 6 dp spacer and the button, leaving the
                    // title and count in the row.
                    if (onAction != null) {
                        Spacer(Modifier.width(6.dp))
                        SettingsSections.actionButton(onAction)
                    }
                }
            }

            8 -> {
                val resetSettings = captured as () -> Unit
                val resetSettingsContent = stringResource(2131690612)
                // uiState is passed to ConfirmLambda but is not a remember key, so a new
                // MutableState does not rebuild the handler while resetSettings stays the same.
                val uiState = extra as MutableState<*>
                // A new ConfirmLambda is built when resetSettings changes; otherwise the stored
                // one is reused.
                val resetSettingsFunc = remember(resetSettings) { ConfirmLambda(resetSettings, uiState, 8) }
                // The reset button uses the DANGER style, and its fifth argument is fixed at
                // false, unlike the progress-driven value in branch 2.
                DialogParts.button(resetSettingsContent, resetSettingsFunc as () -> Unit, null, ButtonStyle.DANGER, false, false, 0)
            }

            9 -> {
                // Only this branch uses scope; leading and extra both run in the same
                // FlowRowScope, so they add items to one flow row.
                val flowScope = scope as FlowRowScope
                val leading = captured as (@Composable FlowRowScope.() -> Unit)?
                // leading is optional, so a null one is skipped; extra is always invoked
                // afterwards.
                if (leading != null) {
                    leading.invoke(flowScope)
                }
                (extra as @Composable FlowRowScope.() -> Unit).invoke(flowScope)
            }

            else -> {
                val moveState = extra as MoveState
                val onMove = captured as Function1<*, *>
                // The label comes from a string resource, and the button uses the PRIMARY style.
                val moveLabel = stringResource(2131689708)
                // A change of either onMove or moveState rebuilds MoveLambda.
                val moveFunc = remember(onMove, moveState) { MoveLambda(onMove, moveState, 1) }
                // Pressing the button invokes the remembered MoveLambda built from onMove and
                // moveState.
                DialogParts.button(moveLabel, moveFunc as () -> Unit, null, ButtonStyle.PRIMARY, false, false, 0)
            }
        }
    }
}
