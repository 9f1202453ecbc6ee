/*
 * Renders an account's login-device screens with Jetpack Compose: the device list, the notice
 * shown after this device was removed, the remove-confirmation dialog, the verification bottom
 * sheet and a short toast. The route functions read fields of ControllerUiState and pass
 * ControllerViewModel method references down as callbacks, so every composable below them only
 * reads state and reports user actions. Timestamps arrive as ISO-8601 strings and go through
 * Instant.parse inside runCatching, so a malformed value shows a fallback text instead of
 * throwing. Countdowns for code resend and list refresh are driven by local `now` clocks that tick
 * once per second in LaunchedEffect loops.
 */
package app.remote.ui

import account.AccountDeviceRemovalNotice
import account.LoginDeviceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors.accentColor as AccentColor
import app.ui.AppAlertDialog
import app.ui.ThemeColors.background as AppBackground
import app.ui.AppToast
import app.ui.ThemeColors.borderSubtle as BadgeBorder
import app.ui.ThemeColors.borderColor as ButtonBorder
import app.ui.ThemeColors.Error as ErrorColor
import app.ui.ThemeColors.iconBackground as IconBackground
import app.ui.ThemeColors.outline as OutlineColor
import app.ui.ThemeColors.sheetBackground as SheetColor
import app.ui.ThemeColors.surfaceColor as SurfaceColor
import app.ui.ThemeColors.mutedText as TextMuted
import app.ui.ThemeColors.TextPrimary
import app.ui.ThemeColors.TextSecondary
import app.ui.primaryButtonBorder
import app.ui.primaryButtonColors
import app.remote.ui.resolveStringComposable as localizedString
import app.remote.ui.resolveStringComposable as resolve
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale

/**
 * Shared shape for the rounded card drawn by SlotContainer around each group of device rows.
 */
val sectionShape = RoundedCornerShape(16.dp)

/**
 * Shape of the square backdrop behind each device icon in DeviceItem.
 */
val deviceIconShape = RoundedCornerShape(12.dp)

val headerText: TextRes = LoginDeviceTexts.header

/**
 * Binds the removal notice from controller state to DeviceRemovalContent and sends acknowledgement
 * straight to the view model.
 */
@Composable
internal fun DeviceRemovalRoute(
    state: ControllerUiState,
    controller: ControllerViewModel,
    modifier: Modifier,
) {
    DeviceRemovalContent(
        notice = state.accountDeviceRemoval,
        onAcknowledge = controller::acknowledgeDeviceRemoval,
        modifier = modifier,
    )
}

/**
 * Full-screen notice shown after this device has been removed from the account; pressing back and
 * tapping the button both call onAcknowledge.
 */
