@file:JvmName("AttachmentUiKt")
@file:JvmMultifileClass

package app.remote.ui

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.pairing.PairingStore
import app.ui.ThemeColors
import app.util.SubmitButton
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import com.obdavan.remote.controller.privacy.PrivacyConsentReceipt
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import remote.session.RemoteMediaState

/*
 * AttachmentUiKt: the phone sign-in's parts (number field, consent, code dialog) and its page, and the remote
 * screen's smaller pieces (image attachment sheet, interaction notices, relay consent, connecting stages and errors,
 * last-frame placeholder). Each takes the arguments its Java restart lambda passes, in the same order.
 */

/** What a failed remote connection failed on (ConfigLambda): the remote state's error kind. */
typealias ConnectionFailureKind = RemoteErrorKind

/** The phone number input of the sign-in: "+86" and the number; the keyboard's Done sends the code ([onSubmit]). */
@Composable
fun PhoneNumberField(
    phone: String,
    onPhoneChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    isError: Boolean,
    onSubmit: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(ThemeColors.background, RoundedCornerShape(12.dp))
            .border(1.dp, if (isError) ThemeColors.Error else ThemeColors.outline, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("+86", color = ThemeColors.TextSecondary, fontSize = 16.sp)
        Spacer(Modifier.width(10.dp))
        Box(Modifier.weight(1f).padding(vertical = 12.dp)) {
            if (phone.isEmpty()) Text(placeholder, color = ThemeColors.mutedText, fontSize = 16.sp)
            BasicTextField(
                value = phone,
                // Digits only, at most the 11 of a mainland mobile number.
                onValueChange = { onPhoneChange(it.filter(Char::isDigit).take(11)) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                textStyle = TextStyle(color = ThemeColors.TextPrimary, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onSubmit() }),
                singleLine = true,
                cursorBrush = SolidColor(ThemeColors.accentColor),
            )
        }
    }
}

/**
 * The consent under the sign-in form: the box ([checked], [onCheckedChange]) and the terms and privacy policy, each
 * opened by its address ([onOpenLink]).
 */
@Composable
fun AgreementConsent(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onOpenLink: (String) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
        Text(stringResource(R.string.sign_in_agree), color = ThemeColors.TextSecondary, fontSize = 13.sp)
        Text(
            "《" + stringResource(R.string.controller_compose_lambda_0485) + "》",
            Modifier.clickable { onOpenLink(PrivacyConsentReceipt.TERMS_URL) },
            color = ThemeColors.accentColor,
            fontSize = 13.sp,
        )
        Text(stringResource(R.string.sign_in_and), color = ThemeColors.TextSecondary, fontSize = 13.sp)
        Text(
            "《" + stringResource(R.string.controller_compose_lambda_0498) + "》",
            Modifier.clickable { onOpenLink(PrivacyConsentReceipt.PRIVACY_URL) },
            color = ThemeColors.accentColor,
            fontSize = 13.sp,
        )
    }
}

/**
 * The sign-in's code dialog while [visible] (the code step): the code went to [maskedNumber]; six digits verify
 * ([onVerify]) unless [busy] or not [enabled]; each edit goes to [onCodeChange]; resending ([onResend], with the
 * number as shown) waits until [resendAtMillis]; [error] shows under the code. It lies over the page (no own window).
 */
