/*
 * Packs six composable content bodies into one Function3 object. A constructor sets kind and
 * stores four captured values in f1 to f4, and invoke switches on kind to render the matching UI.
 * Each branch reads its arguments as a scope (or nothing), the Composer and the changed flags. It
 * skips when the flags and composer allow it; otherwise it emits layout nodes by hand and caches
 * click or toggle handlers in the slot table inside replace groups. The order of groups and
 * remembered reads must therefore stay the same on every pass.
 */
package app.remote.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.callbacks.DialogConfirmAction
import app.callbacks.StoreAction
import app.compose.ComposeKit
import app.devices.DeviceActions
import app.privacy.PrivacyAcknowledgementStore
import app.pairing.PairingIcons
import app.pairing.PairingPhase
import app.pairing.PairingStrings
import app.pairing.PairingUi
import app.terminal.TerminalSession
import app.ui.ButtonStyles
import app.ui.ButtonVariant
import app.ui.DialogAction
import app.ui.Dialogs
import app.ui.ThemeColors
import com.obdavan.remote.controller.reminder.SemanticsBlock

/**
 * Several composable content slots merged into one Function3; [kind] selects the slot.
 */
class ComposeSlotLambda : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Picks the branch in invoke: 0 to 4 each have their own body, and any other value falls
     * through to the else branch.
     */
    @JvmField
    val kind: Int
    /**
     * The four captured values are untyped; each branch casts them to the types it expects, so a
     * constructor must put the right type into each field for the kind it sets, or the cast throws
     * when the slot is composed.
     */
    @JvmField
    val f3: Any?
    @JvmField
    val f4: Any?
    @JvmField
    val f1: Any?
    @JvmField
    val f2: Any?

    constructor(title: ReminderNotificationPresentation, strings: PrivacyAcknowledgementStore, status: Function1<*, *>, cursor: MutableState<*>) {
        // Used by branch 1, which reads f3 as the presentation, f4 as the store, f1 as the change
        // callback and f2 as the state.
        this.kind = 1
        this.f3 = title
        this.f4 = strings
        this.f1 = status
        this.f2 = cursor
    }

    /**
     * The caller supplies kind, and the fields are laid out as branches 3 and 4 read them: f3 is
     * the back callback, f4 the confirm or retry callback, and f1 and f2 hold the branch's own
     * values, such as the approval flag and session, or the phase and settings callback.
     */
    constructor(store: Function0<*>, theme: Any?, strings: Any?, contentAlignment: Function0<*>, extra: Int) {
        this.kind = extra
        this.f3 = store
        this.f1 = theme
        this.f2 = strings
        this.f4 = contentAlignment
    }

    /**
     * Used by branch 2: f1 is the shape used to clip and border the message field, f2 the message,
     * and f3 and f4 the skip and primary callbacks.
     */
    constructor(value: RoundedCornerShape, copy: String, onSkip: Function0<*>, onPrimary: Function0<*>) {
        this.kind = 2
        this.f1 = value
        this.f2 = copy
        this.f3 = onSkip
        this.f4 = onPrimary
    }

    /**
     * Puts the first two values into f1 and f3 and the two states into f2 and f4, which is where
     * branch 0 and the else branch read them; phase becomes kind.
     */
    constructor(context: Any?, device: Any?, firstState: MutableState<*>, secondState: MutableState<*>, phase: Int) {
        this.kind = phase
        this.f1 = context
        this.f3 = device
        this.f2 = firstState
        this.f4 = secondState
    }

    /**
     * Each branch casts stored Any? values back to generic function or state types, which the
     * compiler cannot check, hence the suppression.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg1: Any?, arg2: Any?, arg3: Any?): Any? {
        // Every branch returns Unit; the result only exists to satisfy the Function3 signature.
        return when (this.kind) {
            0 -> {
                // In the branches that take no scope, arg1 is ignored; arg2 is always the active
                // Composer and arg3 the boxed changed bitmask.
                val composer = arg2 as Composer
                val changed = (arg3 as Number).toInt()
                val onConfirm = this.f3 as Function0<Unit>
                val onResult = this.f1 as Function1<Any?, Unit>
                // Skip test: with changed = 16 the masked value is 16, so the body is skipped if
                // the composer allows it; with changed = 17 or 0 the masked value is 17 or 0, and
                // the body runs.
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The label is resolved through stringResource so that it is read through the
                    // composition rather than from a stored Context.
                    val label = stringResource(2131689884, composer)
                    composer.startReplaceGroup(1904731685)
                    // The cached action is rebuilt only when either callback differs from the last
                    // pass; the two states are not compared, so swapping in new state objects with
                    // the same callbacks keeps the old action.
                    val invalid = composer.changed(onResult) or composer.changed(onConfirm)
                    val firstState = this.f2 as MutableState<*>
                    val secondState = this.f4 as MutableState<*>
                    var remembered = composer.rememberedValue()
                    // Composer.Empty marks a slot that has never been written, so the first
                    // composition always creates the action.
                    if (invalid || remembered == Composer.Empty) {
                        val action = DialogConfirmAction(onResult, onConfirm, firstState, secondState, 5)
                        composer.updateRememberedValue(action)
                        remembered = action
                    }
                    val onClick = remembered as Function0<Unit>
                    composer.endReplaceGroup()
                    // 199680 and 84 are the changed flags and defaults mask passed on to
                    // DialogButton, which uses them to decide which parameters fall back to their
                    // defaults.
                    Dialogs.DialogButton(label, onClick, null, ButtonVariant.PRIMARY, false, false, 0, composer, 199680, 84)
                }
                Unit
            }
            1 -> {
                val composer = arg2 as Composer
                val changed = (arg3 as Number).toInt()
                val state = this.f2 as MutableState<*>
                val onChange = this.f1 as Function1<Any?, Unit>
                val store = this.f4 as PrivacyAcknowledgementStore
                // Same skip test as branch 0: the masked flags must equal 16 and the composer must
                // be skipping.
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val presentation = this.f3 as ReminderNotificationPresentation
                    composer.startReplaceGroup(930609557)
                    // The toggle handler is recreated when the store is a different instance or
                    // the change callback changed; the state is captured but not compared.
                    val invalid = composer.changedInstance(store) or composer.changed(onChange)
                    var rememberedToggle = composer.rememberedValue()
                    val empty = Composer.Empty
                    if (invalid || rememberedToggle == empty) {
                        rememberedToggle = StoreCheckedChange(store, onChange, state, 13)
                        composer.updateRememberedValue(rememberedToggle)
                    }
                    val onCheckedChange = rememberedToggle as Function1<Any?, Unit>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(930622315)
                    // Nothing is compared, so the remembered dismiss action is only replaced when
                    // the slot is still empty.
                    var rememberedDismiss = composer.rememberedValue()
                    if (rememberedDismiss == empty) {
                        rememberedDismiss = StateAction(13, state)
                        composer.updateRememberedValue(rememberedDismiss)
                    }
                    val onDismiss = rememberedDismiss as Function0<Unit>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(930625543)
                    // The open action uses the same keys as the toggle handler, so both are
                    // refreshed together when the store or callback changes.
                    val openInvalid = composer.changedInstance(store) or composer.changed(onChange)
                    var rememberedOpen = composer.rememberedValue()
                    if (openInvalid || rememberedOpen == empty) {
                        rememberedOpen = StoreAction(store, onChange, state, 16)
                        composer.updateRememberedValue(rememberedOpen)
                    }
                    val onOpen = rememberedOpen as Function0<Unit>
                    composer.endReplaceGroup()
                    // The three handlers are passed in the order toggle, dismiss, open, and 384 is
                    // the changed flag value forwarded to the item.
                    RemoteUi.ReminderMasterItem(presentation, onCheckedChange, onDismiss, onOpen, composer, 384)
                }
                Unit
            }
            2 -> {
                val composer = arg2 as Composer
                val changed = (arg3 as Number).toInt()
                // f1 must be the RoundedCornerShape given to the kind-2 constructor; the same
                // shape clips the field and draws its border so the two outlines line up.
                val shape = this.f1 as RoundedCornerShape
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The section title is drawn at 14 sp in the fixed title color before the
                    // field box.
                    Text(stringResource(2131689786, composer), null, RemoteUi.TitleColor, 14.sp, null, null, null, 0L, null, null,
                            0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131058)
                    val fillWidth = Modifier.fillMaxWidth()
                    // The field is at least 52 dp tall, spans the full width and has 16 dp of
                    // inner horizontal padding; clip runs before background so the fill follows
                    // the rounded corners.
                    val fieldModifier = fillWidth.heightIn(min = 52.dp).clip(shape)
                            .background(RemoteUi.SheetFieldBackground, RectangleShape)
                            .border(1.dp, RemoteUi.SheetFieldBorder, shape)
                            .padding(horizontal = 16.dp)
                    val contentAlignment = Alignment.CenterStart
                    val message = this.f2 as String
                    // Emits a Box by hand: get a measure policy that aligns children to the
                    // center-start, then create the node on first composition or reuse it on later
                    // passes.
                    val boxPolicy = maybeCachedBoxMeasurePolicy(contentAlignment, false)
                    val boxHash = composer.compoundKeyHash
                    val boxLocals = composer.currentCompositionLocalMap
                    val boxModifier = composer.materializeModifier(fieldModifier)
                    val nodeFactory = ComposeUiNode.Constructor
                    // startReusableNode must be matched by the endNode after the message text, or
                    // the node tree and slot table go out of step.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    Updater<ComposeUiNode>(composer).set(boxPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    Updater<ComposeUiNode>(composer).set(boxLocals, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written only on insert or when it differs from the
                    // remembered copy, so unchanged recompositions do not touch the node.
                    if (composer.inserting || composer.rememberedValue() != boxHash) {
                        composer.updateRememberedValue(boxHash)
                        composer.apply(boxHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    Updater<ComposeUiNode>(composer).set(boxModifier, setModifier)
                    // The message is capped at a single line; changed and defaults masks tell Text
                    // which of the placeholder arguments to ignore.
                    Text(message, null, RemoteUi.SheetMessageColor, 16.sp, null, null, null, 0L, null, null, 0L, 2, false, 1, 0,
                            null, null, composer, 3456, 3120, 120818)
                    // Closes the field Box before the button Row starts, so the buttons become
                    // siblings of the field rather than children.
                    composer.endNode()
                    // The two buttons get 12 dp between them and top alignment inside a full-width
                    // Row.
                    val spacing = Arrangement.spacedBy(12.dp)
                    val onSkip = this.f3 as Function0<Unit>
                    val onPrimary = this.f4 as Function0<Unit>
                    // The same node factory and setters from the Box are reused for the Row; only
                    // the policy, hash, locals and modifier change.
                    val rowPolicy = rowMeasurePolicy(spacing, Alignment.Top, composer, 6)
                    val rowHash = composer.compoundKeyHash
                    val rowLocals = composer.currentCompositionLocalMap
                    val rowModifier = composer.materializeModifier(fillWidth)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(rowPolicy, setMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(rowLocals, setLocals)
                    if (composer.inserting || composer.rememberedValue() != rowHash) {
                        composer.updateRememberedValue(rowHash)
                        composer.apply(rowHash, setKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(rowModifier, setModifier)
                    val rowScope = RowScopeInstance
                    val modifier = Modifier
                    // Both buttons take weight 1 with fill true, so they split the row width
                    // evenly after the 12 dp gap.
                    val skipWeight = rowScope.weight(modifier, 1.0f, true)
                    val buttonMinHeight = 48.dp
                    // The skip button is a ghost button with stored content from
                    // RemoteComposableSingletons; both buttons share the 48 dp minimum height.
                    ComposeKit.GhostButton(onSkip, skipWeight.heightIn(min = buttonMinHeight), false, null, null, null,
                            null, RemoteComposableSingletons.skipButtonContent, composer, 0, 1020)
                    ComposeKit.FilledButton(onPrimary, rowScope.weight(modifier, 1.0f, true).heightIn(min = buttonMinHeight), false,
                            null, ButtonStyles.primaryColors(composer), null, ButtonStyles.primaryBorder(true), null, null, null,
                            RemoteComposableSingletons.primaryButtonContent, composer, 0, 940)
                    // Closes the Row; the sheet content ends here.
                    composer.endNode()
                }
                Unit
            }
            3 -> {
                // Branches 3 and 4 are called with a ColumnScope in arg1, which they use for
                // weighted children and pass onward.
                val scope = arg1 as ColumnScope
                val composer = arg2 as Composer
                val changed = (arg3 as Number).toInt()
                // Nullable flag: null means no choice has been made yet, true and false select
                // between two status texts.
                val approved = this.f1 as Boolean?
                if ((((if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed)) and 0x13) == 18 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Top bar with no title; f3 is the back callback and is also used by the back
                    // button at the bottom.
                    PairingUi.TopBar(null, this.f3 as Function0<Unit>, false, composer, 6, 4)
                    val modifier = Modifier
                    // Weight 1 makes the scrolling content fill the height left after the top bar
                    // and the actions column, so the actions stay pinned below the scroll area.
                    val weighted = with(scope) { modifier.weight(1.0f) }
                    val maxContentWidth = 560.dp
                    val limited = weighted.widthIn(max = maxContentWidth)
                    // The content is limited to 560 dp wide, scrolls vertically with a remembered
                    // scroll state, and has 20 dp horizontal padding.
                    val scrolling = limited.fillMaxWidth().verticalScroll(rememberScrollState(composer))
                    val horizontalPadding = 20.dp
                    val contentModifier = scrolling.padding(horizontal = horizontalPadding)
                    val centered = Alignment.CenterHorizontally
                    // f2 must be the session whose device name, platform and fingerprint are shown
                    // in the info card.
                    val session = this.f2 as TerminalSession
                    val top = Arrangement.Top
                    val contentPolicy = columnMeasurePolicy(top, centered, composer, 48)
                    val contentHash = composer.compoundKeyHash
                    val contentLocals = composer.currentCompositionLocalMap
                    val contentNodeModifier = composer.materializeModifier(contentModifier)
                    val nodeFactory = ComposeUiNode.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    // Same manual node emission as in branch 2: measure policy, locals, key hash
                    // when it changed, then modifier, in this order.
                    Updater<ComposeUiNode>(composer).set(contentPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    Updater<ComposeUiNode>(composer).set(contentLocals, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != contentHash) {
                        composer.updateRememberedValue(contentHash)
                        composer.apply(contentHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    Updater<ComposeUiNode>(composer).set(contentNodeModifier, setModifier)
                    val smallGap = 4.dp
                    Spacer(modifier.height(smallGap), composer)
                    PairingUi.PairingHeader(PairingIcons.LINK, composer, 6)
                    val mediumGap = 16.dp
                    Spacer(modifier.height(mediumGap), composer)
                    val titleResource = PairingStrings.requestTitle
                    val title = TextResources.get(titleResource, composer)
                    val titleColor = ThemeColors.textPrimary
                    val titleSize = 22.sp
                    val titleWeight = FontWeight.SemiBold
                    // The heading semantics block is remembered once with no keys, since it
                    // captures nothing that changes between passes.
                    composer.startReplaceGroup(1417293536)
                    var rememberedHeading = composer.rememberedValue()
                    val empty = Composer.Empty
                    if (rememberedHeading == empty) {
                        rememberedHeading = SemanticsBlock(9)
                        composer.updateRememberedValue(rememberedHeading)
                    }
                    val headingSemantics = rememberedHeading as SemanticsPropertyReceiver.() -> Unit
                    composer.endReplaceGroup()
                    // Title at 22 sp SemiBold, with the remembered semantics applied without
                    // merging descendants.
                    Text(title, modifier.semantics(false, headingSemantics), titleColor, titleSize, null, titleWeight, null, 0L, null,
                            null, 0L, 0, false, 0, 0, null, null, composer, 200064, 0, 131024)
                    Spacer(modifier.height(18.dp), composer)
                    val surfaceColor = ThemeColors.surface
                    val cardShape = PairingUi.CardShape
                    val cardBackground = Modifier.fillMaxWidth().background(surfaceColor, cardShape)
                    val outlineColor = ThemeColors.outline
                    // The info card spans the full width, has surface color and an outline sharing
                    // the card shape, and 16 dp horizontal padding.
                    val cardModifier = cardBackground.border(1.dp, outlineColor, cardShape).padding(horizontal = mediumGap)
                    val start = Alignment.Start
                    val cardPolicy = columnMeasurePolicy(top, start, composer, 0)
                    val cardHash = composer.compoundKeyHash
                    val cardLocals = composer.currentCompositionLocalMap
                    val cardNodeModifier = composer.materializeModifier(cardModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(cardPolicy, setMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(cardLocals, setLocals)
                    if (composer.inserting || composer.rememberedValue() != cardHash) {
                        composer.updateRememberedValue(cardHash)
                        composer.apply(cardHash, setKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(cardNodeModifier, setModifier)
                    val deviceNameResource = PairingStrings.deviceNameLabel
                    // Each info row is followed by a divider in the outline color, except the last
                    // one.
                    PairingUi.InfoRow(TextResources.get(deviceNameResource, composer), session.deviceName, composer, 0)
                    HorizontalDivider(null, 0.0f, outlineColor, composer, 384, 3)
                    PairingUi.InfoRow(stringResource(2131690742, composer), PairingStrings.platformLabel(session.platform).text(0, composer),
                            composer, 0)
                    HorizontalDivider(null, 0.0f, outlineColor, composer, 384, 3)
                    val fingerprintResource = PairingStrings.fingerprintLabel
                    val fingerprintLabel = TextResources.get(fingerprintResource, composer)
                    val fingerprint = session.fingerprint
                    // Only the first 8 characters of the fingerprint are shown; take returns the
                    // whole string when it is shorter, and an empty fingerprint gives an empty
                    // value.
                    PairingUi.InfoRow(fingerprintLabel, fingerprint.take(8), composer, 0)
                    composer.endNode()
                    Spacer(modifier.height(14.dp), composer)
                    // With no choice made, the hint text is shown; otherwise a progress row with
                    // the status text replaces it. Each path has its own replace group so the slot
                    // table can swap between them.
                    if (approved == null) {
                        composer.startReplaceGroup(987321783)
                        val hintResource = PairingStrings.verifyHint
                        val hint = TextResources.get(hintResource, composer)
                        val hintColor = ThemeColors.textSecondary
                        val hintSize = 13.sp
                        val hintLineHeight = 20.sp
                        Text(hint, Modifier.fillMaxWidth().padding(horizontal = smallGap), hintColor, hintSize, null, null,
                                null, 0L, null, null, hintLineHeight, 0, false, 0, 0, null, null, composer, 3504, 6, 130032)
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(987625924)
                        // The status row gets 8 dp of vertical padding and its semantics merge
                        // descendants, so the spinner and text are read as one element.
                        val statusPadding = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                        composer.startReplaceGroup(1417335429)
                        var rememberedMerge = composer.rememberedValue()
                        if (rememberedMerge == empty) {
                            rememberedMerge = SemanticsBlock(10)
                            composer.updateRememberedValue(rememberedMerge)
                        }
                        val mergeSemantics = rememberedMerge as SemanticsPropertyReceiver.() -> Unit
                        composer.endReplaceGroup()
                        // The merge semantics block is remembered once, like the heading block.
                        val statusModifier = statusPadding.semantics(true, mergeSemantics)
                        val centerVertically = Alignment.CenterVertically
                        val statusPolicy = rowMeasurePolicy(Arrangement.Center, centerVertically, composer, 54)
                        val statusHash = composer.compoundKeyHash
                        val statusLocals = composer.currentCompositionLocalMap
                        val statusNodeModifier = composer.materializeModifier(statusModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(nodeFactory)
                        } else {
                            composer.useNode()
                        }
                        Updater<ComposeUiNode>(composer).set(statusPolicy, setMeasurePolicy)
                        Updater<ComposeUiNode>(composer).set(statusLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != statusHash) {
                            composer.updateRememberedValue(statusHash)
                            composer.apply(statusHash, setKeyHash)
                        }
                        Updater<ComposeUiNode>(composer).set(statusNodeModifier, setModifier)
                        // The progress indicator is 20 dp square, reusing the horizontal padding
                        // value as its size, with a 2 dp stroke in the accent color.
                        CircularProgressIndicator(modifier.size(horizontalPadding), ThemeColors.accent, 2.dp, 0L, 0, composer, 438, 24)
                        Spacer(modifier.width(12.dp), composer)
                        val statusResource: TextResource
                        // Each status choice opens its own replace group; the single
                        // endReplaceGroup after reading the text closes whichever one was opened.
                        if (approved) {
                            composer.startReplaceGroup(842903515)
                            statusResource = PairingStrings.confirmedStatus
                        } else {
                            composer.startReplaceGroup(842905147)
                            statusResource = PairingStrings.pendingStatus
                        }
                        val status = TextResources.get(statusResource, composer)
                        composer.endReplaceGroup()
                        // true draws the confirmed text at 17 sp SemiBold; false draws the pending
                        // text at 15 sp Medium.
                        Text(status, null, titleColor, (if (approved) 17 else 15).sp, null,
                                if (approved) titleWeight else FontWeight.Medium, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                                null, composer, 384, 0, 131026)
                        composer.endNode()
                        composer.endReplaceGroup()
                    }
                    Spacer(modifier.height(mediumGap), composer)
                    // Closes the scrolling content column; the actions column that follows is its
                    // sibling and does not scroll.
                    composer.endNode()
                    // The actions share the 560 dp maximum width and get 20 dp on the left, right
                    // and bottom and 8 dp on top.
                    val actionsModifier = modifier.widthIn(max = maxContentWidth).fillMaxWidth()
                            .padding(horizontalPadding, 8.dp, horizontalPadding, horizontalPadding)
                    val actionSpacing = Arrangement.spacedBy(12.dp)
                    val onConfirm = this.f4 as Function0<Unit>
                    val onBack = this.f3 as Function0<Unit>
                    val actionsPolicy = columnMeasurePolicy(actionSpacing, start, composer, 6)
                    val actionsHash = composer.compoundKeyHash
                    val actionsLocals = composer.currentCompositionLocalMap
                    val actionsNodeModifier = composer.materializeModifier(actionsModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(actionsPolicy, setMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(actionsLocals, setLocals)
                    if (composer.inserting || composer.rememberedValue() != actionsHash) {
                        composer.updateRememberedValue(actionsHash)
                        composer.apply(actionsHash, setKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(actionsNodeModifier, setModifier)
                    // The confirm button exists only while the flag is null, so once a choice is
                    // shown the user can only go back.
                    composer.startReplaceGroup(1417370388)
                    if (approved == null) {
                        val confirmResource = PairingStrings.confirmAction
                        PairingUi.PrimaryActionButton(TextResources.get(confirmResource, composer), true, onConfirm, composer, 48)
                    }
                    composer.endReplaceGroup()
                    // The back button is always shown, whatever the flag is.
                    PairingUi.SecondaryActionButton(stringResource(2131689686, composer), true, onBack, false, composer, 48, 8)
                    composer.endNode()
                }
                Unit
            }
            4 -> {
                val scope = arg1 as ColumnScope
                val composer = arg2 as Composer
                val changed = (arg3 as Number).toInt()
                val phase = this.f1 as PairingPhase
                // If bits 1 and 2 of changed are clear, the scope is compared and 4 (changed) or 2
                // (same) is added. Example: changed = 16 with an unchanged scope gives 18, and 18
                // masked by 0x13 is 18, so the body may skip; changed = 0 gives 2, so it runs.
                val dirty = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                if ((dirty and 0x13) == 18 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val titleResource = PairingStrings.screenTitle
                    PairingUi.TopBar(TextResources.get(titleResource, composer), this.f3 as Function0<Unit>, false, composer, 0, 4)
                    // The card content is a composable lambda remembered under a fixed key around
                    // PhaseContent for the current phase; the scope's bits from dirty are passed
                    // on, with 0x30 added for the lambda's slot.
                    PairingUi.StatusCard(scope, rememberComposableLambda(1096558232, PhaseContent(12, phase), composer), composer,
                            dirty and 0xe or 0x30)
                    // The actions column is at most 520 dp wide and padded 20 dp on every side,
                    // with 12 dp between buttons.
                    val limited = Modifier.widthIn(max = 520.dp).fillMaxWidth()
                    val padding = 20.dp
                    val actionsModifier = limited.padding(padding, padding)
                    val spacing = Arrangement.spacedBy(12.dp)
                    val onOpenSettings = this.f2 as Function0<Unit>
                    val onRetry = this.f4 as Function0<Unit>
                    val onBack = this.f3 as Function0<Unit>
                    val actionsPolicy = columnMeasurePolicy(spacing, Alignment.Start, composer, 6)
                    val actionsHash = composer.compoundKeyHash
                    val actionsLocals = composer.currentCompositionLocalMap
                    val actionsNodeModifier = composer.materializeModifier(actionsModifier)
                    val nodeFactory = ComposeUiNode.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(actionsPolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(actionsLocals, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != actionsHash) {
                        composer.updateRememberedValue(actionsHash)
                        composer.apply(actionsHash, setKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(actionsNodeModifier, ComposeUiNode.SetModifier)
                    // Button choice by ordinal: 2 shows retry as primary and open-settings as
                    // secondary, 3 shows open-settings as primary, and any other value shows retry
                    // only.
                    val ordinal = phase.ordinal
                    if (ordinal != 2) {
                        if (ordinal != 3) {
                            composer.startReplaceGroup(1697507248)
                            val retryResource = PairingStrings.retryAction
                            PairingUi.PrimaryActionButton(TextResources.get(retryResource, composer), true, onRetry, composer, 48)
                            composer.endReplaceGroup()
                        } else {
                            composer.startReplaceGroup(1697494967)
                            val settingsResource = PairingStrings.openSettingsAction
                            PairingUi.PrimaryActionButton(TextResources.get(settingsResource, composer), true, onOpenSettings, composer, 48)
                            composer.endReplaceGroup()
                        }
                    } else {
                        // This group holds two buttons, while the other two paths hold one each;
                        // the distinct group keys let the slot table tell the layouts apart.
                        composer.startReplaceGroup(1082868828)
                        val retryResource = PairingStrings.retryAction
                        PairingUi.PrimaryActionButton(TextResources.get(retryResource, composer), true, onRetry, composer, 48)
                        val settingsResource = PairingStrings.openSettingsAction
                        PairingUi.SecondaryActionButton(TextResources.get(settingsResource, composer), true, onOpenSettings, false,
                                composer, 48, 8)
                        composer.endReplaceGroup()
                    }
                    // The back button is added after the phase-specific buttons on every path.
                    PairingUi.SecondaryActionButton(stringResource(2131689686, composer), true, onBack, false, composer, 48, 8)
                    composer.endNode()
                }
                Unit
            }
            else -> {
                // Any kind outside 0 to 4 lands here, so this body needs the field layout set by
                // the constructor that takes two states.
                val composer = arg2 as Composer
                val changed = (arg3 as Number).toInt()
                val devices = this.f3 as DeviceActions
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The label is read straight from the stored Context rather than through
                    // stringResource.
                    val label = (this.f1 as Context).getString(2131690204)
                    composer.startReplaceGroup(594281719)
                    // The dialog action is rebuilt only when the device actions object is a
                    // different instance; the two states are captured but not compared.
                    val invalid = composer.changedInstance(devices)
                    val firstState = this.f2 as MutableState<*>
                    val secondState = this.f4 as MutableState<*>
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered == Composer.Empty) {
                        remembered = DialogAction(devices, firstState, secondState, 1)
                        composer.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as Function0<Unit>
                    composer.endReplaceGroup()
                    // Same primary dialog button as branch 0, but with changed flags 3072 and
                    // defaults mask 116.
                    Dialogs.DialogButton(label, onClick, null, ButtonVariant.PRIMARY, false, false, 0, composer, 3072, 116)
                }
                Unit
            }
        }
    }
}