@Composable
fun DeviceRemovalContent(
    notice: AccountDeviceRemovalNotice?,
    onAcknowledge: () -> Unit,
    modifier: Modifier,
) {
    val zone = ZoneId.systemDefault()

    // A null notice yields a generic message with no arguments; otherwise the message is filled
    // with the removal time and the remover's display name.
    val removedText = if (notice == null) {
        TextRes(2131690274)
    } else {
        // An unparsable or non-ISO removedAt becomes null here, and the time argument falls back
        // to an empty literal rather than failing the screen.
        val instant = runCatching { Instant.parse(notice.removedAt) }.getOrNull()
        val removedAt: LocalizedText = if (instant != null) DateTimeItem(instant, zone, 2131690235) else LiteralText("")
        TextRes(2131690272, listOf(removedAt, notice.byDisplayName))
    }

    val title = TextRes(2131690275)
    // The first line depends on the notice; the second is fixed text appended after it.
    val lines: List<LocalizedText> = listOf(removedText, TextRes(2131690277))
    val copy = LoginDeviceRemovedNotice(title, lines, TextRes(2131690271), TextRes(2131690273))

    // The back gesture is routed to the same acknowledge callback, so leaving this screen always
    // acknowledges the removal.
    BackHandler(onBack = onAcknowledge)

    Box(
        modifier = modifier.fillMaxSize().background(AppBackground),
        contentAlignment = Alignment.Center,
    ) {
        // Width is capped at 480dp so the notice stays readable on tablets, and the column scrolls
        // when text exceeds the screen height.
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(72.dp).background(IconBackground, RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // "phone" matches none of TextSpacer's named kinds, so the default phone outline
                // is drawn, here at 34dp.
                TextSpacer("phone", TextSecondary, 34)
            }
            Text(
                text = localizedString(title),
                modifier = Modifier.semantics { heading() },
                color = TextPrimary,
                fontSize = 20.sp,
                textAlign = TextAlign.Center,
            )
            // Each prepared line becomes its own centered paragraph under the title.
            for (line in lines) {
                Text(
                    text = line.resolve(),
                    color = TextSecondary,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp,
                )
            }
            Spacer(Modifier.height(6.dp))
            Button(
                onClick = onAcknowledge,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = primaryButtonColors(),
                border = primaryButtonBorder(true),
            ) {
                Text(text = localizedString(copy.action))
            }
            Text(
                text = localizedString(copy.footnote),
                color = TextMuted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Rounded, outlined card that hosts a group of rows. */
@Composable
fun SlotContainer(content: @Composable () -> Unit) {
    // Draws the fill and the 1dp outline with the same sectionShape so the border follows the
    // rounded corners exactly.
    Column(
        Modifier
            .fillMaxWidth()
            .background(SurfaceColor, sectionShape)
            .border(1.dp, OutlineColor, sectionShape),
    ) {
        content()
    }
}

/** Small refresh glyph drawn in [color]. */
@Composable
fun ColoredSpacer(color: Color) {
    // Draws a 300° open arc starting at -60°, leaving a 60° gap that reads as a refresh circle.
    Canvas(Modifier.size(16.dp)) {
        val stroke = Stroke(width = 1.5.dp.toPx())
        // Insetting the arc by the stroke width keeps the whole stroke inside the 16dp canvas
        // instead of clipping at the edges.
        val inset = stroke.width
        drawArc(
            color = color,
            startAngle = -60f,
            sweepAngle = 300f,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = Size(this.size.width - inset * 2, this.size.height - inset * 2),
            style = stroke,
        )
    }
}

/** Outline of a phone, tablet or desktop, chosen by [kind]. */
@Composable
fun TextSpacer(kind: String, color: Color, size: Int = 20) {
    // All geometry is in fractions of the canvas, so the default 20dp and the 34dp used by the
    // removal notice draw the same figure at different scales.
    Canvas(Modifier.size(size.dp)) {
        val stroke = Stroke(width = 1.5.dp.toPx())
        val w = this.size.width
        val h = this.size.height
        // "desktop" draws a wide monitor plus a stand line, "tablet" a tall 70%×80% rectangle, and
        // any other value, including unknown kinds, a narrow 40%×80% phone.
        when (kind) {
            "desktop" -> {
                drawRoundRect(
                    color = color,
                    topLeft = Offset(w * 0.1f, h * 0.2f),
                    size = Size(w * 0.8f, h * 0.5f),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                    style = stroke,
                )
                // Stand line sits at 85% of the height and spans 35% to 65% of the width, below
                // the monitor that ends at 70%.
                drawLine(color, Offset(w * 0.35f, h * 0.85f), Offset(w * 0.65f, h * 0.85f), strokeWidth = stroke.width)
            }
            "tablet" -> drawRoundRect(
                color = color,
                topLeft = Offset(w * 0.15f, h * 0.1f),
                size = Size(w * 0.7f, h * 0.8f),
                cornerRadius = CornerRadius(3.dp.toPx()),
                style = stroke,
            )
            else -> drawRoundRect(
                color = color,
                topLeft = Offset(w * 0.3f, h * 0.1f),
                size = Size(w * 0.4f, h * 0.8f),
                cornerRadius = CornerRadius(3.dp.toPx()),
                style = stroke,
            )
        }
    }
}

@Composable
fun RowDivider() {
    HorizontalDivider(color = OutlineColor)
}

/** Error line under an input. */
@Composable
fun TextLine(text: LocalizedText) {
    // A polite live region makes screen readers announce the error when it appears without
    // interrupting current speech.
    Text(
        text = text.resolve(),
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = ErrorColor,
        fontSize = 13.sp,
    )
}

@Composable
fun LabeledRow(label: String, value: String?) {
    // The label takes all remaining width and is marked as a heading; the optional value sits at
    // the right end and is omitted when null.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f).semantics { heading() },
            color = TextMuted,
            fontSize = 12.sp,
        )
        if (value != null) {
            Text(text = value, color = TextMuted, fontSize = 12.sp)
        }
    }
}

@Composable
fun InputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    keyboardType: KeyboardType,
    isError: Boolean,
    description: String,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    // The border turns to the error color when isError is set, so callers flag invalid input
    // without an extra widget.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(AppBackground, RoundedCornerShape(12.dp))
            .border(1.dp, if (isError) ErrorColor else OutlineColor, RoundedCornerShape(12.dp))
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The placeholder is drawn in the same Box beneath the text field and only while the value
        // is empty, so it vanishes on the first typed character.
        Box(Modifier.weight(1f).padding(vertical = 12.dp)) {
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    color = TextMuted,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The contentDescription gives the field a spoken label, since the placeholder Text is
            // not attached to the input.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = description },
                enabled = enabled,
                textStyle = TextStyle(color = TextPrimary, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                singleLine = true,
                cursorBrush = SolidColor(AccentColor),
            )
        }
        // Optional trailing slot sits outside the weighted box, so it keeps its natural width and
        // the input shrinks instead.
        if (trailingContent != null) trailingContent()
    }
}