@Composable
fun verifyCodeDialog(
    visible: Boolean,
    maskedNumber: String,
    resendAtMillis: Long,
    busy: Boolean,
    error: ActionItem?,
    enabled: Boolean,
    onCodeChange: (String) -> Unit,
    onVerify: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier,
    onResend: (String) -> Unit,
) {
    if (!visible) return
    var code by remember(maskedNumber) { mutableStateOf("") }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(resendAtMillis) {
        now = System.currentTimeMillis()
        while (now < resendAtMillis) {
            delay(1_000)
            now = System.currentTimeMillis()
        }
    }
    val waitSeconds = ((resendAtMillis - now + 999) / 1000).coerceAtLeast(0L)
    BackHandler(enabled = !busy, onBack = onDismiss)
    Box(modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(24.dp).fillMaxWidth().background(ThemeColors.sheetBackground, RoundedCornerShape(16.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.sign_in_code_title), Modifier.semantics { heading() }, color = ThemeColors.TextPrimary, fontSize = 18.sp)
            Text(stringResource(R.string.login_devices_kt_02f1, maskedNumber), color = ThemeColors.TextSecondary, fontSize = 14.sp)
            InputField(
                value = code,
                onValueChange = { value -> code = value.filter(Char::isDigit).take(6).also(onCodeChange) },
                placeholder = stringResource(R.string.resource_ids_02f0),
                enabled = !busy,
                keyboardType = KeyboardType.NumberPassword,
                isError = error != null,
                description = stringResource(R.string.resource_ids_02f0),
                trailingContent = {
                    TextButton(onClick = { onResend(maskedNumber) }, enabled = !busy && waitSeconds == 0L) {
                        Text(
                            if (waitSeconds > 0) stringResource(R.string.dialog_content_lambda3_0328, waitSeconds) else stringResource(R.string.sign_in_resend),
                            color = ThemeColors.accentColor,
                            fontSize = 13.sp,
                        )
                    }
                },
            )
            if (error != null) TextLine(error)
            ActionRow(stringResource(R.string.settings_action_login), enabled && !busy && code.length == 6, { onVerify(code) }, !busy, onDismiss)
        }
    }
}

/**
 * The phone sign-in page: the number, the consent and the code request; the code dialog while the code step
 * is open; once signed in, the account, its hosts and the sign-out. Back (or [onClose]) leaves it.
 */
@Composable
internal fun PhoneSignInPage(state: ControllerUiState, viewModel: ControllerViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    var phone by rememberSaveable { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    val openLink: (String) -> Unit = { url ->
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize().background(ThemeColors.background).systemBarsPadding()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.sign_in_title), Modifier.semantics { heading() }, color = ThemeColors.TextPrimary, fontSize = 22.sp)
            state.accountMessage?.let { Text(resolveStringComposable(it), color = ThemeColors.TextSecondary, fontSize = 14.sp) }
            if (state.accountMode == "signed-in") {
                SignedInAccount(state, viewModel)
            } else {
                val canSend = agreed && phone.length == 11 && !state.accountBusy && state.accountConfigurationAvailable
                val send = { if (canSend) viewModel.sendPhoneLoginCode(phone) }
                PhoneNumberField(phone, { phone = it }, stringResource(R.string.login_devices_kt_006e), !state.accountBusy, state.phoneLoginError != null, send)
                if (!state.phoneLoginCodeStep) state.phoneLoginError?.let { TextLine(it) }
                AgreementConsent(agreed, !state.accountBusy, { agreed = it }, openLink)
                SubmitButton(stringResource(R.string.resource_ids_031a), state.accountBusy, canSend, send)
            }
        }
        verifyCodeDialog(
            state.phoneLoginCodeStep && state.accountMode != "signed-in",
            state.phoneLoginMaskedNumber,
            state.phoneLoginResendAt,
            state.accountBusy,
            state.phoneLoginError,
            state.accountConfigurationAvailable,
            viewModel::onPhoneLoginCodeChanged,
            viewModel::verifyPhoneLoginCode,
            { viewModel.closePairing(false) },
            Modifier,
        ) { viewModel.resendPhoneLoginCode() }
    }
}

/** The signed-in account: its name, the hosts its directory lists, and the sign-out. */
@Composable
private fun SignedInAccount(state: ControllerUiState, viewModel: ControllerViewModel) {
    state.accountProvider.account?.let { Text(it.displayName, color = ThemeColors.TextPrimary, fontSize = 18.sp) }
    state.accountError?.let { TextLine(it) }
    Text(stringResource(R.string.account_hosts), color = ThemeColors.TextSecondary, fontSize = 14.sp)
    val hosts = state.accountDeviceDirectory?.devices.orEmpty().filter { "host" in it.roles && it.revokedAt == null }
    if (hosts.isEmpty()) Text(stringResource(R.string.account_hosts_none), color = ThemeColors.mutedText, fontSize = 14.sp)
    for (host in hosts) {
        Row(
            Modifier.fillMaxWidth().background(ThemeColors.surfaceColor, RoundedCornerShape(12.dp)).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(host.displayName, Modifier.weight(1f), color = ThemeColors.TextPrimary, fontSize = 16.sp)
            Text(host.platform, color = ThemeColors.mutedText, fontSize = 13.sp)
        }
    }
    SubmitButton(stringResource(R.string.sign_out), state.accountBusy, !state.accountBusy, viewModel::signOutAccount)
}

