@file:JvmName("SharedHelpersKt")

package app.compat

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.AlertDialogContent
import app.ui.AppColors
import app.update.ButtonComposable
import app.update.DismissLevel
import app.update.ReleasePolicyParser
import app.update.StoreLauncher
import app.update.VersionGate
import app.update.VersionGateState
import com.obdavan.remote.controller.R
import com.obdavan.remote.controller.trust.PairedHost
import els.ErrorCode
import els.connection.ElsException

/**
 * A null id never matches, and a revoked host is rejected even while its state is still "trusted".
 */
fun PairedHost.isHostTrusted(s1: String?): Boolean =
    s1 != null && deviceId == s1 && trustState == "trusted" && revokedAt == null

/**
 * On a tie the first argument is returned, as in minComparable.
 */
fun <T : Comparable<T>> maxComparable(a: T, b: T): T =
    if (a.compareTo(b) < 0) b else a

fun <T : Comparable<T>> minComparable(a: T, b: T): T =
    if (a.compareTo(b) <= 0) a else b

/**
 * Masking i2 stops sign extension from wiping the high half. For example, (1, -1) gives
 * 0x00000001FFFFFFFF.
 */
fun packIntPair(i1: Int, i2: Int): Long = (i1.toLong() shl 32) or (i2.toLong() and 0xFFFFFFFFL)

fun packFloatPair(f1: Float, f2: Float): Long {
    // Raw bits keep NaN payloads unchanged. For example, 1.0f as the first value puts 0x3F800000
    // in the high half.
    val j1 = java.lang.Float.floatToRawIntBits(f1).toLong()
    val j2 = java.lang.Float.floatToRawIntBits(f2)
    return (j1 shl 32) or (j2.toLong() and 0xFFFFFFFFL)
}

// Maps the failure message of a session exception to a connection error code.
fun Exception.toConnectionError(): ElsException {
    var safeMessage = message
    // A missing message becomes "Unknown error", which is also the message of the returned
    // exception.
    if (safeMessage == null) {
        safeMessage = "Unknown error"
    }
    // The first match wins, and matching is case-sensitive. Blacklisted and invalid device ids
    // both count as creation failures.
    val code = when {
        safeMessage.contains("SessionAlreadyClosed", false) -> ErrorCode.CONNECTION_ALREADY_CLOSED
        safeMessage.contains("SessionCreationFailed", false) -> ErrorCode.CONNECTION_CREATION_FAILED
        safeMessage.contains("ReadTimeOut", false) -> ErrorCode.READ_TIMEOUT
        safeMessage.contains("WriteTimeOut", false) -> ErrorCode.WRITE_TIMEOUT
        safeMessage.contains("BlackListDeviceId", false) -> ErrorCode.CONNECTION_CREATION_FAILED
        safeMessage.contains("InvalidDeviceId", false) -> ErrorCode.CONNECTION_CREATION_FAILED
        else -> ErrorCode.INTERNAL_ERROR
    }
    return ElsException(code, safeMessage, this)
}

fun <T : Comparable<T>> compareNullable(a: T?, b: T?): Int {
    // The identity check makes two nulls equal, and a null sorts before any value.
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1
    return a.compareTo(b)
}

/**
 * The update prompt. An optional update is a dismissible dialog; a required one is a full screen
 * that only opens the update or exits (back exits too). Nothing shows while the prompt is hidden.
 */
@Composable
fun showUpdatePrompt(
    prompt: VersionGateState,
    onDismissOptional: () -> Unit,
    onOpenUpdate: (String) -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (!prompt.visible) return
    val info = prompt.info
    val padding = WindowInsets.safeDrawing.asPaddingValues()
    // The free height between the system insets, less a 24 dp margin, but never less than 160.
    val available = LocalConfiguration.current.screenHeightDp.dp -
        padding.calculateTopPadding() - padding.calculateBottomPadding() - 24.dp
    val maxHeight = available.coerceAtLeast(160.dp)
    val title = stringResource(2131690801, info.version ?: "")
    val onOpen = remember(info, onOpenUpdate) { { onOpenUpdate(info.updateUrl.orEmpty()) } }
    when (info.level) {
        DismissLevel.NONE -> Unit
        DismissLevel.REQUIRED -> {
            BackHandler(onBack = onExit)
            Column(
                modifier = modifier.fillMaxSize().background(AppColors.surface).safeDrawingPadding()
                    .verticalScroll(rememberScrollState()).padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, color = AppColors.textPrimary, fontSize = 22.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Text(
                    ReleasePolicyParser.secondaryNotice.labelAt(0),
                    color = AppColors.textSecondary,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(28.dp))
                Button(onClick = onOpen, content = ButtonComposable.textButton)
                TextButton(onClick = onExit) { Text(stringResource(R.string.update_exit)) }
            }
        }
        DismissLevel.OPTIONAL -> AlertDialogContent(
            onDismissRequest = onDismissOptional,
            title = title,
            content = { Text(ReleasePolicyParser.primaryNotice.labelAt(0), color = AppColors.textSecondary) },
            modifier = modifier.heightIn(max = maxHeight),
            confirmButton = { TextButton(onClick = onOpen, content = ButtonComposable.textButton) },
            dismissible = false,
            dismissButton = { TextButton(onClick = onDismissOptional, content = ButtonComposable.button) },
        )
    }
}

/** Shows the update prompt for the gate's state: the update opens in a store, exit closes the app. */
@Composable
fun showUpdateCheckDialog(dlg: VersionGate) {
    val state by dlg.state.collectAsState()
    val context = LocalContext.current
    val dismiss = remember(dlg) { dlg::dismissOptional }
    val open = remember(context) { { url: String -> StoreLauncher.openStorePage(context, url) } }
    val exit = remember(context) { { (context.findActivity())?.finishAffinity(); Unit } }
    showUpdatePrompt(state, dismiss, open, exit)
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is android.content.ContextWrapper -> baseContext.findActivity()
    else -> null
}