/** Cancel button followed by the primary action button. */
@Composable
fun ActionRow(
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
    cancelEnabled: Boolean,
    onCancel: () -> Unit,
) {
    // Both buttons use weight(1f), so they always split the row evenly; cancel has its own enable
    // flag independent of the primary action.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(
            onClick = onCancel,
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            enabled = cancelEnabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = SurfaceColor,
                contentColor = TextSecondary,
                disabledContainerColor = SurfaceColor,
                disabledContentColor = TextMuted,
            ),
            border = BorderStroke(1.dp, OutlineColor),
        ) {
            Text(text = stringResource(android.R.string.cancel))
        }
        Button(
            onClick = onClick,
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            enabled = enabled,
            shape = RoundedCornerShape(12.dp),
            colors = primaryButtonColors(),
            border = primaryButtonBorder(enabled),
        ) {
            Text(text = title)
        }
    }
}

/** Verification that first asks for a phone number, then for the code sent to it. */
@Composable
internal fun LoginDeviceVerificationContent(
    state: DeviceVerificationUiState,
    onSendCode: (String) -> Unit,
    onVerifyCode: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Phone-entry variant: the user types a phone number, sends a code to it, then enters the code
    // in the second field.
    val codeLabel = localizedString(LoginDeviceTexts.codeLabel)
    val phoneHint = localizedString(TextRes(2131689582))
    // The typed phone number lives only in this composable; it is passed to onSendCode when the
    // send button is tapped.
    var phone by remember { mutableStateOf("") }
    val step = state.step
    val error = state.error
    val phoneError = state.phoneError
    val busy = state.busy
    // The entered code is keyed on maskedPhone, so it is cleared whenever the state reports a
    // different masked number.
    var code by remember(state.maskedPhone) { mutableStateOf("") }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts whenever the resend deadline changes and wakes once a second until it passes; if
    // the deadline is already past the loop does not run.
    LaunchedEffect(state.resendAtMillis) {
        now = System.currentTimeMillis()
        while (now < state.resendAtMillis) {
            delay(1_000)
            now = System.currentTimeMillis()
        }
    }
    // Ceiling division to whole seconds: 1,500ms left gives (1500+999)/1000 = 2. Past deadlines
    // can yield negative values, e.g. -2,000ms gives -1, which the clamp below turns into 0.
    var remainingSeconds = (state.resendAtMillis - now + 999) / 1000
    if (remainingSeconds < 0L) {
        remainingSeconds = 0L
    }
    // Sending needs an idle state, an expired cooldown and a non-blank phone number.
    val canSend = !busy && remainingSeconds == 0L && phone.isNotBlank()
    val maskedPhone = state.maskedPhone
    // Shows the masked number as a hint when one is known and non-blank, otherwise a generic
    // placeholder.
    val phonePlaceholder = localizedString(
        if (maskedPhone != null && maskedPhone.isNotBlank()) TextRes(2131690261, listOf(maskedPhone)) else TextRes(2131690260),
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = localizedString(LoginDeviceTexts.verifyTitle),
            modifier = Modifier.semantics { heading() },
            color = TextPrimary,
            fontSize = 18.sp,
        )
        Text(text = phoneHint, color = TextSecondary, fontSize = 14.sp)
        val inputEnabled = !busy
        // The phone field is marked as an error only when the state carries a phone-specific
        // error, which is shown right below it.
        InputField(phone, { phone = it }, phonePlaceholder, inputEnabled, KeyboardType.Phone, phoneError != null, phoneHint)
        if (phoneError != null) {
            TextLine(phoneError)
        }
        // The code field accepts input only in the CODE step; the send button sits inside it as
        // trailing content.
        InputField(
            value = code,
            onValueChange = { code = it },
            placeholder = codeLabel,
            enabled = !busy && step == VerificationStep.CODE,
            keyboardType = KeyboardType.NumberPassword,
            isError = error != null,
            description = codeLabel,
            trailingContent = {
                TextButton(onClick = { onSendCode(phone) }, enabled = canSend) {
                    Text(
                        text = localizedString(
                            if (remainingSeconds > 0L) TextRes(2131690280, listOf(remainingSeconds)) else LoginDeviceTexts.sendCode,
                        ),
                        color = AccentColor,
                        fontSize = 13.sp,
                    )
                }
            },
        )
        if (error != null) {
            TextLine(error)
        }
        // The verifying spinner appears only when busy during the CODE step, not while a code is
        // being sent.
        if (busy && step == VerificationStep.CODE) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = TextSecondary,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = localizedString(LoginDeviceTexts.verifyingProgress),
                    color = TextSecondary,
                    fontSize = 13.sp,
                )
            }
        }
        val verifyLabel = localizedString(LoginDeviceTexts.verifyAction)
        // Verification requires exactly six characters, an unlocked code and the CODE step; with
        // five or seven characters the button stays disabled.
        val canVerify = !busy && !state.codeLocked && step == VerificationStep.CODE && code.length == 6
        // Cancel stays enabled whenever no request is running, matching the input fields' enabled
        // flag.
        ActionRow(verifyLabel, canVerify, { onVerifyCode(code) }, inputEnabled, onDismiss)
    }
}