/** An interaction notice's text (AndroidInteractionPresentation): title, supporting text and, if asked, progress. */
@Composable
internal fun MessageBody(presentation: AndroidInteractionPresentation, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(resolveStringComposable(presentation.title), color = ThemeColors.TextPrimary, fontSize = 16.sp)
        presentation.supportingText?.let { Text(resolveStringComposable(it), color = ThemeColors.TextSecondary, fontSize = 14.sp) }
        if (presentation.showIndeterminateProgress) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/** An interaction notice's buttons: its secondary action ([onSecondary]) and primary action ([onPrimary]), each if named. */
@Composable
internal fun ActionButtonPair(presentation: AndroidInteractionPresentation, modifier: Modifier, onPrimary: () -> Unit, onSecondary: () -> Unit) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
        presentation.secondaryAction?.let { TextButton(onClick = onSecondary) { Text(resolveStringComposable(it)) } }
        presentation.primaryAction?.let { Button(onClick = onPrimary) { Text(resolveStringComposable(it)) } }
    }
}

/** A confirmation of [message]: confirm ([onConfirm]) and cancel ([onDismiss]); [busy] locks both while it runs. */
@Composable
fun showConfirmDialog(message: String, busy: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = { TextButton(onClick = onConfirm, enabled = !busy) { Text(stringResource(R.string.common_confirm_action)) } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text(stringResource(R.string.alert_dialog_block_00d6)) } },
        text = { Text(message) },
    )
}

/**
 * Asks whether a host outside the LAN ([request]) may be reached through the public relay: its name and key
 * fingerprint; allow ([onAllow]) or cancel ([onDeny]); [busy] locks both while the answer is checked.
 */
@Composable
fun ConfirmRequestDialog(request: PublicRelayConsentRequest, busy: Boolean, onAllow: () -> Unit, onDeny: () -> Unit) {
    AlertDialog(
        onDismissRequest = { if (!busy) onDeny() },
        confirmButton = { TextButton(onClick = onAllow, enabled = !busy) { Text(stringResource(R.string.relay_consent_allow)) } },
        dismissButton = { TextButton(onClick = onDeny, enabled = !busy) { Text(stringResource(R.string.alert_dialog_block_00d6)) } },
        title = { Text(stringResource(R.string.relay_consent_title)) },
        text = { Text(stringResource(R.string.relay_consent_body, request.displayName, request.publicKeyFingerprintSha256)) },
    )
}

/**
 * Whether a relay consent [request] names a host that the signed-in account's directory (read again) lists unrevoked
 * with the same key, owned by this account when the request names an owner.
 */
suspend fun validateRelayConsent(viewModel: ControllerViewModel, request: PublicRelayConsentRequest): Boolean {
    val service = viewModel.accountService ?: return false
    val directory = service.fetchDirectory()
    if (request.ownerAccountId != null && request.ownerAccountId != directory.accountId) return false
    return directory.devices.any {
        it.deviceId == request.deviceId && it.revokedAt == null &&
            it.publicKeyFingerprintSha256 == request.publicKeyFingerprintSha256
    }
}

/**
 * Runs [action] and hands its result to [onResult]; a failure other than cancellation goes to [onError] instead.
 * Returns the result, or null after a failure.
 */
