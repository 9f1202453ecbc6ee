/*
 * Acts as one function object whose selector decides, on each invoke, whether to run a model
 * action, read a field of the current UI or media state, or build a new dependency. Construction
 * cases wire in further StateProvider and ViewModelCallback instances with other selectors, so a
 * built object reads fresh values from the model whenever it calls them rather than values
 * captured once. Nothing is cached here, so cases that build stores, reporters or coordinators
 * return a new instance on every call. Selectors that only cause side effects return Unit.
 */
package app.remote.ui

import android.os.Build
import androidx.lifecycle.viewModelScope
import account.RandomIds
import actions.ModelActions
import client.ClientIdentity
import account.ClientInfo
import client.LoginMode
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import com.obdavan.remote.controller.terminal.TerminalCommandBookStore
import handlers.ModelHandlers
import media.DecoderHintStore
import media.PerformanceHints
import media.StatsReporter
import media.StatsTag
import media.StreamQuality
import net.NetworkTypes
import coordinator.SessionCoordinator
import app.storage.PreferenceStore
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference

/** Supplies values and lazily built dependencies of a [ControllerViewModel]; [selector] picks which one. */
class StateProvider(
    val model: ControllerViewModel,
    val selector: Int,
) : () -> Any? {
    /**
     * Any selector outside 0 to 28 falls to the else branch, which reports whether the remote is
     * active and the decoder session is hardware accelerated; a null decoder session yields false.
     */
    override fun invoke(): Any? {
        return when (selector) {
            0 -> {
                model.retryConnection()
                Unit
            }
            1 -> LastFrameCache(File(model.appContext().noBackupFilesDir, "last-frame-v1"))
            2 -> model.controlChannel
            // The reporter reads the network type through selector 16 each time it needs it, not a
            // value fixed at construction.
            3 -> StatsReporter(
                292,
                StateProvider(model, 16),
                ViewModelCallback(model, 5),
                StatsCallbacks(1, StatsTag(ControllerViewModel.CLIENT_TAG)),
            )
            4 -> {
                val preferences = model.appContext().applicationContext
                    .getSharedPreferences("codow-decoder-hints-v1", 0)
                // Hashing the build fingerprint ties the stored decoder hints to the exact system
                // build; a null fingerprint hashes the empty string, so all such devices share one
                // key.
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest((Build.FINGERPRINT ?: "").toByteArray(Charsets.UTF_8))
                // Each byte becomes two lowercase hex digits, negative bytes included, so the
                // 32-byte SHA-256 digest gives a 64-character key; a byte 0x0a becomes "0a".
                val fingerprintHash = digest.joinToString("") { "%02x".format(it) }
                DecoderHintStore(fingerprintHash, PreferenceStore(preferences))
            }
            5 -> ControllerActions(
                ModelActions(24, model),
                StateProvider(model, 12),
                ViewModelCallback(model, 3),
                SessionTask(model, null, 3),
                ProbeTask(model, null, 0),
                ViewModelCallback(model, 4),
                ConnectTask(model, null, 2),
                StateProvider(model, 14),
                StateProvider(model, 15),
            )
            6 -> SessionBindings(
                ModelHandlers(22, model),
                StateProvider(model, 7),
                ViewModelCallback(model, 1),
                SessionTask(model, null, 2),
            )
            7 -> model.uiState.value.sessionTicket
            8 -> {
                val profile: RemoteMediaProfile? = model.mediaSession.state.value.mediaProfile
                // A present media profile supplies the bitrate; without one, the model's default
                // profile does.
                val bitrate = if (profile != null) profile.bitrateKbps else model.defaultMediaProfile().bitrateKbps
                // Only a preset exactly equal to "4k" sets the second StreamQuality flag; a null
                // profile falls back to the preferred quality.
                val preset = profile?.preset ?: model.preferredQuality()
                StreamQuality(bitrate, preset == "4k")
            }
            // Yields the user id only while the auth state is "signed-in"; any other state, or a
            // missing session or profile, gives null.
            9 -> model.uiState.value
                .takeIf { it.authState == "signed-in" }
                ?.accountSession
                ?.profile
                ?.userId
            10 -> {
                model.restartMatchmaking()
                Unit
            }
            11 -> {
                val preferences = model.clientPreferences
                // Locking on the preferences object makes read-or-create atomic among callers that
                // lock the same object, so two concurrent calls cannot each store a different new
                // id.
                val instanceId = synchronized(preferences) {
                    val stored = preferences.prefs.getString("client-instance-id", null)
                    // A stored id that fails the pattern is replaced with a new one rather than
                    // reused.
                    if (stored != null && ClientIdentity.INSTANCE_ID_PATTERN.matches(stored)) {
                        stored
                    } else {
                        val created = "client_" + RandomIds.alphanumeric(24)
                        // apply writes in the background, but the new id is returned at once from
                        // the local value.
                        preferences.prefs.edit().putString("client-instance-id", created).apply()
                        created
                    }
                }
                val manufacturer = Build.MANUFACTURER ?: ""
                var name = Build.MODEL ?: ""
                // Prefixes the manufacturer unless the model already starts with it, ignoring
                // case: model "X1" from maker "Acme" becomes "Acme X1", while "acme X1" stays as
                // is; an empty manufacturer never adds a prefix.
                if (!name.startsWith(manufacturer, ignoreCase = true)) {
                    name = "$manufacturer $name"
                }
                // Drop control and format characters, then collapse whitespace runs.
                val printable = name.filter {
                    !Character.isISOControl(it) && Character.getType(it) != Character.FORMAT.toInt()
                }
                val collapsed = Regex("\\s+").replace(printable, " ")
                // Trimming again after take(64) drops a space left at the cut point, such as one
                // at index 63.
                var deviceName = collapsed.trim().take(64).trim()
                // A name made only of control, format or blank characters falls back to a fixed
                // label.
                if (deviceName.isEmpty()) {
                    deviceName = "Android"
                }
                // The pattern keeps two to four dot-separated groups of up to four digits from the
                // start of the constant; "1.0.38" matches in full, and "0.0" is used only when no
                // prefix matches.
                val version = Regex("^\\d{1,4}(\\.\\d{1,4}){1,3}").find("1.0.38")?.value ?: "0.0"
                ClientInfo(instanceId, deviceName, version)
            }
            12 -> model.uiState.value.remoteControlState
            13 -> AccountRefresher(
                model.viewModelScope,
                StateProvider(model, 9),
                ViewModelCallback(model, 2),
                StateProvider(model, 10),
            )
            14 -> model.settings.loginMode == LoginMode.CODOW_PHONE_LOGIN
            15 -> model.uiState.value.remoteInputEnabled
            // The three known transports pass through unchanged, "none" is reported as "unknown",
            // and any other type as "other".
            16 -> when (val type = NetworkTypes.current(model.appContext())) {
                "ethernet", "cellular", "wifi" -> type
                "none" -> "unknown"
                else -> "other"
            }
            17 -> {
                val uiState = model.uiState.value
                val sessionId = uiState.sessionId
                val peerId = uiState.peerId
                // The key exists only when both session and peer ids are set, and it includes the
                // media generation, so a new generation changes the key even within the same
                // session.
                if (sessionId != null && peerId != null) {
                    "${uiState.serverUrl}:$sessionId:$peerId:${model.mediaSession.state.value.generation}"
                } else {
                    null
                }
            }
            18 -> VideoModes.normalize(model.videoModePreference()) == "adaptive"
            19 -> PerformanceHints(model.appContext().getSharedPreferences("codow-media-perf-hint-v1", 0))
            20 -> model.activeHost()?.id
            21 -> model.activeHost()?.slot
            22 -> model.activeHost()?.id
            23 -> {
                model.autoReconnectPending = false
                Unit
            }
            24 -> {
                val uiState = model.uiState
                uiState.value = uiState.value.copy(refreshRequested = true)
                Unit
            }
            // A failing catalog load is swallowed and the reference starts with an empty list
            // instead of the exception propagating.
            25 -> AtomicReference(runCatching { model.hostCatalog.load() }.getOrDefault(emptyList()))
            26 -> SessionCoordinator(
                model.viewModelScope,
                StateProvider(model, 17),
                LoadTask(model, null),
                SyncTask(model, null, 0),
                RefreshTask(model, null, 2),
                ViewModelCallback(model, 6),
                SyncTask(model, null, 1),
            )
            27 -> TerminalCommandBookStore(File(model.appContext().filesDir, "terminal-commands-v1.json"))
            28 -> model.inputChannel
            else -> model.uiState.value.remoteActive && model.decoderSession?.hardwareAccelerated == true
        }
    }
}