/**
 * Renders the login-device overlays only when accountMode is exactly "signed-in"; any other mode
 * renders nothing.
 */
@Composable
internal fun LoginDevicesGate(
    state: ControllerUiState,
    controller: ControllerViewModel,
) {
    if (state.accountMode != "signed-in") return
    LoginDevicesPageContent(
        page = state.loginDevices,
        onDismissVerification = controller::dismissLoginDeviceVerification,
        onSendCode = controller::sendLoginDeviceVerificationCode,
        onVerifyCode = controller::verifyLoginDeviceCode,
        onDismissRemoval = controller::dismissLoginDeviceRemoval,
        onConfirmRemoval = controller::confirmLoginDeviceRemoval,
        onConsumeToast = controller::consumeLoginDevicesToast,
    )
}

/**
 * Overlay layer for the device page: verification sheet, removal confirmation dialog and toast,
 * each shown only while its state field is non-null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LoginDevicesPageContent(
    page: LoginDevicesUiState,
    onDismissVerification: () -> Unit,
    onSendCode: (String) -> Unit,
    onVerifyCode: (String) -> Unit,
    onDismissRemoval: () -> Unit,
    onConfirmRemoval: () -> Unit,
    onConsumeToast: (Long) -> Unit,
) {
    val configuration = LocalConfiguration.current

    val verification = page.verification
    if (verification != null) {
        // The sheet exists only while verification state is present; dismissing it reports back
        // through onDismissVerification.
        ModalBottomSheet(
            onDismissRequest = onDismissVerification,
            sheetState = rememberModalBottomSheetState(
                confirmValueChange = { it != SheetValue.Hidden || !verification.busy },
            ),
            sheetMaxWidth = 480.dp,
            containerColor = SheetColor,
        ) {
            LoginDeviceCard(verification, onSendCode, onVerifyCode, onDismissVerification)
        }
    }

    val removal = page.confirm
    if (removal != null) {
        val target = removal.target
        val name = target.displayName
        // Desktop targets get their own wording for the first and third lines; the middle line is
        // the same for all kinds.
        val isDesktop = target.kind == "desktop"
        val title = TextRes(2131690231, listOf(name))
        val lines = listOf(
            TextRes(if (isDesktop) 2131690226 else 2131690228),
            TextRes(2131690230),
            TextRes(if (isDesktop) 2131690227 else 2131690229),
        )
        val copy = LoginDeviceConfirmCopy(title, lines, LoginDeviceTexts.removeConfirm)
        val insets = WindowInsets.systemBars.asPaddingValues()
        // Keep the dialog inside the visible screen, but never shorter than 160dp.
        val available = configuration.screenHeightDp.dp - insets.calculateTopPadding() - insets.calculateBottomPadding() - 24.dp
        val maxHeight = available.coerceAtLeast(160.dp)
        AppAlertDialog(
            onDismissRequest = onDismissRemoval,
            title = localizedString(title),
            confirmButton = {
                TextButton(onClick = onConfirmRemoval, enabled = !removal.busy) {
                    Text(text = localizedString(copy.confirm), color = ErrorColor)
                }
            },
            modifier = Modifier.heightIn(max = maxHeight),
            dismissButton = {
                TextButton(onClick = onDismissRemoval, enabled = !removal.busy) {
                    Text(text = stringResource(android.R.string.cancel), color = TextSecondary)
                }
            },
            dismissible = !removal.busy,
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    copy.lines.forEach { line ->
                        Text(text = line.resolve(), color = TextSecondary, fontSize = 14.sp)
                    }
                }
            },
        )
    }

    val toast = page.toast
    if (toast != null) {
        val toastId = page.toastRevision
        // Keyed on the toast revision, so a new toast restarts the two-second timer; the revision
        // waited on is passed back when consuming it.
        LaunchedEffect(toastId) {
            delay(2_000)
            onConsumeToast(toastId)
        }
        // Fills the screen only to anchor the toast at the bottom, 88dp above the navigation bar
        // inset.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 88.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            AppToast(toast.resolve())
        }
    }
}

/**
 * One row of the device list; a null onRemove shows a badge in place of the remove button.
 */