suspend fun runSuspendAction(action: suspend () -> Any?, onResult: (Any?) -> Any?, onError: (Throwable) -> Unit): Any? =
    try {
        action().also { onResult(it) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onError(e)
        null
    }

/**
 * Tells [onUnpaired] each of [hostIds] that [store] holds no paired record for, or one that another account than
 * [accountId] owns or that is revoked.
 */
suspend fun notifyUnpairedHosts(store: PairingStore, hostIds: Iterable<String>, accountId: String?, onUnpaired: (String) -> Unit) {
    for (key in hostIds) {
        val host = store.findHost(key)
        if (host == null || host.revokedAt != null || (accountId != null && host.ownerAccountId != accountId)) onUnpaired(key)
    }
}

/** The app's screens in the display language of its texts (simplified Chinese), whatever the system language is. */
@Composable
fun ProvideDisplayLanguage(content: @Composable () -> Unit) {
    val configuration = Configuration(LocalConfiguration.current).apply { setLocale(Locale.SIMPLIFIED_CHINESE) }
    CompositionLocalProvider(LocalConfiguration provides configuration, content = content)
}

/** A "完成" button that presses itself ([onDone]) once [durationMillis] have passed. */
@Composable
fun showDoneButton(durationMillis: Long, onDone: () -> Unit) {
    LaunchedEffect(durationMillis) {
        delay(durationMillis)
        onDone()
    }
    Button(onClick = onDone) { Text(stringResource(R.string.platform_strings_04b7)) }
}

/** A grey block of [height] dp standing for content still loading; [showText] adds a shorter line under it. */
@Composable
fun shimmerPlaceholder(height: Float, showText: Boolean, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.fillMaxWidth().height(height.dp).background(ThemeColors.surfaceColor, RoundedCornerShape(12.dp)))
        if (showText) Box(Modifier.fillMaxWidth(0.6f).height(14.dp).background(ThemeColors.surfaceColor, RoundedCornerShape(7.dp)))
    }
}

/**
 * The host's last frame ([placeholder]) drawn at [alpha] while a connection starts, when [visible]; [stage] counts
 * the connecting stages reached (shown as a progress line under it).
 */
@Composable
fun showPlaceholder(placeholder: RemoteLastFramePlaceholder?, alpha: Float, visible: Boolean, stage: Int, modifier: Modifier) {
    if (!visible || placeholder == null) return
    Box(modifier) {
        Image(placeholder.bitmap.asImageBitmap(), null, Modifier.fillMaxSize().alpha(alpha))
        LinearProgressIndicator(progress = { (stage / 3f).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter))
    }
}

/** One connecting stage ([index]: find the host, open the channel, wait for the picture): done, running or waiting. */
@Composable
fun connectingStage(index: Int, active: Boolean, modifier: Modifier = Modifier, complete: Boolean = false) {
    val label = when (index) {
        0 -> R.string.connect_stage_find
        1 -> R.string.connect_stage_channel
        else -> R.string.connect_stage_video
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(12.dp).background(
                if (complete) ThemeColors.accentGreen else if (active) ThemeColors.accentColor else ThemeColors.outline,
                CircleShape,
            ),
        )
        Spacer(Modifier.width(10.dp))
        Text(stringResource(label), color = if (active || complete) ThemeColors.TextPrimary else ThemeColors.mutedText, fontSize = 14.sp)
        if (active && !complete) {
            Spacer(Modifier.width(8.dp))
            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
        }
    }
}

/** The line between two connecting stages, accented once the stage above it is [active] or done. */
@Composable
fun connectingLine(active: Boolean) {
    Box(Modifier.padding(start = 5.dp).width(2.dp).height(18.dp).background(if (active) ThemeColors.accentColor else ThemeColors.outline))
}

/**
 * A connection that failed: why ([message], else a generic text), retry ([onRetry], locked while [retrying]) and back
 * ([onBack]); [offline] says that the network is down instead.
 */
@Composable
fun ConnectionErrorScreen(
    onRetry: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    retrying: Boolean = false,
    offline: Boolean = false,
    message: ActionItem? = null,
) {
    Column(modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.connect_failed_title), color = ThemeColors.TextPrimary, fontSize = 20.sp)
        Spacer(Modifier.height(8.dp))
        val reason = when {
            offline -> stringResource(R.string.phone_login_errors_006d)
            message != null -> resolveStringComposable(message)
            else -> stringResource(R.string.remote_error_reference)
        }
        Text(reason, color = ThemeColors.TextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        SubmitButton(stringResource(R.string.app_bar_components_00e8), retrying, !retrying, onRetry)
        TextButton(onClick = onBack) { Text(stringResource(R.string.action_close)) }
    }
}

