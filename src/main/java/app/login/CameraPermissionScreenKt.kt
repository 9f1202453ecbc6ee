@file:JvmName("CameraPermissionScreenKt")
@file:JvmMultifileClass

package app.login

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.account.HostBindingOffer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import app.remote.ui.resolveStringComposable
import app.ui.ThemeColors
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/*
 * Small building blocks of the QR-login, camera-permission and host-binding screens, written from
 * their callers: each icon takes only its tint, the rest their text, state and click handler.
 */

/** Error mark, tinted by the caller (the accent red on failures). */
@Composable
fun ErrorIcon(tint: Color) {
    Icon(Icons.Filled.Warning, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
}

/** Info mark at the small (16 dp) size. */
@Composable
fun SmallTintedIcon(tint: Color) {
    Icon(Icons.Filled.Info, contentDescription = null, tint = tint, modifier = Modifier.size(16.dp))
}

/** The camera-permission glyph at the large (48 dp) size; warning tint while permission is needed. */
@Composable
fun LargeTintedIcon(tint: Color) {
    Icon(Icons.Filled.Lock, contentDescription = null, tint = tint, modifier = Modifier.size(48.dp))
}

/** Success mark of an approved result. */
@Composable
fun AccentIcon(tint: Color) {
    Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
}

/** Warning mark of a result that needs attention. */
@Composable
fun WarningIcon(tint: Color) {
    ErrorIcon(tint)
}

/** Neutral info mark; sizeDp defaults to the 20 dp of the other marks. */
@Composable
fun TintedIcon(tint: Color, sizeDp: Int = 20) {
    Icon(Icons.Filled.Info, contentDescription = null, tint = tint, modifier = Modifier.size(sizeDp.dp))
}

/** Empty square of the given size, used as a fixed gap or placeholder. */
@Composable
fun SizedBox(size: Dp, modifier: Modifier) {
    Spacer(modifier.size(size))
}

/** One-line status message on a coloured band. */
@Composable
fun StatusBanner(message: String, containerColor: Color, contentColor: Color) {
    Surface(color = containerColor) {
        Text(message, color = contentColor, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
    }
}

/** A checkbox with its label; tapping the box calls onToggle. */
@Composable
fun LabeledCheckbox(text: String, checked: Boolean, onToggle: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        Text(text, fontSize = 14.sp)
    }
}

/** Text button that runs onClick; disabled while enabled is false. */
@Composable
fun TextActionButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    TextButton(onClick = onClick, enabled = enabled) {
        Text(label, fontSize = 14.sp)
    }
}

/** A choice button: filled while selected, outlined otherwise. */
@Composable
fun ToggleButton(text: String, selected: Boolean, onClick: () -> Unit, enabled: Boolean = true) {
    if (selected) {
        Button(onClick = onClick, enabled = enabled) { Text(text, fontSize = 14.sp) }
    } else {
        OutlinedButton(onClick = onClick, enabled = enabled) { Text(text, fontSize = 14.sp) }
    }
}

/**
 * A host binding offer waiting for the user (BindingWaiting): the host's name and binding code,
 * then confirm (onBind, off while the binding is pending) and deny (onDeny).
 */
@Composable
fun CheckableRow(offer: HostBindingOffer, pending: Boolean, onBind: () -> Unit, onDeny: () -> Unit) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(offer.hostIdentity.displayName, fontSize = 17.sp)
        Text(offer.bindingCode, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
        Row(modifier = Modifier.padding(top = 12.dp)) {
            TextActionButton(resolveStringComposable(PlatformStrings.denyPlaceholder), onDeny)
            TextActionButton(resolveStringComposable(PlatformStrings.approve), onBind, enabled = !pending)
        }
    }
}

/** The top bar of the QR-login screens: a close button and the screen's title. */
@Composable
fun ScreenContainer(onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onClose) {
            Icon(Icons.Filled.Close, contentDescription = resolveStringComposable(PlatformStrings.close), tint = ThemeColors.textPrimary)
        }
        Text(resolveStringComposable(PlatformStrings.handLogin), color = ThemeColors.textPrimary, fontSize = 17.sp)
    }
}