@Composable
fun DeviceItem(
    device: LoginDeviceView,
    now: Instant,
    onRemove: (() -> Unit)?,
) {
    val kind = device.kind
    val name = device.displayName
    val online = device.online
    // Current or online devices get the accent color for both the icon and the status dot.
    val highlighted = device.current || online
    val zone = ZoneId.systemDefault()
    val lastSeenAt = device.lastActiveAt

    // Status priority: current device badge first, then online text, then last-seen time, and a
    // fallback when no last activity is known.
    val status: TextRes = if (device.current) {
        LoginDeviceTexts.currentDeviceBadge
    } else if (online) {
        TextRes(if (device.online) 2131690256 else 2131690255)
    } else if (lastSeenAt != null) {
        // A last-seen string that fails to parse falls back to the same text used for activity
        // under a minute.
        val seen = runCatching { Instant.parse(lastSeenAt) }.getOrNull()
        val lastSeen = if (seen == null) {
            ActivityTime(TextRes(2131690245))
        } else {
            // Elapsed time decides the wording; a future timestamp gives a negative value and
            // lands in the under-a-minute branch.
            val elapsed = now.toEpochMilli() - seen.toEpochMilli()
            if (elapsed < 60_000L) {
                ActivityTime(TextRes(2131690245))
            } else if (elapsed < 3_600_000L) {
                // Whole minutes, truncated: 125,000ms gives 2, which is both the plural quantity
                // and its format argument.
                val minutes = (elapsed / 60_000).toInt()
                ActivityTime(PluralText(listOf(minutes), 2131558409, minutes))
            } else {
                val time = ZonedDateTime.ofInstant(seen, zone)
                val today = now.atZone(zone).toLocalDate()
                // Locale.ROOT keeps ASCII digits and a fixed 24-hour layout, e.g. 9:05 becomes
                // "09:05".
                val clock = String.format(Locale.ROOT, "%02d:%02d", time.hour, time.minute)
                // Same calendar day shows only the clock, the previous day a second form with the
                // clock, otherwise a date format that differs for the current year and older
                // years.
                val text: LocalizedText = if (time.toLocalDate() == today) {
                    TextRes(2131690291, listOf(clock))
                } else if (time.toLocalDate() == today.minusDays(1L)) {
                    TextRes(2131690298, listOf(clock))
                } else if (time.year == today.year) {
                    DateTimeItem(seen, zone, 2131690234)
                } else {
                    DateTimeItem(seen, zone, 2131690236)
                }
                // Marked as dated so the outer status text uses the form that expects a date or
                // time rather than a relative phrase.
                ActivityTime(text, true)
            }
        }
        TextRes(if (lastSeen.dated) 2131690253 else 2131690254, listOf(lastSeen.text))
    } else {
        TextRes(2131690252)
    }

    val kindLabel = TextRes(
        if (kind == "tablet") 2131690248 else if (kind == "desktop") 2131690246 else 2131690247,
    )
    val osName = device.osVersion
    // A reported OS version string wins; otherwise the platform code maps to a fixed name, with
    // iOS tablets shown as iPadOS and unknown platforms as a localized fallback.
    val platform: LocalizedText = if (osName != null) {
        LiteralText(osName)
    } else {
        when (device.platform) {
            "android" -> LiteralText("Android")
            "harmonyos" -> LiteralText("HarmonyOS")
            "ios" -> LiteralText(if (kind == "tablet") "iPadOS" else "iOS")
            "linux" -> LiteralText("Linux")
            "macos" -> LiteralText("macOS")
            "windows" -> LiteralText("Windows")
            else -> TextRes(2131690257)
        }
    }
    // Kind, platform and status are joined into one summary line that is both displayed and reused
    // in the row's spoken description.
    val summary = localizedString(TextRes(2131690289, listOf(kindLabel, platform, status)))
    val description = stringResource(2131690282, name, summary)
    val removeDescription = stringResource(2131690268, name)

    // End padding shrinks when a remove button is present, since the TextButton brings its own
    // inner padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .padding(start = 16.dp, top = 10.dp, end = if (onRemove != null) 6.dp else 14.dp, bottom = 10.dp)
            .semantics(mergeDescendants = true) { contentDescription = description },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).background(IconBackground, deviceIconShape),
            contentAlignment = Alignment.Center,
        ) {
            TextSpacer(kind, if (highlighted) AccentColor else TextMuted)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = name,
                color = TextPrimary,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(7.dp)
                        .background(if (highlighted) AccentColor else OutlineColor, RoundedCornerShape(4.dp)),
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    text = summary,
                    modifier = Modifier.weight(1f),
                    color = TextSecondary,
                    fontSize = 12.sp,
                )
            }
        }
        // Rows without a remove action show a pill badge; the 999dp corner radius rounds the
        // border fully at any height.
        if (onRemove == null) {
            Text(
                text = localizedString(LoginDeviceTexts.currentDeviceBadge),
                modifier = Modifier
                    .border(1.dp, BadgeBorder, RoundedCornerShape(999.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = AccentColor,
                fontSize = 11.sp,
            )
        } else {
            TextButton(
                onClick = onRemove,
                modifier = Modifier
                    .heightIn(min = 36.dp)
                    .border(1.dp, ButtonBorder, RoundedCornerShape(10.dp))
                    .semantics { contentDescription = removeDescription },
            ) {
                Text(text = localizedString(LoginDeviceTexts.removeConfirm), color = TextSecondary, fontSize = 13.sp)
            }
        }
    }
}

