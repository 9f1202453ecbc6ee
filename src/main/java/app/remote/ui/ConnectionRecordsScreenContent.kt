/*
 * Renders one of three screens chosen by kind, casting its untyped constructor values to what that
 * branch needs. Kind 0 shows login devices: either an empty-list message, or each device with
 * dividers between neighbours and a select callback. Kind 1 passes the activity's current state
 * and message into the remote control panel. Any other kind shows a full-screen titled page with a
 * header button labelled by the close string and a scrolling body. A value of the wrong type for
 * the chosen kind fails with a cast exception during composition.
 */
package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import account.LoginDeviceView
import app.ui.ThemeColors
import com.obdavan.remote.controller.MainActivity
import com.obdavan.remote.controller.R
import java.time.Instant

/**
 * The roles of first, second and third depend on kind. For 0 they are the device list, an Instant
 * and a select callback. For 1 they are the activity, the UI state and the message state.
 * Otherwise they are the body content, the title and the click handler.
 */
class ConnectionRecordsScreenContent(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int,
) {
    /**
     * The generic list, function and composable types cannot be checked at runtime, so a
     * mismatched element or lambda fails only when it is used.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                val items = first as ArrayList<LoginDeviceView>
                if (items.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 36.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = resolveStringComposable(EmptyDevicesTitle),
                            color = ThemeColors.foregroundLight,
                            fontSize = 15.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = resolveStringComposable(EmptyDevicesHint),
                            color = ThemeColors.foregroundMuted,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                } else {
                    // The time and callback are cast only for a non-empty list, so the empty case
                    // never reads second or third.
                    val now = second as Instant
                    val onSelect = third as (LoginDeviceView) -> Unit
                    items.forEachIndexed { index, device ->
                        // Separator between consecutive devices.
                        if (index > 0) {
                            RowDivider()
                        }
                        // Each row's lambda captures its own device, so a tap passes that device
                        // to onSelect.
                        DeviceItem(device, now) { onSelect(device) }
                    }
                }
            }
            1 -> {
                val activity = first as MainActivity
                // Reading both values here makes this composable recompose when either state
                // changes. The first must hold a ControllerUiState, and the second a String or
                // null.
                val uiState = second as State<*>
                val message = third as State<*>
                RemoteControlPanel(
                    uiState.value as ControllerUiState,
                    message.value as String?,
                    { activity.finish() },
                    { value -> activity.onPanelEvent(value) },
                    activity.panelOptions(),
                )
            }
            else -> {
                val content = first as @Composable ColumnScope.() -> Unit
                val title = second as String
                val onClick = third as () -> Unit
                // System bar padding keeps the header and body clear of the status and navigation
                // bars.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ThemeColors.background, RectangleShape)
                        .systemBarsPadding(),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1 gives the title the row's spare width, which pushes the button
                        // to the end.
                        Text(
                            text = title,
                            modifier = Modifier.weight(1f).padding(12.dp),
                            color = ThemeColors.foregroundLight,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        SubmitButton(onClick = onClick)
                    }
                    // Weight 1 gives the body the height left under the header. Because padding
                    // comes after the scroll modifier, it scrolls with the content.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        content()
                    }
                }
            }
        }
    }
}

/** The empty login-device list's title ("暂无其他设备"; the string is a guess from the settings row's "none" text). */
private val EmptyDevicesTitle = ResourceString(R.string.account_devices_none)

/** The empty list's hint: what the list shows (a guess: the login-device page's description). */
private val EmptyDevicesHint: ResourceString = ResourceIds.resourceNine

/** The titled page's header button: it closes the page ("关闭"; the label is a guess from the header's place). */
@Composable
private fun SubmitButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(text = resolveStringComposable(ResourceString(R.string.action_close)), color = ThemeColors.foregroundLight)
    }
}
