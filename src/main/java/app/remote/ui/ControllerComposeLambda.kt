/*
 * Draws the content slots of the controller, pairing, session history, subscription and compliance
 * screens as Compose content lambdas that take (p1, Composer, change flags). One class serves many
 * slots: caseIndex, fixed at construction, picks which body invoke runs. The three capture fields
 * carry that body's inputs and are cast to the types the chosen case expects. Each body first
 * tests the change flags and skips when nothing changed; otherwise it builds layout nodes through
 * the composer and keeps click handlers and semantics blocks in remembered slots, so recomposition
 * reuses them. The group and node start and end calls in a body must stay paired for the
 * composer's slot table to remain consistent.
 */
package app.remote.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.reminder.SemanticsBlock
import compliance.ComplianceItems
import pairing.PairingCodeState
import pairing.PairingShapes
import pairing.PairingTexts
import pairing.PairingViewModel
import pairing.ScannerActive
import pairing.ScannerUiState
import scanner.ScannerViews
import sessionlist.SessionClickAction
import sessions.SessionRecord
import sessions.SessionsState
import sessionsheet.HeadingSemantics
import settings.ContextStateAction
import settings.StateAction
import app.commerce.MobileSubscriptionItem
import app.commerce.MobileSubscriptionPresentation
import subscription.SubscriptionStatus
import theme.ButtonStyles
import theme.ButtonTone
import theme.Dialogs
import theme.MenuLabels
import theme.Palette
import java.time.Instant
import java.time.ZoneId

/**
 * Composable content lambdas of the controller screens; [caseIndex] selects which body runs.
 */
class ControllerComposeLambda : Function3<Any?, Any?, Any?, Unit> {
    /**
     * Chooses the body that invoke runs. Values 0 to 8 run inline in invoke, and 9 to 17 go to the
     * private render methods. Any other value falls to the dropdown-menu body at the end of
     * invoke.
     */
    @JvmField
    val caseIndex: Int

    /**
     * The three captures are untyped, and what they hold depends on caseIndex. A body casts them
     * only when it runs, so a capture of the wrong type fails with ClassCastException on the first
     * composition of that body, not at construction.
     */
    @JvmField
    val firstCapture: Any?

    @JvmField
    val secondCapture: Any?

    @JvmField
    val thirdCapture: Any?

    constructor(firstCapture: Any?, secondCapture: Any?, thirdCapture: Any?, caseIndex: Int) {
        // Stores the captures in the order given. The caller must match each one to the cast that
        // the body chosen by caseIndex applies to it.
        this.caseIndex = caseIndex
        this.firstCapture = firstCapture
        this.secondCapture = secondCapture
        this.thirdCapture = thirdCapture
    }

    /**
     * The MutableState parameter comes second in the list but is stored in thirdCapture, and the
     * third argument goes to secondCapture. Argument order therefore differs from field order for
     * callers of this overload.
     */
    constructor(firstCapture: Any?, thirdCapture: MutableState, secondCapture: Any?, caseIndex: Int) {
        this.caseIndex = caseIndex
        this.firstCapture = firstCapture
        this.thirdCapture = thirdCapture
        this.secondCapture = secondCapture
    }

    /**
     * Fixes caseIndex to 8, the text-input body. That body reads firstCapture as the input-state
     * holder, secondCapture as the view model and thirdCapture as the text state, which is the
     * order these assignments set up.
     */
    constructor(thirdCapture: MutableState, viewModel: ControllerViewModel, firstCapture: MutableState) {
        this.caseIndex = 8
        this.thirdCapture = thirdCapture
        this.secondCapture = viewModel
        this.firstCapture = firstCapture
    }

