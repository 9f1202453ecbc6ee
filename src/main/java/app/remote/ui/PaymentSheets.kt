/*
 * Draws the purchase screen's payment pieces in Compose: plan cards, feature lists, status panels,
 * footer links and a bottom sheet for choosing a payment provider. `show` is the entry point. It
 * picks the screen texts from `PurchaseState`, hands layout to `PurchaseScreenBody`, and owns two
 * pieces of UI state: whether the provider sheet is open and which legal document dialog is
 * showing. The sheet runs `show` → `ShowSheetHost` → `ShowSheet` → `ShowSheetItem`, and every user
 * choice is passed back up through callbacks, so none of these functions changes the models they
 * draw. Shapes and colours come from this object's shared fields, so cards and panels look the
 * same across functions.
 */
package app.remote.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.remote.common.CommonStrings
import app.remote.theme.Palette

object PaymentSheets {
    /**
     * Shortcut to `Colors`, so every function here reads accents, outlines and backgrounds from
     * one place.
     */
    val colors: Colors = Colors

    /**
     * Corner shape used by `ShowPlanCard` for its clip, background and border, so all three follow
     * the same outline.
     */
    val planCardShape = RoundedCornerShape(16.dp)
    /**
     * Corner shape shared by the larger panels in `ShowPlanList`, `ShowHeader` and
     * `ShowOptionItem`.
     */
    val panelShape = RoundedCornerShape(20.dp)

