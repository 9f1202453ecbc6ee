@file:JvmName("CameraPermissionScreenKt")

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
            TextActionButton(PlatformStrings.denyPlaceholder.labelAt(), onDeny)
            TextActionButton(PlatformStrings.approve.labelAt(), onBind, enabled = !pending)
        }
    }
}