/** Verification sheet body: send a code, then enter it. */
@Composable
internal fun LoginDeviceCard(
    state: DeviceVerificationUiState,
    onSendCode: (String) -> Unit,
    onVerifyCode: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Phone-entry state delegates to the variant that collects a number first; the early return
    // skips everything below.
    if (state.phoneEntry) {
        LoginDeviceVerificationContent(state, onSendCode, onVerifyCode, onDismiss)
        return
    }
    val codeLabel = localizedString(LoginDeviceTexts.codeLabel)
    val step = state.step
    val phone = state.maskedPhone
    val error = state.error
    val busy = state.busy
    val purpose = state.purpose
    // The entered code is keyed on both step and masked phone, so it is cleared when the flow
    // moves to another step or number.
    var code by remember(step, phone) { mutableStateOf("") }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(state.resendAtMillis) {
        now = System.currentTimeMillis()
        while (now < state.resendAtMillis) {
            delay(1_000)
            now = System.currentTimeMillis()
        }
    }
    // Same ceiling-and-clamp countdown as in the phone-entry variant, e.g. 300ms left still shows
    // 1 second.
    var remainingSeconds = (state.resendAtMillis - now + 999) / 1000
    if (remainingSeconds < 0L) {
        remainingSeconds = 0L
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = localizedString(LoginDeviceTexts.verifyTitle),
            modifier = Modifier.semantics { heading() },
            color = TextPrimary,
            fontSize = 18.sp,
        )
        when (step) {
            VerificationStep.CODE -> {
                // A leading "+86" is removed from the masked number before display; a null number
                // shows as an empty string.
                val sentTo = localizedString(TextRes(2131690225, listOf((phone ?: "").removePrefix("+86"))))
                Text(text = sentTo, color = TextSecondary, fontSize = 14.sp, lineHeight = 21.sp)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.End,
                ) {
                    BasicTextField(
                        value = code,
                        onValueChange = { code = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .background(AppBackground, RoundedCornerShape(12.dp))
                            .border(1.dp, if (error != null) ErrorColor else OutlineColor, RoundedCornerShape(12.dp))
                            .padding(horizontal = 14.dp, vertical = 12.dp)
                            .semantics { contentDescription = codeLabel },
                        enabled = !busy,
                        textStyle = TextStyle(color = TextPrimary, fontSize = 20.sp, letterSpacing = 6.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        cursorBrush = SolidColor(AccentColor),
                    )
                    TextButton(
                        onClick = { onSendCode("") },
                        enabled = !busy && remainingSeconds == 0L,
                    ) {
                        Text(
                            text = localizedString(
                                if (remainingSeconds > 0L) TextRes(2131690280, listOf(remainingSeconds)) else LoginDeviceTexts.resendCode,
                            ),
                            color = AccentColor,
                            fontSize = 13.sp,
                        )
                    }
                }
                if (error != null) {
                    TextLine(error)
                }
                if (busy) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = TextSecondary,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = localizedString(LoginDeviceTexts.verifyingProgress),
                            color = TextSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }
                val verifyLabel = localizedString(LoginDeviceTexts.verifyAction)
                val canVerify = !busy && !state.codeLocked && code.length == 6
                ActionRow(verifyLabel, canVerify, { onVerifyCode(code) }, !busy, onDismiss)
            }
            else -> {
                // Account deletion gets its own purpose phrase; any other purpose uses the default
                // phrase.
                val purposeText = TextRes(if (purpose == VerificationPurpose.DELETE_ACCOUNT) 2131690237 else 2131690269)
                val intro = localizedString(
                    if (phone == null) {
                        TextRes(2131690285, listOf(purposeText))
                    } else {
                        TextRes(2131690286, listOf(purposeText, phone.removePrefix("+86")))
                    },
                )
                Text(text = intro, color = TextSecondary, fontSize = 14.sp, lineHeight = 21.sp)
                // An extra note appears only when the code is for removing a device.
                if (purpose == VerificationPurpose.REMOVE_DEVICE) {
                    Text(
                        text = localizedString(LoginDeviceTexts.removeDeviceNote),
                        color = TextSecondary,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                    )
                }
                if (error != null) {
                    TextLine(error)
                }
                // While busy the button reads as sending; otherwise it shows the remaining seconds
                // during the cooldown and the plain send text after.
                val sendLabel = if (busy) {
                    localizedString(LoginDeviceTexts.sendingProgress)
                } else {
                    val label = if (remainingSeconds > 0L) {
                        if (remainingSeconds > 0L) {
                            TextRes(2131690280, listOf(remainingSeconds))
                        } else {
                            LoginDeviceTexts.resendCode
                        }
                    } else {
                        LoginDeviceTexts.sendCode
                    }
                    localizedString(label)
                }
                val canSend = !busy && remainingSeconds == 0L
                ActionRow(sendLabel, canSend, { onSendCode("") }, !busy, onDismiss)
            }
        }
    }
}