    /**
     * Body of the payment provider sheet, top to bottom: a drag handle, a title row with a close
     * button, an order summary, a radio group of provider options, a confirm button and the terms
     * text. It keeps no selection state. Tapping an option calls `onSelectProvider`, and the
     * caller must send back a `SheetModel` whose options carry the new `selected` flags before the
     * confirm button can use them.
     */
    @Composable
    fun ShowSheet(
        sheet: SheetModel,
        onSelectProvider: (PaymentOption) -> Unit,
        onConfirm: (String) -> Unit,
        onDismiss: () -> Unit,
        onOpen: (Provider) -> Unit
    ) {
        // `verticalScroll` lets the content scroll when it is taller than the height cap set by
        // `ShowSheetHost`.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind {
                    // Faint accent wash fading to transparent over the full column height. It is
                    // drawn behind the content, so the text is never tinted.
                    drawRect(Brush.verticalGradient(listOf(colors.accent.copy(alpha = 0.06f), Color.Transparent)))
                }
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 28.dp),
        ) {
            // Drag handle
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(36.dp, 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.handle)
            )

            // Title row. The minimum 44dp height matches the close button, so the row keeps its
            // height even when the title is short.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .heightIn(min = 44.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Marked as a heading so screen readers can move to it directly. The weight pushes
                // the close button to the far end.
                Text(
                    text = resolveText(PaywallStrings.sheetTitle),
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                    color = Palette.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Read once here because the `semantics` block below is not composable and cannot
                // call `stringResource` itself.
                val closeLabel = stringResource(2131689687)
                // The 44dp outer box is the touch target and the inner 36dp box is what shows.
                // Click and description sit on the outer box, so the whole 44dp area closes the
                // sheet through `onDismiss`.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(role = Role.Button, onClick = onDismiss)
                        .semantics { contentDescription = closeLabel },
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Palette.surfaceVariant),
                        contentAlignment = Alignment.Center
                    ) {
                        // Draws the close "X" as two 2dp diagonals across a 16dp square, corner to
                        // corner. Round caps soften the ends.
                        Canvas(modifier = Modifier.size(16.dp)) {
                            val stroke = 2.dp.toPx()
                            drawLine(
                                color = Palette.textPrimary,
                                start = Offset.Zero,
                                end = Offset(size.width, size.height),
                                strokeWidth = stroke,
                                cap = StrokeCap.Round
                            )
                            drawLine(
                                color = Palette.textPrimary,
                                start = Offset(size.width, 0f),
                                end = Offset(0f, size.height),
                                strokeWidth = stroke,
                                cap = StrokeCap.Round
                            )
                        }
                    }
                }
            }

            // Order summary
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Palette.surfaceVariant)
                    .semantics(mergeDescendants = true) { }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Title and subtitle stack on the left and take the spare width, so the price on
                // the right keeps its natural size.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = resolveText(sheet.title),
                        color = Palette.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = resolveText(sheet.subtitle),
                        color = Palette.textSecondary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                // The row uses bottom alignment, so the large price lines up with the bottom of
                // the subtitle, not with the title.
                Text(
                    text = resolveText(sheet.price),
                    color = Palette.textPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 30.sp
                )
            }

            // `selectableGroup` groups the options so accessibility services treat them as one
            // radio group. Each item in the loop marks itself as a radio button.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp)
                    .selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // One row per option, in model order. `optionsEnabled` turns all rows on or off
                // together. There is no per-option toggle.
                for (option in sheet.options) {
                    ShowSheetItem(option, sheet.optionsEnabled) { onSelectProvider(option) }
                }
            }

            // The same interaction source is handed to the `Button` and read here. Its pressed
            // state switches the container colour, because `buttonColors` has no pressed colour of
            // its own.
            val interactionSource = remember { MutableInteractionSource() }
            val pressed by interactionSource.collectIsPressedAsState()
            // On tap, takes the first option whose `selected` is true and passes its id to
            // `onConfirm`. If none is selected, the tap does nothing. Whether the button can be
            // tapped at all is decided only by `sheet.canConfirm`, not by this lookup.
            Button(
                onClick = { sheet.options.firstOrNull { it.selected }?.let { onConfirm(it.id) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp)
                    .heightIn(min = 54.dp),
                enabled = sheet.canConfirm,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (pressed) colors.accentPressed else colors.accent,
                    contentColor = colors.onAccent,
                    disabledContainerColor = Palette.surfaceVariant,
                    disabledContentColor = Palette.textDisabled
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                interactionSource = interactionSource
            ) {
                Text(
                    text = resolveText(sheet.confirmLabel),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The terms line sends document taps back through `onOpen`, so the caller decides how
            // a document is shown.
            ShowTermsText(onOpen)
        }
    }

    /**
     * Wraps `ShowSheet` in a Material3 modal bottom sheet. The sheet opens straight to full
     * height, is at most 640dp wide, and uses the sheet content's own handle instead of the
     * library's. The library's handle is turned off with `dragHandle = null`, so only one handle
     * is drawn.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ShowSheetHost(
        sheet: SheetModel,
        onSelectProvider: (PaymentOption) -> Unit,
        onConfirm: (String) -> Unit,
        onDismiss: () -> Unit,
        onOpen: (Provider) -> Unit
    ) {
        val configuration = LocalConfiguration.current
        // With `skipPartiallyExpanded = true` the sheet has no half-open state. It is either fully
        // shown or hidden.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Swiping down or tapping the scrim both call `onDismissRequest`, which here is the
        // caller's `onDismiss`.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = sheetState,
            sheetMaxWidth = 640.dp,
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            containerColor = Palette.surface,
            contentColor = Palette.textPrimary,
            tonalElevation = 0.dp,
            scrimColor = colors.scrim,
            dragHandle = null
        ) {
            // Caps the content at 92% of the screen height in dp. On an 800dp screen that is
            // 736dp, so a strip of scrim stays visible above the sheet. Anything taller scrolls
            // inside `ShowSheet`.
            Box(modifier = Modifier.heightIn(max = (configuration.screenHeightDp * 0.92f).dp)) {
                ShowSheet(sheet, onSelectProvider, onConfirm, onDismiss, onOpen)
            }
        }
    }

    /** The purchase screen; its first-commit restart lambda (PipelineInvoker) names it show. */
    @Composable
    fun show(
        state: PurchaseState,
        message: ActionItem?,
        onBack: () -> Unit,
        onSelect: (String) -> Unit,
        onPurchase: (String) -> Unit,
        onSelectProvider: (PaymentOption) -> Unit,
        onRefreshPayment: () -> Unit,
        onRefreshStatus: () -> Unit,
        modifier: Modifier = Modifier,
        extraContent: @Composable ColumnScope.() -> Unit,
        onSecondaryAction: () -> Unit
    ) {
        // Holds the document whose dialog is open, or null when none is. It uses plain `remember`,
        // so an open dialog is lost when the activity is recreated, unlike the sheet flag below.
        val openDocument = remember { mutableStateOf<Provider?>(null) }
        // Whether the provider sheet is open. `rememberSaveable` keeps this flag across
        // configuration changes.
        val showSheet = rememberSaveable { mutableStateOf(false) }
        val sheet = state.paymentSheet
        // The effect is keyed on nullness only, so it reruns when `paymentSheet` goes from null to
        // a value or back. Arriving at a value opens the sheet. If the user then dismisses it, it
        // stays closed while the sheet keeps changing, and reopens only after the state passes
        // through null again.
        LaunchedEffect(sheet == null) {
            if (sheet != null) {
                showSheet.value = true
            }
        }
        val account = state.account
        val hasError = state.error != null
        val noPurchase = state.purchase == null
        val noPlans = state.plans.isEmpty()
        // Picks the title/subtitle pair. Any error wins. Otherwise, having no purchase while plans
        // exist gives the second pair. Every remaining case uses the second title with the common
        // default subtitle. For example, error null, purchase null and three plans gives the
        // second pair. An existing purchase, or no plans at all, falls to the last branch.
        val texts = if (hasError) {
            ScreenTexts(ResourceText(2131690474), ResourceText(2131690475))
        } else if (noPurchase && !noPlans) {
            ScreenTexts(ResourceText(2131690583), ResourceText(2131690584))
        } else {
            ScreenTexts(ResourceText(2131690583), CommonStrings.defaultSubtitle)
        }

        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Palette.background)
                .drawBehind {
                    // Accent wash over the top third of the screen only. `endY = size.height / 3`
                    // ends the gradient there, so the rest shows the plain background.
                    drawRect(
                        Brush.verticalGradient(
                            listOf(colors.accent.copy(alpha = 0.08f), Color.Transparent),
                            endY = size.height / 3
                        )
                    )
                }
        ) {
            // `BoxWithConstraints` supplies a scope that carries the available size, and it is
            // passed in as `this`. The same `showSheet` and `openDocument` holders read further
            // down are passed along too, so the body and this method share one sheet flag and one
            // dialog slot.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                PurchaseScreenBody(
                    this,
                    extraContent,
                    onBack,
                    state,
                    account,
                    message,
                    onRefreshStatus,
                    onSecondaryAction,
                    texts,
                    onSelect,
                    showSheet,
                    onPurchase,
                    onRefreshPayment,
                    openDocument
                )
            }
        }

        // The sheet is composed only while both the flag and the model are present. If the model
        // becomes null, the sheet leaves the composition even if the flag is still true.
        if (showSheet.value && sheet != null) {
            ShowSheetHost(
                sheet,
                onSelectProvider,
                onConfirm = { id ->
                    showSheet.value = false
                    onPurchase(id)
                },
                onDismiss = { showSheet.value = false },
                onOpen = { openDocument.value = it }
            )
        }

        // Read into a local so the null check smart-casts. The dialog stays while the value is
        // non-null, and dismissing clears it. It can appear on top of the open sheet, because the
        // sheet's terms links set this same holder.
        val value = openDocument.value
        if (value != null) {
            ProviderDialog(value, onDismiss = { openDocument.value = null })
        }
    }

    /**
     * Builds one centred sentence from a format string that takes the terms and privacy titles as
     * arguments. It then makes each title inside that sentence a clickable link that calls
     * `onOpen` with the matching provider.
     */
    @Composable
    fun ShowTermsText(onOpen: (Provider) -> Unit) {
        val termsLabel = stringResource(Provider.TERMS.titleRes())
        val privacyLabel = stringResource(Provider.PRIVACY.titleRes())
        // The two titles are put into the format string here, so the link search below looks for
        // exactly the text that is shown.
        val fullText = stringResource(2131690531, termsLabel, privacyLabel)
        val text = buildAnnotatedString {
            append(fullText)
            // For each title, finds its first occurrence in the sentence and links that character
            // range. If the sentence is "Accept Terms and Privacy", the first link covers from the
            // index of "Terms" to that index plus 5. A title that does not occur in the translated
            // sentence is silently left as plain text.
            for ((label, document) in listOf(termsLabel to Provider.TERMS, privacyLabel to Provider.PRIVACY)) {
                val start = fullText.indexOf(label)
                if (start >= 0) {
                    // The link tag is the provider's name. The listener calls `onOpen` directly,
                    // so the tag only labels the annotation.
                    addLink(
                        LinkAnnotation.Clickable(
                            tag = document.name,
                            styles = TextLinkStyles(style = SpanStyle(color = colors.accent)),
                            linkInteractionListener = { onOpen(document) }
                        ),
                        start,
                        start + label.length
                    )
                }
            }
        }
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            color = colors.mutedText,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
    }

    /**
     * One provider row in the sheet: a coloured square with the name's first letter, the name, and
     * a hand-drawn radio circle. The whole row is one selectable radio element. Its colours come
     * from `SelectionStyle` for the current `selected` flag.
     */
    @Composable
    private fun ShowSheetItem(option: PaymentOption, enabled: Boolean, onClick: () -> Unit) {
        val shape = RoundedCornerShape(14.dp)
        val name = resolveText(option.name)
        val style = SelectionStyle.of(option.selected)
        // `clip` comes before `selectable`, so the ripple stays inside the rounded shape.
        // `mergeDescendants` with the name as description makes a screen reader read the row as
        // one radio item.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clip(shape)
                .background(style.background, shape)
                .border(style.borderWidth, style.borderColor, shape)
                .selectable(
                    selected = option.selected,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = onClick
                )
                .semantics(mergeDescendants = true) { contentDescription = name }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon square uses a separate background colour only for the option whose id is
            // exactly that literal. Its semantics are cleared so the single letter is not read on
            // top of the row description.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        if (option.id == "alipay-app-pay") colors.alipayIconBackground
                        else colors.providerIconBackground
                    )
                    .clearAndSetSemantics { },
                contentAlignment = Alignment.Center
            ) {
                // `take(1)` gives the first character, or an empty string when the name is empty.
                Text(
                    text = name.take(1),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = name,
                modifier = Modifier.weight(1f),
                color = Palette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            // Radio indicator in a 22dp canvas. The outer ring's radius is half the smaller side
            // minus 1dp, with a 2dp stroke. At 22dp that is 11 − 1 = 10dp, so the stroke spans 9
            // to 11dp and stays inside the canvas.
            Canvas(modifier = Modifier.size(22.dp)) {
                val radius = size.minDimension / 2
                drawCircle(
                    color = if (option.selected) colors.accent else colors.outline,
                    radius = radius - 1.dp.toPx(),
                    style = Stroke(width = 2.dp.toPx())
                )
                // A selected option also gets a filled dot of half the outer radius, 5.5dp at this
                // size, in the accent colour.
                if (option.selected) {
                    drawCircle(color = colors.accent, radius = radius / 2)
                }
            }
        }
    }

    /**
     * Back/cancel button: a 48dp touch target around a 40dp bordered square with a chevron
     * pointing left. The −4dp offset shifts it left, so the visible square lines up closer to the
     * content edge while keeping the full target.
     */
    @Composable
    fun ShowCancelButton(onClick: () -> Unit) {
        val label = stringResource(2131690910)
        Box(
            modifier = Modifier
                .offset(x = (-4).dp)
                .size(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Palette.surface)
                    .border(1.dp, Palette.border, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Chevron on an 18dp canvas: from (11.7, 3.6) to the tip at (6.3, 9) and back out
                // to (11.7, 14.4), all in dp. Both strokes share the tip point, so they join
                // there.
                Canvas(modifier = Modifier.size(18.dp)) {
                    val stroke = 2.dp.toPx()
                    drawLine(
                        color = Palette.textPrimary,
                        start = Offset(size.width * 0.65f, size.height * 0.2f),
                        end = Offset(size.width * 0.35f, size.height * 0.5f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )
                    drawLine(
                        color = Palette.textPrimary,
                        start = Offset(size.width * 0.35f, size.height * 0.5f),
                        end = Offset(size.width * 0.65f, size.height * 0.8f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )
                }
            }
        }
    }

    /**
     * Feature list panel. `showHeader` adds a badge and title row. `detailed` keeps only
     * highlighted features, shows each feature's detail text on the right, and adds a divider and
     * footnote.
     */
    @Composable
    fun ShowPlanList(
        showHeader: Boolean,
        detailed: Boolean
    ) {
        // Separator used to join title and detail into one spoken description for each feature
        // row.
        val separator = stringResource(2131690406)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(panelShape)
                .background(colors.cardBackground, panelShape)
                .border(1.dp, colors.outline, panelShape)
                .padding(horizontal = 18.dp, vertical = if (showHeader) 16.dp else 14.dp)
        ) {
            if (showHeader) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 28.dp)
                        .padding(bottom = 10.dp)
                        .semantics(mergeDescendants = true) { },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ShowProBadge()
                    // The title source depends on `detailed`, not on `showHeader`. The header only
                    // decides whether a title is shown at all.
                    val title = if (detailed) PaywallStrings.proFeaturesTitle else PaywallStrings.featuresTitle
                    // `fill = false` lets the title shrink to fit its text instead of taking the
                    // whole leftover width, so the badge and title stay grouped at the start.
                    Text(
                        text = resolveText(title),
                        modifier = Modifier.weight(1f, fill = false),
                        color = Palette.textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // `detailed` keeps only features with `highlighted` true. Otherwise every feature from
            // `PaywallStrings.features()` is listed.
            val features = if (detailed) {
                PaywallStrings.features().filter { it.highlighted }
            } else {
                PaywallStrings.features()
            }
            for (feature in features) {
                val title = feature.title.resolve()
                val detail = feature.detail.resolve()
                // `clearAndSetSemantics` replaces what the check mark and texts would say with one
                // description. In detailed mode that is title, separator and detail. Otherwise it
                // is the title alone, which matches what is shown.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 34.dp)
                        .padding(vertical = 3.dp)
                        .clearAndSetSemantics {
                            contentDescription = if (detailed) title + separator + detail else title
                        },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Draws the check mark drawn by `ShowDivider` in front of the title.
                    ShowDivider()
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = Palette.textPrimary,
                        fontSize = 15.sp,
                        lineHeight = 20.sp
                    )
                    if (detailed) {
                        Text(
                            text = detail,
                            color = colors.mutedText,
                            fontSize = 12.sp,
                            textAlign = TextAlign.End,
                            lineHeight = 16.sp
                        )
                    }
                }
            }

            // Detailed mode closes the list with an outline-coloured divider and a muted footnote
            // under it.
            if (detailed) {
                HorizontalDivider(
                    modifier = Modifier.padding(top = 8.dp),
                    color = colors.outline
                )
                Text(
                    text = resolveText(PaywallStrings.featuresFootnote),
                    modifier = Modifier.padding(top = 10.dp),
                    color = colors.mutedText,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }

    /**
     * Accent-bordered panel with a centred headline taken from `title`, plus a fixed subtitle. The
     * merged semantics make a screen reader read both lines as one item.
     */
    @Composable
    fun ShowHeader(title: ActionItem) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(panelShape)
                .background(colors.panelBackground, panelShape)
                .border(2.dp, colors.accent, panelShape)
                .semantics(mergeDescendants = true) { }
                .padding(horizontal = 18.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title.resolve(),
                color = colors.accent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 27.sp
            )
            Text(
                text = resolveText(PaywallStrings.headerSubtitle),
                modifier = Modifier.padding(top = 6.dp),
                color = Palette.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp
            )
        }
    }

    /**
     * Full-width primary button whose label and enabled state come from `item`. It uses the same
     * pressed-colour approach as the sheet's confirm button: a shared interaction source switches
     * between the accent and its pressed variant.
     */
    @Composable
    fun ShowInfoRow(item: InfoItem, onClick: () -> Unit) {
        val interactionSource = remember { MutableInteractionSource() }
        val pressed by interactionSource.collectIsPressedAsState()
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp),
            enabled = item.enabled,
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (pressed) colors.accentPressed else colors.accent,
                contentColor = colors.onAccent,
                disabledContainerColor = Palette.surfaceVariant,
                disabledContentColor = Palette.textDisabled
            ),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            interactionSource = interactionSource
        ) {
            Text(
                text = item.label.resolve(),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    // Check mark drawn in front of each feature line
    @Composable
    fun ShowDivider(color: Color = colors.accent) {
        // Two strokes on a 16dp canvas: from (2.4, 8.8) down to (6.72, 12.8), then up to (13.6,
        // 4), in dp. The shared middle point joins them into a tick.
        Canvas(modifier = Modifier.size(16.dp)) {
            val stroke = 2.dp.toPx()
            drawLine(
                color = color,
                start = Offset(size.width * 0.15f, size.height * 0.55f),
                end = Offset(size.width * 0.42f, size.height * 0.8f),
                strokeWidth = stroke,
                cap = StrokeCap.Round
            )
            drawLine(
                color = color,
                start = Offset(size.width * 0.42f, size.height * 0.8f),
                end = Offset(size.width * 0.85f, size.height * 0.25f),
                strokeWidth = stroke,
                cap = StrokeCap.Round
            )
        }
    }

    /**
     * Centred row of small text links: terms, privacy and, only when `showRestore` is true,
     * restore. The links are separated by dots.
     */
    @Composable
    fun ShowTermsFooter(showRestore: Boolean, onRestore: () -> Unit, onOpen: (Provider) -> Unit) {
        // Local composable lambda so each link gets the same click role, style and padding. The
        // 8dp vertical padding sits inside the clickable area, so the touch target is taller than
        // the 12sp text.
        val link: @Composable (String, () -> Unit) -> Unit = { text, onClick ->
            Text(
                text = text,
                modifier = Modifier
                    .clickable(role = Role.Button, onClick = onClick)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                color = colors.mutedText,
                fontSize = 12.sp
            )
        }
        val dot: @Composable () -> Unit = {
            Text(text = "·", color = colors.mutedText, fontSize = 12.sp)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The document links hand their provider to `onOpen`. The restore link calls
            // `onRestore` directly.
            link(stringResource(Provider.TERMS.titleRes())) { onOpen(Provider.TERMS) }
            dot()
            link(stringResource(Provider.PRIVACY.titleRes())) { onOpen(Provider.PRIVACY) }
            if (showRestore) {
                dot()
                link(resolveText(PaywallStrings.restoreLabel), onRestore)
            }
        }
    }

    /**
     * Selectable plan card showing title, optional subtitle, a price split into amount and smaller
     * suffix, optional detail and footnote, and an optional badge floating on the top edge. A
     * selected card gets an outer glow, more height and a larger price. All visible text is joined
     * into one content description.
     */
    @Composable
    fun ShowPlanCard(
        plan: PlanCard,
        selected: Boolean,
        enabled: Boolean,
        onClick: () -> Unit,
    ) {
        val discount = plan.discount
        // Choosing the badge: a discount picks one of two format strings, depending on
        // `recommended`, each filled with the discount percent. Without a discount, a recommended
        // plan gets the fixed recommended badge and any other plan gets none.
        val badgeText: ResourceText? = if (discount != null) {
            ResourceText(if (plan.recommended) 2131690542 else 2131690556, listOf(discount.percent))
        } else {
            if (plan.recommended) PaywallStrings.recommendedBadge else null
        }
        val badge = if (badgeText == null) null else resolveText(badgeText)
        val title = plan.title.resolve()
        val subtitle = plan.subtitle?.resolve()
        val price = plan.price.resolve()
        val priceDetail = plan.priceDetail?.resolve()
        val footnote = plan.footnote?.resolve()
        // Null parts are dropped before joining, so a plan with only a title and price is
        // described as those two joined by the separator. This string stands in for the whole card
        // when read aloud.
        val summary = listOfNotNull(title, badge, subtitle, price, priceDetail, footnote)
            .joinToString(stringResource(2131690406))

        // Splits the price into the text before the amount, the amount and the rest
        val resolved = plan.price.resolve()
        // Greedy split into leading non-digits, a run of digits, dots and commas, and the rest.
        // "$9.99/mo" gives "$", "9.99" and "/mo". "US$ 1,299.00 per year" gives "US$ ", "1,299.00"
        // and " per year". `.` does not match line breaks, so a multi-line price never matches.
        val match = Regex("^([^0-9]*)([0-9.,]+)(.*)$").find(resolved)
        val (pricePrefix, priceAmount, priceSuffix) = if (match != null) {
            Triple(match.groupValues[1], match.groupValues[2], match.groupValues[3])
        } else {
            // With no match, the whole price becomes the amount and shows in the large style with
            // no suffix. For example, "Free" has no digits and lands here.
            Triple("", resolved, "")
        }
        val style = SelectionStyle.of(selected)

        Box(modifier = Modifier.fillMaxWidth()) {
            // A selected card gets a 6dp translucent accent stroke. It comes before `clip` in the
            // chain, so the card's rounded clip does not cut it, and half the stroke falls outside
            // the card's bounds.
            val glow = if (selected) {
                Modifier.drawBehind {
                    drawRoundRect(
                        color = colors.accent.copy(alpha = 0.2f),
                        cornerRadius = CornerRadius(16.dp.toPx()),
                        style = Stroke(width = 6.dp.toPx())
                    )
                }
            } else {
                Modifier
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(glow)
                    .heightIn(min = if (selected) 68.dp else 60.dp)
                    .clip(planCardShape)
                    .background(style.background, planCardShape)
                    .border(style.borderWidth, style.borderColor, planCardShape)
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = onClick
                    )
                    .semantics(mergeDescendants = true) { contentDescription = summary }
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = plan.title.resolve(),
                        color = Palette.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 22.sp
                    )
                    if (plan.subtitle != null) {
                        Text(
                            text = plan.subtitle.resolve(),
                            color = Palette.textSecondary,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    }
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    // Prefix and amount use the text's large bold style. Only the suffix gets the
                    // smaller secondary span, so "/mo" sits lighter beside "$9.99".
                    val priceText = buildAnnotatedString {
                        append(pricePrefix + priceAmount)
                        withStyle(
                            SpanStyle(
                                color = Palette.textSecondary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        ) {
                            append(priceSuffix)
                        }
                    }
                    Text(
                        text = priceText,
                        color = Palette.textPrimary,
                        fontSize = if (selected) 22.sp else 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End,
                        lineHeight = 28.sp
                    )
                    if (plan.priceDetail != null) {
                        Text(
                            text = plan.priceDetail.resolve(),
                            color = Palette.textSecondary,
                            fontSize = 12.sp,
                            textAlign = TextAlign.End,
                            lineHeight = 16.sp
                        )
                    }
                    if (plan.footnote != null) {
                        Text(
                            text = plan.footnote.resolve(),
                            color = Palette.textSecondary,
                            fontSize = 12.sp,
                            textAlign = TextAlign.End,
                            lineHeight = 16.sp
                        )
                    }
                }
            }
            // The badge is drawn in the outer box, on top of the row, at the top-end corner. The
            // −12dp y offset lifts it over the card's top edge. Its semantics are cleared because
            // the summary above already includes the badge text.
            if (badge != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = (-16).dp, y = (-12).dp)
                        .height(22.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(colors.accent)
                        .padding(horizontal = 10.dp)
                        .clearAndSetSemantics { },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = badge,
                        color = colors.onAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 16.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }

    /**
     * Small accent pill with the fixed text "PRO". Its semantics are cleared, so merged rows that
     * contain it read only their own titles.
     */
    @Composable
    fun ShowProBadge() {
        Box(
            modifier = Modifier
                .height(26.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colors.accent)
                .padding(horizontal = 9.dp)
                .clearAndSetSemantics { },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "PRO",
                color = colors.onAccent,
                fontSize = 14.sp,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 18.sp,
                maxLines = 1
            )
        }
    }

    /**
     * Plan status panel: badge, title and status on one line, then an optional price with its
     * label, then an optional note. A message passed in replaces the option's own note and is
     * shown in the attention colour.
     */
    @Composable
    fun ShowOptionItem(option: OptionItem, message: ActionItem?) {
        val current = option.isCurrent
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (current) {
                        Modifier
                    } else {
                        Modifier.drawBehind {
                            drawRoundRect(
                                color = colors.accent.copy(alpha = 0.2f),
                                cornerRadius = CornerRadius(20.dp.toPx()),
                                style = Stroke(width = 6.dp.toPx())
                            )
                        }
                    }
                )
                .clip(panelShape)
                .background(colors.panelBackground, panelShape)
                .border(2.dp, if (current) Palette.attention else colors.accent, panelShape)
                .semantics(mergeDescendants = true) { }
                .padding(18.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ShowProBadge()
                Text(
                    text = option.title.resolve(),
                    modifier = Modifier.weight(1f),
                    color = Palette.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = option.status.resolve(),
                    color = colors.accent,
                    fontSize = 13.sp
                )
            }
            val price = option.price
            // The price label and the large price appear together, and only when `option.price` is
            // non-null.
            if (price != null) {
                Text(
                    text = resolveText(PaywallStrings.priceLabel),
                    modifier = Modifier.padding(top = 14.dp),
                    color = Palette.textSecondary,
                    fontSize = 13.sp
                )
                Text(
                    text = price.resolve(),
                    modifier = Modifier.padding(top = 2.dp),
                    color = Palette.textPrimary,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 34.sp
                )
            }
            // `message` wins over `option.note` whenever it is non-null. The text colour is chosen
            // from `message` too, so an option's own note is always shown in secondary text.
            val note = message ?: option.note
            if (note != null) {
                Text(
                    text = note.resolve(),
                    modifier = Modifier.padding(top = 6.dp),
                    color = if (message != null) Palette.attention else Palette.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
            }
        }
    }
}