    /**
     * Case 9 draws one controller list row. The ControllerItem comes from firstCapture, and the
     * click handler is a ViewModelStateAction built from the view model in secondCapture and the
     * MutableState in thirdCapture.
     */
    private fun renderItem(p1: Any?, p2: Any?, p3: Any?) {
        val composer = p2 as Composer
        val changed = (p3 as Number).toInt()
        val viewModel = secondCapture as ControllerViewModel
        // 0x11 keeps bits 0 and 4, and the value is 16 only when bit 4 is set and bit 0 is clear.
        // Only then, and only if composer.skipping is true, composer.skipToGroupEnd() runs in place of the body.
        // Every case in this file starts with this same test.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val item = firstCapture as ControllerItem
            // The replace group with a fixed key brackets the remembered handler, so the slot read
            // here is the one this same code wrote on the previous composition.
            composer.startReplaceGroup(930344450)
            val viewModelChanged = composer.changedInstance(viewModel)
            val state = thirdCapture as MutableState
            var action = composer.rememberedValue()
            // The cached object read by composer.rememberedValue() is reused. A new action is built and stored
            // with updateRememberedValue only when the view model changed or the slot still holds the emptyValue
            // marker.
            if (viewModelChanged || action === Composer.Empty) {
                action = ViewModelStateAction(viewModel, state, 9)
                composer.updateRememberedValue(action)
            }
            // The handler is the same object between compositions unless the view model instance
            // changed, so ItemRow sees an equal lambda and can skip its own work.
            val onClick = action as Function0<*>
            composer.endReplaceGroup()
            // Passes 0 as the change flags, so ItemRow compares its own arguments instead of
            // trusting state from this caller.
            ControllerSections.ItemRow(item, onClick, composer, 0)
        }
    }

    /**
     * Case 10 draws a list of label/value rows from firstCapture, followed by two buttons. The
     * button contents come from ActionContentLambda wrapping the handlers in secondCapture and
     * thirdCapture. The buttons are stacked or placed side by side depending on the font scale.
     */
    private fun renderSheetActions(p1: Any?, p2: Any?, p3: Any?) {
        val composer = p2 as Composer
        val changed = (p3 as Number).toInt()
        if ((changed and 0x11) != 16 || !composer.skipping) {
            composer.startReplaceGroup(-1253761185)
            // firstCapture must be an ArrayList whose elements are SheetRow. An empty list draws
            // no rows, and the method goes straight to the buttons.
            val rows = firstCapture as ArrayList<*>
            val baseModifier = Modifier
            val rowScope = RowScopeInstance
            for (element in rows) {
                val row = element as SheetRow
                // Each row fills the width and is at least 44 dp tall, even when its text is
                // shorter than that.
                val rowModifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                composer.startReplaceGroup(271258754)
                // This semantics block has no key, so it is built the first time this group runs
                // at a given position and then reused. Rows later in the loop get their own slots
                // by position.
                var semantics = composer.rememberedValue()
                if (semantics === Composer.Empty) {
                    semantics = SemanticsAction(25)
                    composer.updateRememberedValue(semantics)
                }
                val rowSemantics = semantics as Function1<*, *>
                composer.endReplaceGroup()
                // The true argument is the merge flag of Modifier.semantics, so accessibility
                // services read the label and value Texts inside this row as one element.
                val mergedModifier = rowModifier.semantics(true, rowSemantics)
                val centerVertically = Alignment.CenterVertically
                // Children start at the left and are centred vertically, so label and value line
                // up on their centres whatever their heights.
                val rowPolicy = rowMeasurePolicy(Arrangement.Start, centerVertically, composer, 48)
                val compositeKeyHash = composer.compositeKeyHash
                val localMap = composer.currentCompositionLocalMap
                val nodeModifier = composer.materializeModifier(mergedModifier)
                val nodeFactory = ComposeUiNode.Constructor
                // Every node in this file is built with the same steps in this order: startReusableNode, then
                // createNode(nodeFactory) or useNode depending on composer.inserting, then the Updater setters for policy,
                // local map, key hash and modifier. Each node is closed by exactly one endNode(), so
                // keep startReusableNode and endNode paired.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(nodeFactory)
                } else {
                    composer.useNode()
                }
                // Measure policy and composition locals are set through Updater, which writes them
                // to the node only when the value differs from the one it holds.
                Updater<ComposeUiNode>(composer).set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                // The key hash is written to the node when the node is new or when the hash stored
                // in the slot differs. This skips re-applying an unchanged value on recomposition.
                if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                    composer.updateRememberedValue(compositeKeyHash)
                    composer.apply(compositeKeyHash, setCompositeKeyHash)
                }
                Updater<ComposeUiNode>(composer).set(nodeModifier, ComposeUiNode.SetModifier)
                // The label is resolved with asString, while the value below goes through
                // UiTexts.resolve. Both yield the String that Text draws.
                val label = row.label.asString(0, composer)
                val textColor = Palette.textPrimary
                val fontSize = 16.sp
                // The label gets weight 1 with fill true, so it takes all the width the value does
                // not need and pushes the value to the right edge.
                Text(label, rowScope.weight(baseModifier, 1.0f, true), textColor, fontSize, null, null, null, 0L, null,
                        null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131056)
                // The value uses the same colour and 16 sp size as the label, in medium weight,
                // and takes its natural width.
                Text(UiTexts.resolve(row.value, composer), null, textColor, 16.sp, null, FontWeight.Medium, null, 0L,
                        null, null, 0L, 0, false, 0, 0, null, null, composer, 200064, 0, 131026)
                composer.endNode()
            }
            composer.endReplaceGroup()
            // Both button contents are remembered under fixed keys. Whichever layout branch runs
            // below invokes the same two lambda objects, with a modifier that suits that branch.
            val secondaryButton = rememberComposableLambda(1951831480, true, ActionContentLambda(secondCapture as Function0<*>, 7), composer)
            val primaryButton = rememberComposableLambda(344736435, true, ActionContentLambda(thirdCapture as Function0<*>, 8), composer)
            // Large font scales stack the buttons vertically instead of side by side.
            if ((composer.consume(LocalDensity) as Density).fontScale >= 1.3f) {
                // For example, a fontScale of 1.5 takes this column branch, where both buttons
                // fill the width 8 dp apart. A fontScale of 1.0 takes the row branch.
                composer.startReplaceGroup(-210776557)
                val fillWidth = Modifier.fillMaxWidth()
                val columnPolicy = columnMeasurePolicy(Arrangement.spacedBy(8.dp), Alignment.Start, composer, 6)
                val compositeKeyHash = composer.compositeKeyHash
                val localMap = composer.currentCompositionLocalMap
                val nodeModifier = composer.materializeModifier(fillWidth)
                val nodeFactory = ComposeUiNode.Constructor
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(nodeFactory)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                    composer.updateRememberedValue(compositeKeyHash)
                    composer.apply(compositeKeyHash, setCompositeKeyHash)
                }
                Updater<ComposeUiNode>(composer).set(nodeModifier, ComposeUiNode.SetModifier)
                // Both buttons receive fillWidth, so in this column they stack at full width with
                // the secondary button above the primary one.
                secondaryButton.invoke(fillWidth, composer, 54)
                primaryButton.invoke(fillWidth, composer, 54)
                composer.endNode()
                composer.endReplaceGroup()
            } else {
                // In the row branch, each button gets weight 1 inside a row with 12 dp spacing, so
                // the two split the width left after the gap equally.
                composer.startReplaceGroup(-1253718489)
                val fillWidth = Modifier.fillMaxWidth()
                val rowPolicy = rowMeasurePolicy(Arrangement.spacedBy(12.dp), Alignment.Top, composer, 6)
                val compositeKeyHash = composer.compositeKeyHash
                val localMap = composer.currentCompositionLocalMap
                val nodeModifier = composer.materializeModifier(fillWidth)
                val nodeFactory = ComposeUiNode.Constructor
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(nodeFactory)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                    composer.updateRememberedValue(compositeKeyHash)
                    composer.apply(compositeKeyHash, setCompositeKeyHash)
                }
                Updater<ComposeUiNode>(composer).set(nodeModifier, ComposeUiNode.SetModifier)
                secondaryButton.invoke(rowScope.weight(baseModifier, 1.0f, true), composer, 48)
                primaryButton.invoke(rowScope.weight(baseModifier, 1.0f, true), composer, 48)
                composer.endNode()
                composer.endReplaceGroup()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Case 11 draws the subscription section from the MobileSubscriptionPresentation in
     * firstCapture: a spinner while loading, an optional notice, one block per item, an optional
     * distribution-channel notice and a refresh button. secondCapture is the refresh callback, and
     * thirdCapture holds an override notice.
     */
    private fun renderSubscriptions(p1: Any?, p2: Any?, p3: Any?) {
        val composer = p2 as Composer
        val changed = (p3 as Number).toInt()
        val onRefresh = secondCapture as Function0<*>
        val noticeState = thirdCapture as MutableState
        val presentation = firstCapture as MobileSubscriptionPresentation
        if ((changed and 0x11) != 16 || !composer.skipping) {
            composer.startReplaceGroup(1265756958)
            val status = presentation.status
            val baseModifier = Modifier
            // The spinner appears only in LOADING status. The same status also disables the
            // refresh button further down.
            if (status == SubscriptionStatus.LOADING) {
                val indicatorModifier = baseModifier.padding(20.dp).size(24.dp)
                // The spinner is 24 dp with 20 dp padding and uses the settings accent colour.
                CircularProgressIndicator(2f, 0, 438, 24, SettingsStyle.accentColor, 0L, indicatorModifier, composer)
            }
            composer.endReplaceGroup()
            // A non-null UiText in noticeState takes priority over presentation.statusMessage.
            // When both are null, no notice is drawn.
            var notice = noticeState.value as UiText?
            if (notice == null) {
                notice = presentation.statusMessage
            }
            // The optional notice has its own replace group, so adding or removing it does not
            // shift the slots of the item blocks that follow.
            composer.startReplaceGroup(1265765255)
            val emptyValue = Composer.Empty
            if (notice != null) {
                val noticeText = notice.asString(0, composer)
                val noticeColor = SettingsStyle.mutedTextColor
                val fontSize = 14.sp
                val noticeModifier = baseModifier.padding(20.dp, 12.dp)
                composer.startReplaceGroup(-989018389)
                var semantics = composer.rememberedValue()
                // The notice semantics block has no key and is built once per slot.
                if (semantics === emptyValue) {
                    semantics = SemanticsAction(26)
                    composer.updateRememberedValue(semantics)
                }
                val noticeSemantics = semantics as Function1<*, *>
                composer.endReplaceGroup()
                Text(noticeText, noticeModifier.semantics(false, noticeSemantics), noticeColor, fontSize, null,
                        null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131056)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1265773495)
            // Items are drawn in list order with a divider before every item except the first. For
            // example, three items get dividers before indices 1 and 2, and an empty list draws
            // nothing here.
            presentation.items.forEachIndexed { index, item ->
                composer.startReplaceGroup(1265773574)
                if (index > 0) {
                    SettingsStyle.SettingsDivider(0, composer)
                }
                composer.endReplaceGroup()
                val fillWidth = Modifier.fillMaxWidth()
                val itemModifier = fillWidth.padding(20.dp)
                // Each item block is a column with 8 dp between children and 20 dp padding on
                // every side.
                val columnPolicy = columnMeasurePolicy(Arrangement.spacedBy(8.dp), Alignment.Start, composer, 6)
                val compositeKeyHash = composer.compositeKeyHash
                val localMap = composer.currentCompositionLocalMap
                val nodeModifier = composer.materializeModifier(itemModifier)
                val nodeFactory = ComposeUiNode.Constructor
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(nodeFactory)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                    composer.updateRememberedValue(compositeKeyHash)
                    composer.apply(compositeKeyHash, setCompositeKeyHash)
                }
                Updater<ComposeUiNode>(composer).set(nodeModifier, ComposeUiNode.SetModifier)
                // BoxWithConstraints passes the block's width constraints to ItemContentLambda for
                // this item, which draws the block's first line.
                BoxWithConstraints(fillWidth, null, rememberComposableLambda(-1991481843, true, ItemContentLambda(6, item), composer), composer, 3078, 6)
                // The title is drawn in the muted colour, and the detail below it in the value
                // colour, both at 14 sp.
                val titleText = UiTexts.resolve(item.title, composer)
                val mutedColor = SettingsStyle.mutedTextColor
                Text(titleText, null, mutedColor, 14.sp, null, null, null, 0L, null, null, 0L, 0, false, 0,
                        0, null, null, composer, 3456, 0, 131058)
                Text(UiTexts.resolve(item.detail, composer), null, SettingsStyle.valueTextColor, 14.sp, null,
                        null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131058)
                // A null note leaves the block with just the boxed content, title and detail.
                val note = item.note
                composer.startReplaceGroup(946835749)
                if (note != null) {
                    Text(note.asString(0, composer), null, mutedColor, 14.sp, null, null, null, 0L, null,
                            null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131058)
                }
                composer.endReplaceGroup()
                composer.endNode()
            }
            composer.endReplaceGroup()
            // The channel notice depends on DistributionChannel.current(). Ordinal 0 shows the
            // notice when a qualifying subscription exists, and ordinal 1 shows it
            // unconditionally. Any other ordinal throws NoWhenBranchMatchedException during
            // composition.
            val channel = DistributionChannel.current()
            val subscriptions = presentation.subscriptions
            val channelNotice: ResourceText? = when (channel.ordinal) {
                0 -> {
                    val candidate = ResourceText(2131689636)
                    // Only shown while a subscription that is neither excluded nor turned off exists.
                    if (subscriptions.any { subscription ->
                            !MobileSubscriptionPresentation.isExcludedProduct(subscription.productId) &&
                                    subscription.autoRenewing != false
                        }) {
                        // For example, a subscription with autoRenewing null and a product that is
                        // not excluded qualifies, because the test is against false rather than
                        // for true. One with autoRenewing false does not qualify, and neither does
                        // an empty list.
                        candidate
                    } else {
                        null
                    }
                }
                1 -> ResourceText(2131689636)
                else -> throw NoWhenBranchMatchedException()
            }
            // The channel notice has its own replace group so that it can appear or disappear
            // without moving the refresh button's slots.
            composer.startReplaceGroup(1265819271)
            if (channelNotice != null) {
                val channelText = UiTexts.resolve(channelNotice, composer)
                val channelColor = SettingsStyle.mutedTextColor
                val fontSize = 14.sp
                Text(channelText, baseModifier.padding(20.dp, 8.dp), channelColor, fontSize, null, null, null, 0L, null,
                        null, 0L, 0, false, 0, 0, null, null, composer, 3504, 0, 131056)
            }
            composer.endReplaceGroup()
            // enabled is false in LOADING, so the button cannot be pressed while the spinner above
            // is showing.
            val enabled = presentation.status != SubscriptionStatus.LOADING
            val buttonModifier = baseModifier.padding(horizontal = 12.dp).heightIn(min = 48.dp)
            composer.startReplaceGroup(1265829895)
            // The refresh handler is rebuilt when onRefresh changes by equality. noticeState is
            // not part of the key, so the handler keeps the state object it was built with.
            val refreshChanged = composer.changed(onRefresh)
            var refreshAction = composer.rememberedValue()
            if (refreshChanged || refreshAction === emptyValue) {
                refreshAction = DismissingAction(onRefresh, noticeState, 2)
                composer.updateRememberedValue(refreshAction)
            }
            val onClick = refreshAction as Function0<*>
            composer.endReplaceGroup()
            // The button label comes from ItemContentLambda applied to the whole presentation,
            // remembered under a fixed key.
            Button(onClick, buttonModifier, enabled, null, null, null, null,
                    rememberComposableLambda(-442669213, true, ItemContentLambda(7, presentation), composer), composer, 48, 1016)
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Case 12 draws three link rows with resource labels. The first two rows act on the dialog
     * state in thirdCapture. The third row combines the Context in firstCapture with the
     * MutableState in secondCapture.
     */
    private fun renderComplianceLinks(p1: Any?, p2: Any?, p3: Any?) {
        val composer = p2 as Composer
        val changed = (p3 as Number).toInt()
        val context = firstCapture as Context
        val dialogState = thirdCapture as MutableState
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val firstLabel = stringResource(2131690629, composer)
            composer.startReplaceGroup(1583793617)
            // The first two handlers have no key and are built once per slot, so each keeps the
            // dialogState it saw when the slot was first filled.
            var firstAction = composer.rememberedValue()
            val emptyValue = Composer.Empty
            if (firstAction === emptyValue) {
                firstAction = StateToggleAction(22, dialogState)
                composer.updateRememberedValue(firstAction)
            }
            val onFirstClick = firstAction as Function0<*>
            composer.endReplaceGroup()
            // The first two rows pass null as their second argument. The third row passes a link
            // string there.
            ComplianceItems.LinkRow(firstLabel, null, onFirstClick, composer, 432)
            val secondLabel = stringResource(2131690648, composer)
            composer.startReplaceGroup(1583797647)
            var secondAction = composer.rememberedValue()
            if (secondAction === emptyValue) {
                secondAction = StateToggleAction(23, dialogState)
                composer.updateRememberedValue(secondAction)
            }
            val onSecondClick = secondAction as Function0<*>
            composer.endReplaceGroup()
            ComplianceItems.LinkRow(secondLabel, null, onSecondClick, composer, 432)
            val deletionLabel = stringResource(2131690618, composer)
            composer.startReplaceGroup(1583802712)
            // changedInstance compares by identity, so passing a different Context instance
            // rebuilds the third handler even if it is equal to the old one.
            val contextChanged = composer.changedInstance(context)
            val deletionState = secondCapture as MutableState
            var deletionAction = composer.rememberedValue()
            if (contextChanged || deletionAction === emptyValue) {
                deletionAction = ContextStateAction(context, deletionState, 1)
                composer.updateRememberedValue(deletionAction)
            }
            val onDeletionClick = deletionAction as Function0<*>
            composer.endReplaceGroup()
            ComplianceItems.LinkRow(deletionLabel, "app.example/account-deletion/", onDeletionClick, composer, 48)
        }
    }

    /**
     * Case 13 draws one link row. The link string comes from firstCapture, and the handler
     * combines the Context in secondCapture with the MutableState in thirdCapture. The handler is
     * rebuilt when the Context instance changes.
     */
    private fun renderComplianceLink(p1: Any?, p2: Any?, p3: Any?) {
        val composer = p2 as Composer
        val changed = (p3 as Number).toInt()
        val context = secondCapture as Context
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val label = stringResource(2131690622, composer)
            val link = firstCapture as String
            composer.startReplaceGroup(1819739537)
            val contextChanged = composer.changedInstance(context)
            val dialogState = thirdCapture as MutableState
            var action = composer.rememberedValue()
            if (contextChanged || action === Composer.Empty) {
                // The ContextStateAction here is built with a different selector from the one in
                // renderComplianceLinks, even though both take a Context and a state.
                action = ContextStateAction(context, dialogState, 2)
                composer.updateRememberedValue(action)
            }
            val onClick = action as Function0<*>
            composer.endReplaceGroup()
            ComplianceItems.LinkRow(label, link, onClick, composer, 0)
        }
    }

    /**
     * Case 14 acts as a text-field decoration box. p1 is the inner field composable, drawn in a
     * top-start Box over a placeholder that is shown while the text in firstCapture is empty.
     * secondCapture is the placeholder text, and thirdCapture is the base TextStyle, recoloured to
     * Palette.textMuted for the placeholder.
     */
    @Suppress("UNCHECKED_CAST")
    private fun renderInnerField(p1: Any?, p2: Any?, p3: Any?) {
        val innerField = p1 as Function2<Any?, Any?, Any?>
        val composer = p2 as Composer
        val changed = (p3 as Number).toInt()
        // Bits 1 and 2 are filled in only when the caller left both clear. They become 4 when
        // composer.changedInstance(innerField) is true and 2 otherwise. For example, changed 0 becomes dirty 4
        // or 2, and changed 6 stays as it is.
        val dirty = if ((changed and 6) == 0) changed or (if (composer.changedInstance(innerField)) 4 else 2) else changed
        // 0x13 keeps bits 0, 1 and 4, so the value is 18 only when bits 1 and 4 are set and bit 0
        // is clear. The body is left out and composer.skipToGroupEnd() runs only when composer.skipping also holds.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val text = firstCapture as String
            val placeholder = secondCapture as String
            val style = thirdCapture as TextStyle
            // The Box aligns children to TopStart without passing minimum constraints down, so the
            // placeholder and the field share the same top-left corner.
            val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            val compositeKeyHash = composer.compositeKeyHash
            val localMap = composer.currentCompositionLocalMap
            val nodeModifier = composer.materializeModifier(Modifier)
            val nodeFactory = ComposeUiNode.Constructor
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeFactory)
            } else {
                composer.useNode()
            }
            Updater<ComposeUiNode>(composer).set(boxPolicy, ComposeUiNode.SetMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            Updater<ComposeUiNode>(composer).set(nodeModifier, ComposeUiNode.SetModifier)
            composer.startReplaceGroup(-612509491)
            // The placeholder is emitted first, so the inner field, the later Box child, is drawn
            // over it. For example, text of length 0 shows the placeholder, and text "a" hides it.
            if (text.length == 0) {
                Text(placeholder, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        TextStyle.a(style, Palette.textMuted, 0L, null, null, 0L, 0L, null, 16777214), composer, 0, 0, 65534)
            }
            composer.endReplaceGroup()
            // dirty and 0xe keeps bits 1 to 3, the slot computed above for innerField, and clears
            // the rest. For example, dirty 7 becomes 6, and dirty 4 stays 4.
            innerField.invoke(composer, dirty and 0xe)
            composer.endNode()
        }
    }

    /**
     * Case 15 draws the pairing code entry: a centred hint, a bordered Box holding a
     * BasicTextField bound to the MutableState in thirdCapture, and an error line when the
     * PairingCodeState in firstCapture has hasError. The keyboard done action forwards to the
     * callback in secondCapture.
     */
    private fun renderCodeEntry(p1: Any?, p2: Any?, p3: Any?) {
        val composer = p2 as Composer
        val changed = (p3 as Number).toInt()
        val codeState = firstCapture as PairingCodeState
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val hint = PairingTexts.codeHint
            val hintText = UiTexts.resolve(hint, composer)
            val hintColor = Palette.textSecondary
            val hintSize = 14.sp
            val hintLineHeight = 21.sp
            // The hint is centred at 14 sp with a 21 sp line height, followed by an 18 dp spacer
            // before the field.
            Text(hintText, null, hintColor, hintSize, null, null, null, 0L, null, TextAlign.Center, hintLineHeight, 0,
                    false, 0, 0, null, null, composer, 3456, 6, 129522)
            val baseModifier = Modifier
            Spacer(baseModifier.height(18.dp), composer)
            val fillWidth = Modifier.fillMaxWidth()
            // hasError switches the border to Palette.errorBorder and also adds the error text
            // after the Box, so the border and the message change together.
            val fieldModifier = fillWidth.heightIn(min = 56.dp).border(1.dp,
                    if (codeState.hasError) Palette.errorBorder else Palette.fieldBorder, PairingShapes.field).padding(horizontal = 16.dp)
            val center = Alignment.Center
            val onDone = secondCapture as Function0<*>
            val codeText = thirdCapture as MutableState
            val boxPolicy = maybeCachedBoxMeasurePolicy(center, false)
            val compositeKeyHash = composer.compositeKeyHash
            val localMap = composer.currentCompositionLocalMap
            val nodeModifier = composer.materializeModifier(fieldModifier)
            val nodeFactory = ComposeUiNode.Constructor
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeFactory)
            } else {
                composer.useNode()
            }
            Updater<ComposeUiNode>(composer).set(boxPolicy, ComposeUiNode.SetMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            Updater<ComposeUiNode>(composer).set(nodeModifier, ComposeUiNode.SetModifier)
            val code = codeText.value as String
            // The code is drawn at 22 sp in a serif face and centred, matching the Box's Center
            // alignment.
            val textStyle = TextStyle(color = Palette.textPrimary, fontSize = 22.sp, fontFamily = FontFamily.Serif, textAlign = TextAlign.Center)
            val cursorBrush = SolidColor(Palette.accent)
            val keyboardOptions = KeyboardOptions(0, 3, 7, 115)
            composer.startReplaceGroup(64881118)
            val doneChanged = composer.changed(onDone)
            var doneAction = composer.rememberedValue()
            val emptyValue = Composer.Empty
            // The done handler is rebuilt when onDone changes by equality, so a new callback is
            // picked up on the next composition.
            if (doneChanged || doneAction === emptyValue) {
                doneAction = ForwardingAction(onDone, 4)
                composer.updateRememberedValue(doneAction)
            }
            val onKeyboardDone = doneAction as Function1<*, *>
            composer.endReplaceGroup()
            val keyboardActions = KeyboardActions(onKeyboardDone, null, null, 62)
            composer.startReplaceGroup(64863466)
            var updateAction = composer.rememberedValue()
            // The value-change handler has no key and is built once. It writes into the codeText
            // state object captured at that time.
            if (updateAction === emptyValue) {
                updateAction = StateUpdater(4, codeText)
                composer.updateRememberedValue(updateAction)
            }
            val onValueChange = updateAction as Function1<*, *>
            composer.endReplaceGroup()
            // The field reads its value from codeText and reports edits through onValueChange. The
            // typed code therefore lives in thirdCapture, outside this lambda.
            BasicTextField(code, onValueChange, fillWidth, false, textStyle, keyboardOptions, keyboardActions, true, 0, 0,
                    null, null, null, cursorBrush, null, composer, 102236592, 24576, 48664)
            // Closes the bordered Box. The error spacer and text below are siblings of the Box,
            // drawn outside its border.
            composer.endNode()
            if (codeState.hasError) {
                Spacer(baseModifier.height(10.dp), composer)
                val error = PairingTexts.codeError
                val errorText = UiTexts.resolve(error, composer)
                val errorColor = Palette.error
                val errorSize = 13.sp
                composer.startReplaceGroup(1505964793)
                var semantics = composer.rememberedValue()
                if (semantics === emptyValue) {
                    // The error semantics block comes from SemanticsBlock and, having no key, is
                    // built once per slot.
                    semantics = SemanticsBlock(12)
                    composer.updateRememberedValue(semantics)
                }
                val errorSemantics = semantics as Function1<*, *>
                composer.endReplaceGroup()
                Text(errorText, baseModifier.semantics(false, errorSemantics), errorColor, errorSize, null, null,
                        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131056)
            }
        }
    }

    /**
     * Case 16 shows the code scanner with the Modifier passed as p1. Scanning is on while the
     * state in thirdCapture holds a ScannerActive. Detected codes go to the PairingViewModel in
     * firstCapture, and closing acts on the state in secondCapture.
     */
    private fun renderScanner(p1: Any?, p2: Any?, p3: Any?) {
        val scannerModifier = p1 as Modifier
        val composer = p2 as Composer
        var dirty = (p3 as Number).toInt()
        // As in renderInnerField, the modifier's change bits are filled in when the caller left
        // them open, but here with composer.changed, which compares by equality rather than
        // identity.
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(scannerModifier)) 4 else 2)
        }
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Any ScannerUiState value that is not a ScannerActive gives false.
            val scanning = ((thirdCapture as MutableState).value as ScannerUiState) is ScannerActive
            val viewModel = firstCapture as PairingViewModel
            composer.startReplaceGroup(194562308)
            val viewModelChanged = composer.changedInstance(viewModel)
            var reference = composer.rememberedValue()
            val emptyValue = Composer.Empty
            if (viewModelChanged || reference === emptyValue) {
                // The bound reference is cached and replaced when a different view model instance
                // arrives, so detected codes reach the current view model.
                reference = viewModel::onCodeDetected
                composer.updateRememberedValue(reference)
            }
            val onCodeDetected = reference as Function1<*, *>
            composer.endReplaceGroup()
            composer.startReplaceGroup(194564236)
            val closeState = secondCapture as MutableState
            var closeAction = composer.rememberedValue()
            if (closeAction === emptyValue) {
                // The close handler has no key and is built once around the MutableState from
                // secondCapture.
                closeAction = StateAction(2, closeState)
                composer.updateRememberedValue(closeAction)
            }
            val onClose = closeAction as Function0<*>
            composer.endReplaceGroup()
            // The modifier's bits 1 to 3 move to bits 10 to 12, and 0x180 is added. For example,
            // dirty 4 gives (4 shl 9) and 0x1c00 = 0x800, and adding 0x180 gives 0x980.
            ScannerViews.CodeScanner(scanning, onCodeDetected, onClose, scannerModifier, composer,
                    ((dirty shl 9) and 0x1c00) or 0x180)
        }
    }

    /**
     * Case 17 draws a danger-toned dialog button labelled from the Context in firstCapture. Its
     * handler combines the callback in secondCapture with the dialog state in thirdCapture and is
     * rebuilt when the callback changes by equality.
     */
    private fun renderConfirmButton(p1: Any?, p2: Any?, p3: Any?) {
        val composer = p2 as Composer
        val changed = (p3 as Number).toInt()
        val onConfirm = secondCapture as Function1<*, *>
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The label is read from the Context captured in firstCapture on every non-skipped
            // pass, not from the composition's own resources.
            val label = (firstCapture as Context).getString(2131690173)
            composer.startReplaceGroup(594188721)
            val callbackChanged = composer.changed(onConfirm)
            val dialogState = thirdCapture as MutableState
            var action = composer.rememberedValue()
            if (callbackChanged || action === Composer.Empty) {
                action = CallbackStateAction(5, onConfirm, dialogState)
                composer.updateRememberedValue(action)
            }
            val onClick = action as Function0<*>
            composer.endReplaceGroup()
            Dialogs.DialogButton(label, onClick, null, ButtonTone.DANGER, false, false, 0, composer, 3072, 116)
        }
    }

    /**
     * Dispatches on caseIndex. p1 is the scope, modifier or inner-field lambda for the bodies that
     * use one, p2 must be a Composer, and p3 must be the change flags as a Number. A wrong type in
     * p2 or p3 throws ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        // baseModifier and emptyValue are shared by the inline cases. emptyValue is the marker a
        // remembered slot holds before its first write.
        val baseModifier = Modifier
        val emptyValue = Composer.Empty
        when (caseIndex) {
            // Case 0 draws a LazyColumn capped at 380 dp tall. Its item content comes from
            // ListContentLambda over the ControllerUiState, the view model and the dialog state.
            0 -> {
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                val viewModel = secondCapture as ControllerViewModel
                val state = firstCapture as ControllerUiState
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val listModifier = baseModifier.heightIn(max = 380.dp)
                    composer.startReplaceGroup(-1942506014)
                    // Uses or rather than || so that both changedInstance calls run. The composer
                    // records the compared value in a slot during each call, so skipping one would
                    // misalign later reads.
                    val invalid = composer.changedInstance(state) or composer.changedInstance(viewModel)
                    val dialogState = thirdCapture as MutableState
                    var content = composer.rememberedValue()
                    if (invalid || content === emptyValue) {
                        content = ListContentLambda(state, viewModel, dialogState, 1)
                        composer.updateRememberedValue(content)
                    }
                    val listContent = content as Function1<*, *>
                    composer.endReplaceGroup()
                    LazyColumn(listModifier, null, null, null, null, null, false, listContent, composer, 6, 254)
                }
            }
            // Case 1 draws a clickable link text. The link is disabled while the String? in
            // thirdCapture is null, and clicks go through CallbackAction wrapping the callback in
            // firstCapture.
            1 -> {
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                val onLinkClick = firstCapture as Function1<*, *>
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val label = stringResource(2131691033, composer)
                    val linkColor = AccountLinks.linkColor
                    val fontSize = 14.sp
                    val shape = secondCapture as RoundedCornerShape
                    // For example, a null value gives disabled true, and any non-null string gives
                    // false.
                    val disabled = ((thirdCapture as MutableState).value as String?) == null
                    composer.startReplaceGroup(825127067)
                    val callbackChanged = composer.changed(onLinkClick)
                    var action = composer.rememberedValue()
                    if (callbackChanged || action === emptyValue) {
                        // The handler is rebuilt when onLinkClick changes by equality. The shape
                        // and disabled flag are passed to linkModifier fresh on each pass.
                        action = CallbackAction(onLinkClick, 1)
                        composer.updateRememberedValue(action)
                    }
                    val onClick = action as Function0<*>
                    composer.endReplaceGroup()
                    Text(label, AccountLinks.linkModifier(shape, disabled, false, onClick), linkColor, fontSize,
                            null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131056)
                }
            }
            // Case 2 draws the session detail sheet for the SessionRecord in firstCapture. It is a
            // scrolling full-width column padded 20 dp at the sides and bottom, holding a title,
            // label/value rows and a close button bound to thirdCapture.
            2 -> {
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // navigationBarsPadding keeps content above the navigation bar. verticalScroll
                    // makes the column scroll when its rows are taller than the space given.
                    val scrollModifier = Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState(0, composer))
                    val edge = 20f
                    val sheetModifier = scrollModifier.padding(start = edge.dp, end = edge.dp, bottom = edge.dp)
                    val session = firstCapture as SessionRecord
                    val instant = secondCapture as Instant?
                    val onClose = thirdCapture as Function0<*>
                    val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                    val compositeKeyHash = composer.compositeKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val nodeModifier = composer.materializeModifier(sheetModifier)
                    val nodeFactory = ComposeUiNode.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                        composer.updateRememberedValue(compositeKeyHash)
                        composer.apply(compositeKeyHash, setCompositeKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(nodeModifier, ComposeUiNode.SetModifier)
                    val deviceName = session.deviceName
                    // An ongoing session shows the device name alone. Otherwise the title is a
                    // formatted resource built from the device name and a session summary, and
                    // listOfNotNull drops either one that is null.
                    val title: UiText = if (session.isOngoing()) {
                        SessionTexts.deviceNameText(deviceName)
                    } else {
                        FormattedText(2131689773, listOfNotNull(SessionTexts.deviceNameText(deviceName),
                                SessionTexts.sessionSummaryText(session)))
                    }
                    val titleText = title.asString(0, composer)
                    val titleColor = Palette.textPrimary
                    val titleSize = 20.sp
                    val rowPadding = 12f
                    val titleModifier = baseModifier.padding(bottom = rowPadding.dp)
                    // The title's HeadingSemantics block has no key and is built once per slot.
                    composer.startReplaceGroup(56296721)
                    var semantics = composer.rememberedValue()
                    if (semantics === emptyValue) {
                        semantics = HeadingSemantics(8)
                        composer.updateRememberedValue(semantics)
                    }
                    val titleSemantics = semantics as Function1<*, *>
                    composer.endReplaceGroup()
                    Text(titleText, titleModifier.semantics(false, titleSemantics), titleColor, titleSize, null,
                            null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131056)
                    composer.startReplaceGroup(56300291)
                    // secondCapture must be a non-null Instant here. The !! throws
                    // NullPointerException when it is null, although the capture is read as
                    // Instant?.
                    val now = instant!!
                    val zone = ZoneId.systemDefault()
                    val controllerDevice = session.controllerDevice
                    val hostLabel = ResourceText(2131689737)
                    val hostDevice = session.hostDevice
                    val hostText = SessionTexts.deviceText(hostDevice)
                    val platform = hostDevice.platform
                    val hostFormFactor = hostDevice.formFactor
                    // Platform strings are matched exactly and case-sensitively, so a value such
                    // as "Android" takes the resource fallback. For "ios", a form factor of
                    // "tablet" selects iPadOS.
                    val platformText: UiText = when (platform) {
                        "android" -> PlainText("Android")
                        "harmonyos" -> PlainText("HarmonyOS")
                        "ios" -> PlainText(if (hostFormFactor == "tablet") "iPadOS" else "iOS")
                        "linux" -> PlainText("Linux")
                        "macos" -> PlainText("macOS")
                        "windows" -> PlainText("Windows")
                        else -> ResourceText(2131690257)
                    }
                    // The host value is a two-part resource text combining the device text and the
                    // platform name.
                    val hostRow = DetailRow(hostLabel, ResourceText(2131689769, listOf(hostText, platformText)))
                    val controllerLabel = ResourceText(2131689739)
                    val controllerText = SessionTexts.deviceText(controllerDevice)
                    val controllerFormFactor = controllerDevice.formFactor
                    // The form factor selects one of three resources. "tablet" and "desktop" have
                    // their own branches, and anything else, null included, takes the last one.
                    val formFactorRes = if (controllerFormFactor == "tablet") {
                        2131690248
                    } else if (controllerFormFactor == "desktop") {
                        2131690246
                    } else {
                        2131690247
                    }
                    val controllerRow = DetailRow(controllerLabel,
                            ResourceText(2131689769, listOf(controllerText, ResourceText(formFactorRes))))
                    val startLabel = ResourceText(2131689742)
                    // Start and end times are formatted against the same now and the system
                    // default zone.
                    val startRow = DetailRow(startLabel, SessionTexts.timestampText(session.startedAt, now, zone))
                    val endLabel = ResourceText(2131689740)
                    // inProgress selects a fixed in-progress text. Otherwise endedAt is formatted,
                    // with null replaced by an empty string first.
                    val endValue: UiText = if (session.inProgress) {
                        SessionTexts.inProgressText
                    } else {
                        val endedAt = session.endedAt
                        SessionTexts.timestampText(endedAt ?: "", now, zone)
                    }
                    val endRow = DetailRow(endLabel, endValue)
                    val ongoing = session.isOngoing()
                    var reasonRow: DetailRow? = null
                    // The end row is dropped while isOngoing() is true. The end value above is
                    // chosen by the separate inProgress flag.
                    val shownEndRow = if (!ongoing) endRow else null
                    val durationText = SessionTexts.durationText(session.duration)
                    // durationText may return null, in which case no duration row is added.
                    val durationRow = if (durationText != null) {
                        DetailRow(ResourceText(2131689738), durationText)
                    } else {
                        null
                    }
                    val endReason = session.endReason
                    // The end-reason row appears only when endReason is set. endReasonText maps
                    // the reason to a string resource.
                    if (endReason != null) {
                        val reasonLabel = ResourceText(2131689741)
                        val reasonRes = endReasonText(endReason)
                        reasonRow = DetailRow(reasonLabel, ResourceText(reasonRes))
                    }
                    // listOfNotNull keeps the fixed order host, controller, start, end, duration,
                    // reason and drops the null rows. For example, an ongoing session with no
                    // duration and no reason keeps three rows.
                    val rows = listOfNotNull(hostRow, controllerRow, startRow, shownEndRow, durationRow, reasonRow)
                    for (row in rows) {
                        // A divider precedes every row, the first included, so a line separates
                        // the title from the first row.
                        HorizontalDivider(null, 0.0f, Palette.outline, composer, 384, 3)
                        // Rows are at least 52 dp tall with 12 dp vertical padding, the same 12
                        // used under the title.
                        val rowModifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(vertical = rowPadding.dp)
                        val centerVertically = Alignment.CenterVertically
                        val rowPolicy = rowMeasurePolicy(Arrangement.Start, centerVertically, composer, 48)
                        val rowKeyHash = composer.compositeKeyHash
                        val rowLocalMap = composer.currentCompositionLocalMap
                        val rowNodeModifier = composer.materializeModifier(rowModifier)
                        val rowFactory = ComposeUiNode.Constructor
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(rowFactory)
                        } else {
                            composer.useNode()
                        }
                        Updater<ComposeUiNode>(composer).set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
                        Updater<ComposeUiNode>(composer).set(rowLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
                        val setRowKeyHash = ComposeUiNode.SetCompositeKeyHash
                        if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                            composer.updateRememberedValue(rowKeyHash)
                            composer.apply(rowKeyHash, setRowKeyHash)
                        }
                        Updater<ComposeUiNode>(composer).set(rowNodeModifier, ComposeUiNode.SetModifier)
                        Text(UiTexts.resolve(row.label, composer), null, Palette.textSecondary, 15.sp, null,
                                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131058)
                        // A 16 dp spacer keeps the label and value apart when the value is long.
                        Spacer(baseModifier.width(16.dp), composer)
                        val valueText = row.value.asString(0, composer)
                        val valueColor = Palette.textPrimary
                        val valueSize = 15.sp
                        if (!(1.0f > 0.0)) {
                            val message = "invalid weight " + 1.0f + "; must be greater than zero"
                            throw IllegalArgumentException(message)
                        }
                        var weight = Float.MAX_VALUE
                        if (!(1.0f > Float.MAX_VALUE)) {
                            weight = 1.0f
                        }
                        // The value gets weight 1.0, which stays under the Float.MAX_VALUE cap,
                        // with fill true and end alignment. It takes the width left after the
                        // label and spacer and sits flush right.
                        Text(valueText, LayoutWeightElement(weight, true), valueColor, valueSize, null, null, null,
                                0L, null, TextAlign.End, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 130544)
                        composer.endNode()
                    }
                    // Closes the group opened before the rows, so a change in row count stays
                    // inside it.
                    composer.endReplaceGroup()
                    Spacer(baseModifier.height(16.dp), composer)
                    composer.startReplaceGroup(-313308796)
                    val surface = Palette.surface
                    // The button colours use the surface colour for both enabled and disabled
                    // containers, with textPrimary content when enabled and textMuted when
                    // disabled.
                    val buttonColors = ButtonDefaults.buttonColors(surface, Palette.textPrimary, surface, Palette.textMuted, composer, 0)
                    composer.endReplaceGroup()
                    val buttonBorder = BorderStroke(1.dp, Palette.outline)
                    val buttonShape = RoundedCornerShape(14.dp)
                    // The close button is full width, at least 52 dp tall, with a 14 dp rounded
                    // shape and a 1 dp outline border. Its label comes from
                    // SessionSheetLambdas.closeLabel.
                    OutlinedButton(onClose, Modifier.fillMaxWidth().heightIn(min = 52.dp), false, buttonShape, buttonColors, null, buttonBorder,
                            null, null, null, SessionSheetLambdas.closeLabel, composer, 1572912, 932)
                    // Closes the sheet column. Each row node in the loop was closed by its own
                    // endNode.
                    composer.endNode()
                }
            }
            // Case 3 passes the header of the HistoryHeaderItem in firstCapture, the SessionsState
            // in secondCapture and the BoundFunctionReference in thirdCapture straight to
            // SessionHistory.Header.
            3 -> {
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    SessionHistory.Header((firstCapture as HistoryHeaderItem).header, secondCapture as SessionsState,
                            thirdCapture as BoundFunctionReference, composer, 0)
                }
            }
            // Case 4 draws one session group: a 13 sp title over a bordered card that lists the
            // group's sessions. Every row's click goes through SessionActions from thirdCapture,
            // with the zone from secondCapture.
            4 -> {
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val spacing = Arrangement.spacedBy(8.dp)
                    val group = firstCapture as SessionGroup
                    val zone = secondCapture as ZoneId
                    val actions = thirdCapture as SessionActions
                    val alignStart = Alignment.Start
                    val columnPolicy = columnMeasurePolicy(spacing, alignStart, composer, 6)
                    val compositeKeyHash = composer.compositeKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val nodeModifier = composer.materializeModifier(baseModifier)
                    val nodeFactory = ComposeUiNode.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    val setPolicy = ComposeUiNode.SetMeasurePolicy
                    Updater<ComposeUiNode>(composer).set(columnPolicy, setPolicy)
                    val setLocalMap = ComposeUiNode.SetResolvedCompositionLocals
                    Updater<ComposeUiNode>(composer).set(localMap, setLocalMap)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                        composer.updateRememberedValue(compositeKeyHash)
                        composer.apply(compositeKeyHash, setCompositeKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    Updater<ComposeUiNode>(composer).set(nodeModifier, setModifier)
                    val titleText = group.title.asString(0, composer)
                    val titleColor = Palette.textSecondary
                    val titleSize = 13.sp
                    val titleModifier = baseModifier.padding(horizontal = 4.dp)
                    composer.startReplaceGroup(1504168479)
                    var semantics = composer.rememberedValue()
                    if (semantics === emptyValue) {
                        semantics = HeadingSemantics(9)
                        composer.updateRememberedValue(semantics)
                    }
                    val titleSemantics = semantics as Function1<*, *>
                    composer.endReplaceGroup()
                    Text(titleText, titleModifier.semantics(false, titleSemantics), titleColor, titleSize, null,
                            null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131056)
                    val fillWidth = Modifier.fillMaxWidth()
                    val surface = Palette.surface
                    val cardShape = SessionHistory.cardShape
                    // The background and the border share SessionHistory.cardShape, so the fill
                    // and the outline follow the same corners.
                    val cardModifier = fillWidth.background(surface, cardShape).border(1.dp,
                            Palette.outline, cardShape)
                    val listPolicy = columnMeasurePolicy(Arrangement.Top, alignStart, composer, 0)
                    val listKeyHash = composer.compositeKeyHash
                    val listLocalMap = composer.currentCompositionLocalMap
                    val listNodeModifier = composer.materializeModifier(cardModifier)
                    // The card column reuses the node factory and setters fetched for the outer
                    // column and is nested inside it.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(listPolicy, setPolicy)
                    Updater<ComposeUiNode>(composer).set(listLocalMap, setLocalMap)
                    if (composer.inserting || composer.rememberedValue() != listKeyHash) {
                        composer.updateRememberedValue(listKeyHash)
                        composer.apply(listKeyHash, setCompositeKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(listNodeModifier, setModifier)
                    composer.startReplaceGroup(37276635)
                    // Sessions are drawn in list order, with a divider inset 16 dp before every
                    // row except the first. For example, a group with two sessions gets one
                    // divider.
                    group.sessions.forEachIndexed { index, session ->
                        composer.startReplaceGroup(37278334)
                        if (index > 0) {
                            val dividerColor = Palette.outline
                            HorizontalDivider(baseModifier.padding(horizontal = 16.dp), 0.0f, dividerColor, composer, 390, 2)
                        }
                        composer.endReplaceGroup()
                        composer.startReplaceGroup(-1625012318)
                        // The handler is keyed on actions and session by equality. Using or runs
                        // both comparisons, so both slots are updated.
                        val invalid = composer.changed(actions) or composer.changed(session)
                        var clickAction = composer.rememberedValue()
                        if (invalid || clickAction === emptyValue) {
                            clickAction = SessionClickAction(actions, 5, session)
                            composer.updateRememberedValue(clickAction)
                        }
                        val onClick = clickAction as Function0<*>
                        composer.endReplaceGroup()
                        SessionHistory.SessionRow(session, zone, onClick, composer, 0)
                    }
                    composer.endReplaceGroup()
                    // Two endNode calls close the card column and then the outer group column, the
                    // reverse of the order they were opened.
                    composer.endNode()
                    composer.endNode()
                }
            }
            // Case 5 draws a status card in the scope passed as p1. The card is up to 440 dp wide,
            // and its height is capped by scope.b() less 40. It holds a scrolling column with an
            // optional spinner, a title and an optional message, and below that a row of up to two
            // buttons wired to secondCapture and thirdCapture.
            5 -> {
                val scope = p1 as androidx.compose.foundation.layout.b_2
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                // The scope's change bits are filled in as in renderInnerField, then masked with
                // 0x13 and compared with 18.
                if (((if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed) and 0x13) == 18 &&
                        composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val edge = 20f
                    val paddedModifier = baseModifier.padding(horizontal = edge.dp)
                    // For example, a value of 600 from scope.b() allows a card 560 dp tall. A
                    // value of 30 gives -10, which coerceAtLeast raises to 0 dp.
                    val availableHeight = scope.b() - 40
                    val boundedModifier = paddedModifier.heightIn(
                            max = Dp(availableHeight).coerceAtLeast(Dp(0f))).widthIn(max = 440.dp)
                    val fillWidth = Modifier.fillMaxWidth()
                    val cardModifier = boundedModifier.then(fillWidth).background(Palette.card,
                            RoundedCornerShape(edge.dp))
                    val gap = 22f
                    // Content is padded 22 dp horizontally and 24 dp vertically. The same 22 is
                    // the gap above the button row.
                    val contentModifier = cardModifier.padding(gap.dp, 24.dp)
                    composer.startReplaceGroup(-1398165744)
                    var semantics = composer.rememberedValue()
                    if (semantics === emptyValue) {
                        semantics = HeadingSemantics(11)
                        composer.updateRememberedValue(semantics)
                    }
                    val cardSemantics = semantics as Function1<*, *>
                    composer.endReplaceGroup()
                    val semanticModifier = contentModifier.semantics(false, cardSemantics)
                    val centerHorizontally = Alignment.CenterHorizontally
                    val card = firstCapture as StatusCardState
                    val onPrimary = secondCapture as Function0<*>
                    val onSecondary = thirdCapture as Function0<*>
                    val top = Arrangement.Top
                    // The outer column centres its children horizontally, so the spinner, the
                    // texts and the button row share one axis.
                    val outerPolicy = columnMeasurePolicy(top, centerHorizontally, composer, 48)
                    val compositeKeyHash = composer.compositeKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val nodeModifier = composer.materializeModifier(semanticModifier)
                    val nodeFactory = ComposeUiNode.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    val setPolicy = ComposeUiNode.SetMeasurePolicy
                    Updater<ComposeUiNode>(composer).set(outerPolicy, setPolicy)
                    val setLocalMap = ComposeUiNode.SetResolvedCompositionLocals
                    Updater<ComposeUiNode>(composer).set(localMap, setLocalMap)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                        composer.updateRememberedValue(compositeKeyHash)
                        composer.apply(compositeKeyHash, setCompositeKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    Updater<ComposeUiNode>(composer).set(nodeModifier, setModifier)
                    if (!(1.0f > 0.0)) {
                        throw IllegalArgumentException("invalid weight 1.0; must be greater than zero")
                    }
                    // The inner column takes weight 1 without fill and scrolls, so long text
                    // scrolls inside the card while the button row below stays in place.
                    val scrollModifier = LayoutWeightElement(1.0f, false).verticalScroll(rememberScrollState(0, composer))
                    val innerPolicy = columnMeasurePolicy(top, centerHorizontally, composer, 48)
                    val innerKeyHash = composer.compositeKeyHash
                    val innerLocalMap = composer.currentCompositionLocalMap
                    val innerNodeModifier = composer.materializeModifier(scrollModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(innerPolicy, setPolicy)
                    Updater<ComposeUiNode>(composer).set(innerLocalMap, setLocalMap)
                    if (composer.inserting || composer.rememberedValue() != innerKeyHash) {
                        composer.updateRememberedValue(innerKeyHash)
                        composer.apply(innerKeyHash, setCompositeKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(innerNodeModifier, setModifier)
                    composer.startReplaceGroup(-2020559855)
                    val loading = card.loading
                    val primaryAction = card.primaryAction
                    val secondaryAction = card.secondaryAction
                    // While loading, a 30 dp spinner and an 18 dp spacer come before the title.
                    if (loading) {
                        val indicatorModifier = baseModifier.size(30.dp)
                        CircularProgressIndicator(2.5f, 0, 438, 24, Palette.accent, 0L, indicatorModifier, composer)
                        Spacer(baseModifier.height(18.dp), composer)
                    }
                    composer.endReplaceGroup()
                    val titleText = card.title.asString(0, composer)
                    val titleColor = Palette.textPrimary
                    val titleSize = 20.sp
                    val fontWeight = FontWeight.Normal
                    // The title is centred at 20 sp in normal weight, and the message below is
                    // centred at 14 sp with a 21 sp line height.
                    Text(titleText, null, titleColor, titleSize, null, fontWeight, null, 0L, null, TextAlign.Center, 0L, 0,
                            false, 0, 0, null, null, composer, 200064, 0, 130514)
                    val message = card.message
                    composer.startReplaceGroup(-2020541921)
                    // A null message draws neither the 10 dp spacer nor the text.
                    if (message != null) {
                        Spacer(baseModifier.height(10.dp), composer)
                        val messageText = message.asString(0, composer)
                        val messageColor = Palette.textSecondary
                        val messageSize = 14.sp
                        val messageLineHeight = 21.sp
                        Text(messageText, null, messageColor, messageSize, null, fontWeight, null, 0L, null,
                                TextAlign.Center, messageLineHeight, 0, false, 0, 0, null, null, composer, 200064, 6, 129490)
                    }
                    composer.endReplaceGroup()
                    // Closes the inner scrolling column. The button row that follows is a child of
                    // the outer column, outside the scroll area.
                    composer.endNode()
                    composer.startReplaceGroup(-478574835)
                    // The row appears when either action is set. With only one action, that button
                    // still has weight 1 and fills the row alone.
                    if (secondaryAction != null || primaryAction != null) {
                        Spacer(baseModifier.height(gap.dp), composer)
                        val rowPolicy = rowMeasurePolicy(Arrangement.spacedBy(10.dp), Alignment.Top, composer, 6)
                        val rowKeyHash = composer.compositeKeyHash
                        val rowLocalMap = composer.currentCompositionLocalMap
                        val rowNodeModifier = composer.materializeModifier(fillWidth)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(nodeFactory)
                        } else {
                            composer.useNode()
                        }
                        Updater<ComposeUiNode>(composer).set(rowPolicy, setPolicy)
                        Updater<ComposeUiNode>(composer).set(rowLocalMap, setLocalMap)
                        if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                            composer.updateRememberedValue(rowKeyHash)
                            composer.apply(rowKeyHash, setCompositeKeyHash)
                        }
                        Updater<ComposeUiNode>(composer).set(rowNodeModifier, setModifier)
                        composer.startReplaceGroup(-2020519196)
                        val rowScope = RowScopeInstance
                        // The card's action fields decide which buttons appear and provide their
                        // labels, while the captured callbacks onPrimary and onSecondary handle
                        // the clicks.
                        if (primaryAction != null) {
                            Button(onPrimary, rowScope.weight(baseModifier, 1.0f, true).heightIn(min = 46.dp), false, null,
                                    null, null, null, rememberComposableLambda(-743516377, true, LabelContentLambda(primaryAction, 1), composer),
                                    composer, 0, 1020)
                        }
                        composer.endReplaceGroup()
                        composer.startReplaceGroup(-2020507288)
                        if (secondaryAction != null) {
                            OutlinedButton(onSecondary, rowScope.weight(baseModifier, 1.0f, true).heightIn(min = 46.dp), false,
                                    RoundedCornerShape(13.dp), ButtonStyles.secondaryColors(composer), null,
                                    ButtonStyles.secondaryBorder(true), null, null, null,
                                    rememberComposableLambda(1206857795, true, LabelContentLambda(secondaryAction, 2), composer), composer, 0, 932)
                        }
                        composer.endReplaceGroup()
                        composer.endNode()
                    }
                    composer.endReplaceGroup()
                    // Closes the outer card column opened at the start of this case.
                    composer.endNode()
                }
            }
            // Case 6 draws a danger-toned dialog button. Its label switches between a retry text
            // and the title of the Copy in secondCapture, and the click handler is taken directly
            // from thirdCapture.
            6 -> {
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                val uiState = firstCapture as LoginDeviceConfirmUiState
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val text: String
                    if (uiState.retry) {
                        // The two branches open replace groups with different keys, so switching
                        // between the retry label and the normal label replaces the slot content
                        // instead of reusing it. The single endReplaceGroup below closes whichever
                        // group was opened.
                        composer.startReplaceGroup(-921073488)
                        val retryLabel = LoginDeviceTexts.retryLabel
                        text = UiTexts.resolve(retryLabel, composer)
                    } else {
                        composer.startReplaceGroup(-921072592)
                        text = (secondCapture as Copy).title.asString(0, composer)
                    }
                    composer.endReplaceGroup()
                    // Passes !uiState.submitting, so the button follows the submitting flag of the
                    // LoginDeviceConfirmUiState in firstCapture.
                    Dialogs.DialogButton(text, thirdCapture as Function0<*>, null, ButtonTone.DANGER,
                            !uiState.submitting, false, 0, composer, 199680, 68)
                }
            }
            // Case 7 draws a danger-toned dialog button labelled from the Resources in
            // firstCapture. Its ViewModelStateAction over the view model and the dialog state is
            // rebuilt when the view model instance changes.
            7 -> {
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                val viewModel = secondCapture as ControllerViewModel
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val label = (firstCapture as Resources).getString(2131690978)
                    composer.startReplaceGroup(1576363017)
                    val viewModelChanged = composer.changedInstance(viewModel)
                    val dialogState = thirdCapture as MutableState
                    var action = composer.rememberedValue()
                    if (viewModelChanged || action === emptyValue) {
                        action = ViewModelStateAction(viewModel, dialogState, 7)
                        composer.updateRememberedValue(action)
                    }
                    val onClick = action as Function0<*>
                    composer.endReplaceGroup()
                    Dialogs.DialogButton(label, onClick, null, ButtonTone.DANGER, false, false, 0, composer, 3072, 116)
                }
            }
            // Case 8, which the third constructor sets up, draws an input row. The nullable input
            // state and the text are read from two MutableStates, and the change and submit
            // handlers both hold the view model and the text state.
            8 -> {
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                val viewModel = secondCapture as ControllerViewModel
                val textState = thirdCapture as MutableState
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Reading value on both states inside this body ties the body to them, so a
                    // write to either state recomposes it.
                    val inputState = (firstCapture as MutableState).value as ControllerInputState?
                    val text = textState.value as String?
                    composer.startReplaceGroup(1437847370)
                    // Both handlers are rebuilt when textState changes by equality or the view
                    // model by identity. The two groups test the same inputs in opposite order,
                    // which gives the same result.
                    val changeInvalid = composer.changed(textState) or composer.changedInstance(viewModel)
                    var changeAction = composer.rememberedValue()
                    if (changeInvalid || changeAction === emptyValue) {
                        changeAction = ViewModelInputAction(viewModel, textState, 5)
                        composer.updateRememberedValue(changeAction)
                    }
                    val onValueChange = changeAction as Function1<*, *>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1437850751)
                    val submitInvalid = composer.changedInstance(viewModel) or composer.changed(textState)
                    var submitAction = composer.rememberedValue()
                    if (submitInvalid || submitAction === emptyValue) {
                        submitAction = ViewModelStateAction(viewModel, textState, 8)
                        composer.updateRememberedValue(submitAction)
                    }
                    val onSubmit = submitAction as Function0<*>
                    composer.endReplaceGroup()
                    // InputRow receives the input state, which may be null, and the current text,
                    // which may also be null.
                    ControllerSections.InputRow(inputState, text, onValueChange, onSubmit, composer, 0)
                }
            }
            // Cases 9 to 17 run the private methods above, which use the same p1, p2 and p3 layout
            // as the inline cases.
            9 -> renderItem(p1, p2, p3)
            10 -> renderSheetActions(p1, p2, p3)
            11 -> renderSubscriptions(p1, p2, p3)
            12 -> renderComplianceLinks(p1, p2, p3)
            13 -> renderComplianceLink(p1, p2, p3)
            14 -> renderInnerField(p1, p2, p3)
            15 -> renderCodeEntry(p1, p2, p3)
            16 -> renderScanner(p1, p2, p3)
            17 -> renderConfirmButton(p1, p2, p3)
            else -> {
                // Any other caseIndex draws a dropdown menu: the primary item is drawn whenever
                // the body runs, and a second item is added when secondCapture is non-null. Both
                // handlers wrap their callback together with the menu state from thirdCapture in a
                // DismissingAction.
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                val menuState = thirdCapture as MutableState
                val onPrimary = firstCapture as Function0<*>
                val onOptional = secondCapture as Function0<*>?
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val primaryLabel = MenuLabels.primaryActionLabel
                    composer.startReplaceGroup(-320605758)
                    val primaryChanged = composer.changed(onPrimary)
                    var primaryAction = composer.rememberedValue()
                    if (primaryChanged || primaryAction === emptyValue) {
                        // The primary handler is rebuilt when onPrimary changes by equality.
                        // menuState is captured but not part of the key.
                        primaryAction = DismissingAction(onPrimary, menuState, 9)
                        composer.updateRememberedValue(primaryAction)
                    }
                    val onPrimaryClick = primaryAction as Function0<*>
                    composer.endReplaceGroup()
                    DropdownMenuItem(primaryLabel, onPrimaryClick, null, null, false, null, null, null, composer, 6, 1020)
                    // When onOptional is null, neither the second item nor its remembered handler
                    // is created.
                    if (onOptional != null) {
                        val optionalLabel = MenuLabels.optionalActionLabel
                        composer.startReplaceGroup(-320597980)
                        val optionalChanged = composer.changed(onOptional)
                        var optionalAction = composer.rememberedValue()
                        if (optionalChanged || optionalAction === emptyValue) {
                            optionalAction = DismissingAction(onOptional, menuState, 10)
                            composer.updateRememberedValue(optionalAction)
                        }
                        val onOptionalClick = optionalAction as Function0<*>
                        composer.endReplaceGroup()
                        DropdownMenuItem(optionalLabel, onOptionalClick, null, null, false, null, null, null, composer, 6, 1020)
                    }
                }
            }
        }
    }
}