/** The round badge that holds a screen's glyph (the permission or outcome icon). */
@Composable
fun HeaderBox(content: @Composable () -> Unit) {
    Box(
        Modifier.size(88.dp).background(ThemeColors.textPrimary.copy(alpha = 0.08f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/** The scrolling, horizontally centred page column of the permission and outcome screens. */
@Composable
fun PermissionColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/** A column that takes the rest of its parent column's height and centres its content in it. */
@Composable
fun ColumnScope.CenteredColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().weight(1f),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/**
 * Asks for the camera: the request copy while the permission can still be asked for (onRequest),
 * the blocked copy once it was denied (onOpenSettings opens the system settings); onCancel leaves.
 */
@Composable
fun PermissionCard(state: PermissionState, onRequest: () -> Unit, onOpenSettings: () -> Unit, onCancel: () -> Unit) {
    PermissionColumn {
        HeaderBox { LargeTintedIcon(if (state == PermissionState.NEEDS_REQUEST) Color(ThemeColors.WARNING_STRONG) else Color(ThemeColors.INFO_STRONG)) }
        Spacer(Modifier.height(20.dp))
        // BLOCKED and DENIED share the blocked copy; every other state shows the request copy.
        val denied = state == PermissionState.DENIED || state == PermissionState.BLOCKED
        Text(
            resolveStringComposable(if (denied) PlatformStrings.blockedTitle else PlatformStrings.requestTitle),
            modifier = Modifier.semantics { heading() },
            color = ThemeColors.textPrimary,
            fontSize = 20.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            resolveStringComposable(if (denied) PlatformStrings.blockedBody else PlatformStrings.requestBody),
            color = ThemeColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(28.dp))
        if (state == PermissionState.BLOCKED) {
            Button(onClick = onOpenSettings) { Text(resolveStringComposable(PlatformStrings.openSettings), fontSize = 15.sp) }
        } else {
            Button(onClick = onRequest) { Text(resolveStringComposable(PlatformStrings.allowCamera), fontSize = 15.sp) }
        }
        TextActionButton(resolveStringComposable(PlatformStrings.cancel), onCancel)
    }
}

/**
 * The end of a login or binding: the tone's mark, title and body; onDone closes, onRescan starts
 * a new scan when the outcome offers it, onClose leaves a failed outcome.
 */
@Composable
fun OutcomeContent(outcome: PermissionOutcome, onDone: () -> Unit, onRescan: () -> Unit, onClose: () -> Unit) {
    PermissionColumn {
        HeaderBox {
            when (outcome.tone) {
                ApprovedState.SUCCESS -> AccentIcon(ThemeColors.toolbarBackground)
                ApprovedState.NOTICE -> WarningIcon(Color(ThemeColors.INFO_STRONG))
                ApprovedState.ERROR -> TintedIcon(ThemeColors.keyBarHighlight)
            }
        }
        Spacer(Modifier.height(20.dp))
        Text(resolveStringComposable(outcome.title), modifier = Modifier.semantics { heading() }, color = ThemeColors.textPrimary, fontSize = 20.sp)
        Spacer(Modifier.height(10.dp))
        Text(resolveStringComposable(outcome.body), color = ThemeColors.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
        Spacer(Modifier.height(28.dp))
        Button(onClick = onDone) { Text(resolveStringComposable(PlatformStrings.done), fontSize = 15.sp) }
        if (outcome.offersRescan) {
            TextActionButton(resolveStringComposable(PlatformStrings.secondaryAction), onRescan)
        }
        if (outcome.tone != ApprovedState.SUCCESS) {
            TextActionButton(resolveStringComposable(PlatformStrings.close), onClose)
        }
    }
}

private val requestTimeFormat = DateTimeFormatter.ofPattern("HH:mm:ss")

/**
 * A scanned login waiting for the user's decision: the requesting desktop's details and the
 * fraud warning, then confirm (locked before confirming.enabledAt and once the scan expired,
 * counting the seconds down against nowMillis) and deny. When the desktop asks for extra
 * confirmation the acknowledgement checkbox shows (onAcknowledge); an expired scan offers onRescan.
 */
@Composable
fun RelativeTimeInfo(
    confirming: Confirming,
    nowMillis: Long,
    onConfirm: () -> Unit,
    onDeny: () -> Unit,
    onAcknowledge: () -> Unit,
    onClose: () -> Unit,
    onRescan: () -> Unit,
) {
    val desktop = confirming.scan.desktop
    val expired = nowMillis >= confirming.scan.expiresAt.toEpochMilli()
    PermissionColumn {
        Text(resolveStringComposable(PlatformStrings.confirmationHeading), modifier = Modifier.semantics { heading() }, color = ThemeColors.textPrimary, fontSize = 20.sp)
        Spacer(Modifier.height(8.dp))
        Text(resolveStringComposable(PlatformStrings.line2Before), color = ThemeColors.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(20.dp))
        val rows = listOfNotNull(
            resolveStringComposable(PlatformStrings.fieldDeviceName) to desktop.deviceName,
            resolveStringComposable(PlatformStrings.fieldOs) to resolveStringComposable(PlatformStrings.platformLabel(desktop.platform)),
            resolveStringComposable(PlatformStrings.fieldAppVersion) to desktop.appVersion,
            desktop.approximateNetwork?.let { resolveStringComposable(PlatformStrings.field2) to it },
            resolveStringComposable(PlatformStrings.fieldIssuedAt) to requestTimeFormat.format(desktop.requestedAt.atZone(ZoneId.systemDefault())),
        )
        for ((label, value) in rows) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(label, color = ThemeColors.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text(value, color = ThemeColors.textPrimary, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            ErrorIcon(ThemeColors.accentRed)
            Text(resolveStringComposable(PlatformStrings.authenticationFishDefiance), color = ThemeColors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
        }
        if (confirming.showAcknowledgement || confirming.acknowledged) {
            Spacer(Modifier.height(12.dp))
            LabeledCheckbox(resolveStringComposable(PlatformStrings.confirmationDisclosure), confirming.acknowledged, onAcknowledge)
        }
        Spacer(Modifier.height(24.dp))
        val waitSeconds = (confirming.enabledAt - nowMillis + 999) / 1000
        val label = resolveStringComposable(PlatformStrings.approve)
        Button(
            onClick = onConfirm,
            enabled = confirming.action == null && !expired && waitSeconds <= 0,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (waitSeconds > 0) "$label (${waitSeconds}s)" else label, fontSize = 15.sp)
        }
        TextActionButton(resolveStringComposable(PlatformStrings.denyPlaceholder), onDeny, enabled = confirming.action == null)
        if (expired) {
            TextActionButton(resolveStringComposable(PlatformStrings.secondaryAction), onRescan)
        }
        TextActionButton(resolveStringComposable(PlatformStrings.close), onClose)
    }
}

/** The confirmation code of a login (CodeEntry); invalid marks a code the service refused. */
@Composable
fun CodeEntryContent(invalid: Boolean, onSubmit: (String) -> Unit) {
    var code by remember { mutableStateOf("") }
    PermissionColumn {
        Text(resolveStringComposable(PlatformStrings.confirmationIdPlaceholder), modifier = Modifier.semantics { heading() }, color = ThemeColors.textPrimary, fontSize = 20.sp)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.filter(Char::isDigit) },
            label = { Text(resolveStringComposable(PlatformStrings.codeHint)) },
            isError = invalid,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Spacer(Modifier.height(20.dp))
        Button(onClick = { onSubmit(code) }, enabled = code.isNotEmpty()) { Text(resolveStringComposable(PlatformStrings.confirmation), fontSize = 15.sp) }
    }
}