/**
 * The connection failure dialog while [visible]: why ([detail], [kind]) after [attempts] tries, retry ([onRetry],
 * locked while [retrying]) and close ([onClose]); [offline] tells that the network is down; a [fullScreen] one
 * covers the screen (ConnectionErrorScreen).
 */
@Composable
fun RemoteConnectionDialog(
    visible: Boolean,
    retrying: Boolean,
    offline: Boolean,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ConnectionFailureKind? = null,
    attempts: Int = 0,
    detail: ActionItem? = null,
    fullScreen: Boolean = false,
) {
    if (!visible) return
    if (fullScreen) {
        ConnectionErrorScreen(onRetry, onClose, modifier, retrying, offline, detail)
        return
    }
    AlertDialog(
        onDismissRequest = onClose,
        modifier = modifier,
        confirmButton = { TextButton(onClick = onRetry, enabled = !retrying) { Text(stringResource(R.string.app_bar_components_00e8)) } },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.action_close)) } },
        title = { Text(stringResource(R.string.connect_failed_title)) },
        text = {
            val reason = if (offline) stringResource(R.string.phone_login_errors_006d) else detail?.let { resolveStringComposable(it) }
                ?: stringResource(R.string.remote_error_reference)
            Text(listOfNotNull(reason, kind?.name, attempts.takeIf { it > 1 }?.let { "×$it" }).joinToString(" "))
        },
    )
}

/**
 * The connecting state of the remote screen: a failed connection shows its error screen; before the picture comes,
 * the host's last frame under the connecting stages ([streamState].connectingStep); nothing once connected.
 * [showLiveActions] (the remote screen is shown) lets the last frame show.
 */
@Composable
internal fun renderControllerState(
    state: ControllerState,
    streamState: RemoteMediaState,
    controller: ControllerViewModel,
    modifier: Modifier,
    showLiveActions: Boolean,
) {
    if (state.connectionFailed) {
        ConnectionErrorScreen(
            controller::retryRemoteConnectionRecovery,
            controller::cancelPendingConnect,
            modifier,
            controller.isConnecting,
            !state.networkAvailable,
            state.connectionFailureDetail,
        )
        return
    }
    // The first decoded frame is the picture (the LAN path never marks its media connected; a reconnect clears it).
    if (streamState.decodedFirstFrame) return
    Box(modifier.fillMaxSize()) {
        showPlaceholder(state.lastFramePlaceholder, 0.4f, showLiveActions && state.showLastFrameOnConnect, streamState.connectingStep, Modifier.fillMaxSize())
        Column(Modifier.align(Alignment.Center).background(ThemeColors.sheetBackground, RoundedCornerShape(16.dp)).padding(20.dp)) {
            for (index in 0..2) {
                if (index > 0) connectingLine(streamState.connectingStep >= index)
                connectingStage(index, streamState.connectingStep == index, Modifier, streamState.connectingStep > index)
            }
        }
    }
}

/**
 * One picked image before and while it is sent to the host ([state]): the preview, the send progress or the error;
 * replace ([onReplace]), paste to the computer ([onSend], when [enabled] and not [selected]: sending) and close
 * ([onClose]). [elevation] is the sheet's shadow in dp; [leading] and [trailing] are the sheet's extra actions.
 */