/**
 * Requests a refresh once when the screen enters composition or the controller instance changes,
 * then renders the section with refresh and removal wired to the view model.
 */
@Composable
internal fun LoginDevicesScreen(
    state: ControllerUiState,
    controller: ControllerViewModel,
) {
    DisposableEffect(controller) {
        controller.refreshLoginDevices()
        onDispose { }
    }
    LoginDevicesSection(
        page = state.loginDevices,
        onRefresh = controller::refreshLoginDevices,
        onRemove = controller::requestLoginDeviceRemoval,
    )
}

/**
 * Login devices of the account: the current device first, then the other devices, which can be removed.
 */
@Composable
internal fun LoginDevicesSection(
    page: LoginDevicesUiState,
    onRefresh: () -> Unit,
    onRemove: (String) -> Unit,
) {
    // Shows a refresh button, an optional wait notice and failure banner, and two grouped lists of
    // devices.
    val refreshDescription = stringResource(2131690265)
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks every second for as long as the section is composed, restarting when nextRefreshAt
    // changes; this clock also drives relative times in every row.
    LaunchedEffect(page.nextRefreshAt) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    val nowInstant = Instant.ofEpochMilli(now)
    val list = page.list
    // Sort order: current first, then online, then lastActiveAt descending compared as strings
    // with nulls last, then displayName ascending.
    val sorted = list?.devices?.sortedWith(
        compareByDescending<LoginDeviceView> { it.current }
            .thenByDescending { it.online }
            .thenByDescending { it.lastActiveAt }
            .thenBy { it.displayName },
    )
    val devices = sorted ?: emptyList()
    // The sorted list is split, so each group keeps the order above.
    val currentDevices = devices.filter { it.current }
    val otherDevices = devices.filter { !it.current }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = localizedString(LoginDeviceTexts.sectionTitle),
                modifier = Modifier.weight(1f).padding(start = 4.dp, top = 4.dp),
                color = TextMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            // Disabled while loading, with a spinner replacing the refresh glyph so repeated taps
            // cannot stack requests.
            TextButton(
                onClick = onRefresh,
                modifier = Modifier.heightIn(min = 40.dp).semantics { contentDescription = refreshDescription },
                enabled = !page.loading,
            ) {
                if (page.loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = AccentColor,
                        strokeWidth = 2.dp,
                    )
                } else {
                    ColoredSpacer(AccentColor)
                }
            }
        }

        // Minutes until a refresh is allowed again, rounded up.
        val nextRefreshAt = page.nextRefreshAt
        val nextRefreshMinutes: Int? = if (nextRefreshAt != null) {
            val at = runCatching { Instant.parse(nextRefreshAt) }.getOrNull()
            if (at != null) {
                val waitMillis = at.toEpochMilli() - nowInstant.toEpochMilli()
                // Example: 61,000ms left gives (61000+59999)/60000 = 2 minutes; zero or negative
                // wait hides the notice.
                if (waitMillis > 0L) maxOf(1, ((waitMillis + 59_999) / 60_000).toInt()) else null
            } else {
                null
            }
        } else {
            null
        }
        val nextRefreshText = if (nextRefreshMinutes != null) {
            PluralText(listOf(nextRefreshMinutes), 2131558411, nextRefreshMinutes)
        } else {
            null
        }
        if (nextRefreshText != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SurfaceColor, RoundedCornerShape(12.dp))
                    .border(1.dp, OutlineColor, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ColoredSpacer(AccentColor)
                Spacer(Modifier.width(8.dp))
                Text(text = localizedString(nextRefreshText), color = TextSecondary, fontSize = 12.sp)
            }
        }

        // The failure banner is independent of the list, so it can appear above a previously
        // loaded list or above an empty placeholder; its button retries the refresh.
        if (page.listFailed) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SurfaceColor, RoundedCornerShape(12.dp))
                    .border(1.dp, OutlineColor, RoundedCornerShape(12.dp))
                    .padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = localizedString(LoginDeviceTexts.loadFailed),
                    modifier = Modifier.weight(1f),
                    color = ErrorColor,
                    fontSize = 12.sp,
                )
                TextButton(onClick = onRefresh) {
                    ColoredSpacer(AccentColor)
                }
            }
        }

        // Before any list exists, the area shows a spinner while loading and otherwise stays
        // empty.
        if (list == null) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (page.loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = AccentColor,
                        strokeWidth = 2.dp,
                    )
                }
            }
        } else {
            LabeledRow(localizedString(LoginDeviceTexts.currentDeviceTitle), null)
            SlotContainer {
                currentDevices.forEachIndexed { index, device ->
                    if (index > 0) RowDivider()
                    // A null remove action makes the current device show a badge instead of a
                    // remove button.
                    DeviceItem(device, nowInstant, null)
                }
            }
            // The other-devices count is passed both as plural quantity and as format argument, so
            // zero devices still produce a count label.
            LabeledRow(
                localizedString(LoginDeviceTexts.otherDevicesTitle),
                pluralStringResource(2131558407, otherDevices.size, otherDevices.size),
            )
            SlotContainer {
                otherDevices.forEachIndexed { index, device ->
                    if (index > 0) RowDivider()
                    // Each other device's remove button requests removal by its deviceId.
                    DeviceItem(device, nowInstant) { onRemove(device.deviceId) }
                }
            }
            // Two localized notes are joined with a line break into one centered footer.
            val footer = localizedString(LoginDeviceTexts.footerNote) + "\n" + localizedString(LoginDeviceTexts.footerHint)
            Text(
                text = footer,
                modifier = Modifier.fillMaxWidth().padding(start = 6.dp, top = 10.dp, end = 6.dp),
                color = TextMuted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
            )
        }
    }
}
