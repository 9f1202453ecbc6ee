/*
 * Parses TV display catalogs from JSON and drives a Compose picker dialog built on them.
 * rememberTvDisplayAction keeps per-session catalog, dialog, connecting and failure state, and
 * reloads the catalog through the controller whenever its effect keys change. It returns an opener
 * that exists only while a catalog is held. Picking a device goes through onConnectClick, and the
 * clear button stops the display. Both replace the catalog with the parsed reply, set the failure
 * flag on IllegalStateException, and reset connecting when done. Resetting connecting also re-keys
 * the loading effect, which fetches the catalog again.
 */
package app.remote.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import app.ui.RemoteDialog
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * matches() needs the whole id to match: the prefix followed by exactly 64 lowercase hex digits.
 */
val tvDevicePattern = Regex("device_tv_[0-9a-f]{64}")

/**
 * Throws IllegalStateException only when "devices" is missing or not an array; the callers catch
 * exactly this type. Bad entries are dropped instead of failing the parse.
 */
fun parseTvCatalog(root: JsonObject): TvCatalog {
    // The cap applies before filtering. If 20 entries arrive and the first 16 are invalid, the
    // list comes out empty.
    val devices = (root["devices"] as? JsonArray ?: throw IllegalStateException("tv-display-invalid"))
        .take(16)
        .mapNotNull { item ->
            val device = item as? JsonObject ?: return@mapNotNull null
            // A JSON null or non-primitive deviceId yields null here, so the entry is dropped.
            val deviceId = (device["deviceId"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            // Names must be non-blank and at most 96 characters.
            val name = (device["name"] as? JsonPrimitive)?.contentOrNull
                ?.takeIf { it.isNotBlank() && it.length <= 96 } ?: return@mapNotNull null
            // The id pattern is checked last. The distinctBy below keeps the first entry for each
            // repeated id.
            TvDevice(deviceId, name).takeIf { tvDevicePattern.matches(deviceId) }
        }.distinctBy { it.deviceId }
    // activeDeviceId may stay null. state falls back to "idle" when it is absent or JSON null.
    return TvCatalog(
        devices,
        (root["activeDeviceId"] as? JsonPrimitive)?.contentOrNull,
        (root["state"] as? JsonPrimitive)?.contentOrNull ?: "idle",
    )
}

/**
 * Holds the TV display picker state and shows its dialog while open.
 * Returns the action that opens the picker, or null while no catalog is available.
 */
@Composable
fun rememberTvDisplayAction(
    controller: ControllerViewModel,
    sessionKey: String,
    enabled: Boolean,
    connected: Boolean,
): (() -> Unit)? {
    // Keying on sessionKey resets all four flags when the session changes.
    val catalog = remember(sessionKey) { mutableStateOf<TvCatalog?>(null) }
    val dialogOpen = remember(sessionKey) { mutableStateOf(false) }
    val connecting = remember(sessionKey) { mutableStateOf(false) }
    val connectFailed = remember(sessionKey) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // dialogOpen and connecting are keys too. Opening or closing the dialog, or a request starting
    // or ending, restarts the effect and fetches the catalog again.
    LaunchedEffect(enabled, connected, dialogOpen.value, sessionKey, connecting.value) {
        // Clearing the catalog here also makes the returned opener null.
        if (!enabled || !connected) {
            catalog.value = null
            return@LaunchedEffect
        }
        try {
            // A reply that fails to parse clears the catalog. Other exceptions from the request
            // are not caught here.
            catalog.value = parseTvCatalog(controller.requestTvDisplays())
        } catch (e: IllegalStateException) {
            catalog.value = null
        }
    }
    if (dialogOpen.value && enabled) {
        val current = catalog.value
        // The order decides the message. A failure wins over any state, and an empty or missing
        // device list is used only when nothing else applies. For example, a failure with state
        // "displaying" shows the first resource.
        val messageRes: Int? = when {
            connectFailed.value -> 2131690870
            current?.state == "connecting" -> 2131690867
            current?.state == "displaying" -> 2131690871
            current?.devices.isNullOrEmpty() -> 2131690869
            else -> null
        }
        val title = stringResource(2131690868)
        val message = if (messageRes == null) null else stringResource(messageRes)
        // The stop button is offered only while a device is active and no request is running.
        val action: (@Composable () -> Unit)? = if (current?.activeDeviceId != null && !connecting.value) {
            {
                TextButton(
                    onClick = {
                        scope.launch {
                            connecting.value = true
                            connectFailed.value = false
                            try {
                                catalog.value = parseTvCatalog(controller.stopTvDisplay())
                            } catch (e: IllegalStateException) {
                                connectFailed.value = true
                            } finally {
                                connecting.value = false
                            }
                        }
                    },
                ) { Icon(Icons.Default.Clear, contentDescription = null) }
            }
        } else {
            null
        }
        RemoteDialog(
            onDismissRequest = { dialogOpen.value = false },
            title = title,
            icon = {
                IconButton(onClick = { dialogOpen.value = false }) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            },
            message = message,
            action = action,
            content = {
                Column {
                    // current is the catalog from this composition, so its activeDeviceId is sent
                    // as the previous device.
                    current?.devices?.forEach { device ->
                        TextButton(
                            onClick = {
                                onConnectClick(scope, connecting, connectFailed, controller, catalog, current.activeDeviceId, device)
                            },
                            enabled = !connecting.value,
                        ) { Text(device.name) }
                    }
                }
            },
        )
    }
    // The opener clears any old failure so a past error is not shown when the dialog opens again.
    return if (enabled && catalog.value != null) {
        {
            connectFailed.value = false
            dialogOpen.value = true
        }
    } else {
        null
    }
}

fun onConnectClick(
    scope: CoroutineScope,
    connecting: MutableState<Boolean>,
    connectFailed: MutableState<Boolean>,
    controller: ControllerViewModel,
    catalog: MutableState<TvCatalog?>,
    previousDeviceId: String?,
    device: TvDevice,
) {
    // Returning early while a request is running prevents overlapping connects. The flag is set
    // before launching, so a second click sees it right away.
    if (connecting.value) return
    connecting.value = true
    connectFailed.value = false
    scope.launch {
        try {
            // Sends both the chosen device and the previously active one. The reply becomes the
            // new catalog.
            catalog.value = parseTvCatalog(controller.showOnTvDisplay(device.deviceId, previousDeviceId))
        } catch (e: IllegalStateException) {
            connectFailed.value = true
        } finally {
            connecting.value = false
        }
    }
}