@Composable
internal fun renderAttachment(
    state: RemoteImageAttachmentState,
    labels: RemoteImagePanelLabels,
    enabled: Boolean,
    elevation: Float,
    selected: Boolean,
    onSend: () -> Unit,
    onReplace: () -> Unit,
    onClose: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(top = elevation.dp).background(ThemeColors.sheetBackground, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(labels.preview, color = ThemeColors.TextPrimary, fontSize = 16.sp)
        val png = state.thumbnail ?: state.png
        val bitmap = remember(png) { png?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
        if (bitmap != null) Image(bitmap.asImageBitmap(), labels.preview, Modifier.fillMaxWidth().heightIn(max = 240.dp))
        if (state.phase == AttachmentPhase.LOADING) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (state.phase == AttachmentPhase.SENDING) {
            Text(labels.sendingPercent ?: labels.sending, color = ThemeColors.TextSecondary, fontSize = 14.sp)
            val progress = state.progress
            if (progress != null) LinearProgressIndicator({ progress }, Modifier.fillMaxWidth()) else LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        labels.error?.let { Text(it, color = ThemeColors.Error, fontSize = 13.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onClose) { Text(labels.close) }
            TextButton(onClick = onReplace, enabled = !selected) { Text(labels.replace) }
            Button(onClick = onSend, enabled = enabled && !selected && state.png != null) { Text(labels.pasteComputer) }
        }
    }
}

/**
 * The image attachment sheet of the remote screen: [state]'s labels resolved, then renderAttachment; nothing while
 * the attachment is closed. [enabled]: a session takes images; [sending]: an image operation is under way.
 */
@Composable
internal fun attachmentSheet(
    state: RemoteImageAttachmentState,
    enabled: Boolean,
    sending: Boolean,
    onSend: () -> Unit,
    onReplace: () -> Unit,
    onClose: () -> Unit,
) {
    if (state.phase == AttachmentPhase.CLOSED) return
    val labels = RemoteImagePanelLabels(
        preview = stringResource(R.string.image_preview),
        replace = stringResource(R.string.image_replace),
        close = stringResource(R.string.action_close),
        sending = stringResource(R.string.resource_ids_0326),
        sendingPercent = state.progress?.let { stringResource(R.string.image_sending_percent, (it * 100).toInt()) },
        pasteComputer = stringResource(R.string.image_paste),
        error = state.error?.let { resolveStringComposable(it) },
    )
    renderAttachment(state, labels, enabled, 8f, sending || state.phase == AttachmentPhase.SENDING, onSend, onReplace, onClose)
}

/**
 * The remote screen's image attachment ([ControllerViewModel.imageAttachment]): a picked image becomes a PNG preview,
 * pasted to the host's clipboard with its progress; a failure shows in the sheet. A new [pickRequests] opens the picker.
 */
@Composable
internal fun AttachmentPanel(state: ControllerState, viewModel: ControllerViewModel, modifier: Modifier, pickRequests: Int = 0) {
    val holder = viewModel.imageAttachment
    val attachment by holder.flow.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        holder.state.value = RemoteImageAttachmentState(AttachmentPhase.LOADING)
        scope.launch {
            val png = withContext(Dispatchers.IO) { runCatching {
                val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                if (bytes.take(8) == ImageAttachmentHolder.pngSignature) bytes else {
                    // Decoded at most 3200 px a side (ImageSizeLimiter), so the PNG stays within the clipboard's limit.
                    val bitmap = android.graphics.ImageDecoder.decodeBitmap(android.graphics.ImageDecoder.createSource(java.nio.ByteBuffer.wrap(bytes)), ImageSizeLimiter())
                    ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                }
            }.getOrNull() }
            holder.state.value = if (png != null) RemoteImageAttachmentState(AttachmentPhase.PREVIEW, png = png)
            else RemoteImageAttachmentState(AttachmentPhase.FAILED, error = ResourceString(R.string.error_remote_operation))
        }
    }
    val pick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    // Each new request (the remote tools' image button) opens the picker.
    LaunchedEffect(pickRequests) { if (pickRequests > 0) pick() }
    Box(modifier) {
        attachmentSheet(attachment, state.liveSessionHostId != null, state.remoteImageOperationInProgress, {
            val png = attachment.png ?: return@attachmentSheet
            holder.state.value = RemoteImageAttachmentState(AttachmentPhase.SENDING, png = png, progress = 0f)
            scope.launch {
                try {
                    viewModel.remoteSession.writeClipboardImage(png) { sent, total ->
                        holder.state.value = holder.state.value.copy(progress = if (total > 0) sent.toFloat() / total else null)
                    }
                    holder.reset()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    holder.state.value = RemoteImageAttachmentState(AttachmentPhase.FAILED, png = png, error = LiteralText(e.message.orEmpty()))
                }
            }
        }, pick, holder::reset)
    }
}
